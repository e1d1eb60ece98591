package ba.optimus.data;
import ba.optimus.helpers.optimus;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.requery.android.database.sqlite.SQLiteDatabase;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import android.content.ContentValues;
import android.database.Cursor;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.json.JSONObject;
import io.requery.android.database.sqlite.SQLiteStatement;
import ba.optimus.R;
import ba.optimus.models.User;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import androidx.core.app.NotificationCompat;
import ba.optimus.activities.BlankActivity;
import ba.optimus.services.NotificationService;
import com.fasterxml.jackson.databind.JsonNode;
import android.content.Context;
import android.text.TextUtils;
import com.fasterxml.jackson.databind.node.ArrayNode;
import java.util.Iterator;

/**
 * Reactive sync entry points that run the various data loaders,
 * gated by the current user's permissions.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    private static JSONArray clients = new JSONArray();
    /**
     * These are read once when the class first loads, so optimus.dbHelper must already be set
     * before any DL_Sync method is used; otherwise class initialisation fails.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    // produkti, asocijacije, pravila akcija, asortimani
    public static Observable<Object> products(Boolean is_complete, Boolean broadcast) {
        // Nothing runs until the Observable is subscribed, and each subscription runs the loaders
        // again on an IO thread. A loader that throws skips the loaders after it and reaches the
        // subscriber as onError.
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The user is fetched again before each loader, so a permission change during the
                // sync affects the loaders that have not run yet. Free action rules depend only on
                // the marketing material permission, not on PRODUCTS.
                if (optimus.getUser_2().PRODUCTS)
                    Load_Products(is_complete, broadcast);

                if (optimus.getUser_2().PRODUCTS)
                    Load_Products_Associations(is_complete, broadcast);

                if (optimus.getUser_2().CAN_MANAGE_MARKETING_MATERIAL)
                    Load_Product_Free_Action_Rules(is_complete, broadcast);

                if (optimus.getUser_2().PRODUCTS)
                    Load_Assortments(is_complete, broadcast);

                // The value only marks completion. It must not be null, because RxJava 2 treats a
                // null from fromCallable as an error.
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // cijene, nabavne cijene, dodatno, tipovi dokumenata
    public static Observable<Object> pricelist(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // One PRODUCTS check covers all four loaders, so they either all run or all are
                // skipped.
                if (optimus.getUser_2().PRODUCTS) {
                    Load_Pricelist(is_complete, broadcast);
                    Load_Purchase_Price_List(is_complete, broadcast);
                    Load_Additional(is_complete, broadcast);
                    Load_DocumentType(is_complete, broadcast);
                }
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // Stock i warehouse stock
    public static Observable<Object> stocks(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (optimus.getUser_2().PRODUCTS) {
                    Load_Stocks(is_complete, broadcast);
                    Load_Warehouse_Stock(is_complete, broadcast);
                }
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // logistika
    public static Observable<Object> logistic(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Logistics has no permission gate, so every user loads directions, warehouses and
                // routes, in this order.
                Load_Directions(is_complete, broadcast);
                Load_Warehouses(is_complete, broadcast);
                Load_Routes(is_complete, broadcast);
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // task
    public static Observable<Object> task(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (optimus.getUser_2().TASKS)
                    Load_Tasks(is_complete, broadcast);
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // clients
    public static Observable<Object> clients(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // User associations load before the permission checks and run for every user.
                Load_User_Associations(is_complete, broadcast);
                if (optimus.getUser_2().CLIENTS)
                    Load_Clients(is_complete, broadcast);
                if (optimus.getUser_2().CLIENTS)
                    Load_Clients_Data(is_complete, broadcast);
                if (optimus.getUser_2().CLIENTS)
                    Load_Credit_Limits(is_complete, broadcast);
                if (optimus.getUser_2().LOCATIONS)
                    Load_Locations(is_complete, broadcast);
                if (optimus.getUser_2().DISTRIBUTORS)
                    Load_Distributors(is_complete, broadcast);

                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // messages
    public static Observable<Object> message(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Load_Messages(is_complete, broadcast);
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // Forms
    public static Observable<Object> form(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Forms and retail product activity always load; only event types depend on the
                // event permission.
                Load_Forms(is_complete, broadcast);
                Load_RetailProductActivity(is_complete, broadcast);

                if (optimus.getUser_2().CAN_MANAGE_EVENT)
                    Load_Event_Types(is_complete, broadcast);
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    // Documents
    public static Observable<Object> document(Boolean is_complete, Boolean broadcast) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Load_Documents(is_complete, broadcast);
                return 1;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Streams the client list from the server and writes clients and their delivery places into the
     * local tables, inserting or updating each row. Both database handles are static and are read from
     * optimus.dbHelper when the class loads, so the helper must be ready before DL_Sync is first used.
     */
    /**
     * With firstTimeSync true, "doe" stays 0 and the whole list is requested; otherwise only rows
     * newer than the stored ones are requested. notifyActivitiesSync only controls whether
     * progress broadcasts are sent. Errors never leave this method: they are logged and broadcast
     * with status_code 400.
     */
    public static void Load_Clients(Boolean firstTimeSync, Boolean notifyActivitiesSync){

        Integer progresProcessed = 0;
        ObjectNode responseMessage = JsonNodeFactory.instance.objectNode();

        try {
            responseMessage.put("status_code", 200);
            responseMessage.put("message", optimus.getInstance().getString(R.string.sync_loading_clients));
            responseMessage.put("total", 0);
            responseMessage.put("current", 0);

            // Each broadcast gets a deep copy, so later changes to responseMessage do not alter a
            // payload that was already sent.
            if (notifyActivitiesSync)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseMessage.deepCopy(), null);

            String URL_ = optimus.URL + "clients/GET_Clients";
            // methodName is a static field, so it holds whichever method of this class set it last
            // when the error log is written.
            methodName = "Load_Clients";

            final JSONObject jsonParam = new JSONObject();

            long lastDate = 0;
            jsonParam.put("doe", lastDate);

            if (!firstTimeSync) {
                String selectQuery = "SELECT MAX(doe) FROM client WHERE user_id=?";
                // Only this user's clients count toward the high-water mark.
                final Cursor cursor = db_readonly.rawQuery(selectQuery, new String[]{Long.toString(optimus.getUser_2().id)});
                // MAX() always returns one row, so this branch runs even when the user has no
                // clients; the value read then comes from a NULL column.
                if (cursor.moveToFirst()) {
                    lastDate = cursor.getLong(0);
                    // The request starts 1000 past the newest stored "doe". For example, a stored
                    // maximum of 5000 sends 6000, so a row whose doe is 5500 is not requested
                    // again.
                    lastDate += 1000;
                    jsonParam.put("doe", lastDate);
                }
                cursor.close();
            }

            CustomHttpClient client = new CustomHttpClient();
            JsonParser result_parser = client.postParser(URL_, jsonParam.toString());

            JsonToken token = result_parser.nextToken();
            // If the response is not a JSON object, the method returns without sending any
            // broadcast.
            if (token != JsonToken.START_OBJECT)
                return;

            String message = "";
            Integer status_code = 0;

            String name = "";
            ContentValues item;

            while (token != JsonToken.END_OBJECT) {
                token = result_parser.nextToken();
                if (token == JsonToken.FIELD_NAME) {
                    String fn = result_parser.getCurrentName();
                    token = result_parser.nextToken();
                    if (fn.compareToIgnoreCase("status") == 0) {
                        result_parser.getValueAsString("");
                    }
                    if (fn.compareToIgnoreCase("message") == 0) {
                        message = result_parser.getValueAsString("");
                    }
                    if (fn.compareToIgnoreCase("status_code") == 0) {
                        status_code = result_parser.getValueAsInt(0);
                    }
                    // "status_code" and "message" must come before "result" in the response. If
                    // "result" comes first, status_code is still 0 and the response is handled as
                    // an error.
                    if (fn.compareToIgnoreCase("result") == 0) {

                        // The status is stored here as a string, while the initial and catch paths
                        // store a number.
                        responseMessage.put("status_code", Integer.toString(status_code));

                        // On a non-200 status, the server's message is broadcast and nothing is
                        // written.
                        if (status_code != 200) {
                            // set error
                            responseMessage.put("message", message);
                            if (notifyActivitiesSync)
                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseMessage.deepCopy(), null);

                            return;
                        }
                        else {
                            while (token != JsonToken.END_ARRAY) {
                                token = result_parser.nextToken();

                                // Each element of "result" is an object that may carry "count",
                                // "name" and "data".
                                if (token == JsonToken.START_OBJECT) {

                                    while (token != JsonToken.END_OBJECT) {
                                        token = result_parser.nextToken();
                                        if (token == JsonToken.FIELD_NAME) {
                                            fn = result_parser.getCurrentName();
                                            token = result_parser.nextToken();
                                            // "count" becomes the "total" shown in progress
                                            // broadcasts.
                                            if (fn.compareToIgnoreCase("count") == 0)
                                                responseMessage.put("total", result_parser.getValueAsLong(0L));
                                            if (fn.compareToIgnoreCase("name") == 0)
                                                name = result_parser.getValueAsString("");
                                            if (fn.compareToIgnoreCase("data") == 0) {

                                                // "name" must be read before "data" in the same
                                                // object. Rows are stored only when the most
                                                // recently read name is "Clients".
                                                if (!name.equals("Clients"))
                                                    continue;

                                                // One transaction covers a whole "data" array. It is
                                                // non-exclusive, so the read-only handle can still
                                                // read while it is open.
                                                db.beginTransactionNonExclusive();

                                                // Resets the progress text to the same string
                                                // resource used at the start, replacing any message
                                                // set earlier.
                                                responseMessage.put("message", optimus.getInstance().getString(R.string.sync_loading_clients));

                                                while (token != JsonToken.END_ARRAY) {
                                                    token = result_parser.nextToken();

                                                    if (token == JsonToken.START_OBJECT) {
                                                        // A new row starts with the current user's
                                                        // account_id and id and with sync 1. Only the fields
                                                        // present in the JSON object are added after that.
                                                        item = new ContentValues();
                                                        item.put("account_id", optimus.getUser_2().account_id);
                                                        item.put("user_id", optimus.getUser_2().id);
                                                        item.put("sync", 1);

                                                        String field = "";

                                                        while (token != JsonToken.END_OBJECT) {
                                                            token = result_parser.nextToken();
                                                            if (token == JsonToken.FIELD_NAME) {
                                                                field = result_parser.getCurrentName();
                                                                token = result_parser.nextToken();

                                                                if (field.compareToIgnoreCase("c3") == 0)
                                                                    item.put("check_credit_limit", result_parser.getValueAsLong(0L));

                                                                if (field.compareToIgnoreCase("c8") == 0)
                                                                    item.put("client_id", result_parser.getValueAsLong(0L));

                                                                if (field.compareToIgnoreCase("c20") == 0)
                                                                    item.put("name", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c28") == 0)
                                                                    item.put("code", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c14") == 0)
                                                                    item.put("description", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c22") == 0)
                                                                    item.put("telephone", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c16") == 0)
                                                                    item.put("fax", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c19") == 0)
                                                                    item.put("mobile", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c15") == 0)
                                                                    item.put("email_address", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c29") == 0)
                                                                    item.put("website", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c2") == 0)
                                                                    item.put("address", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c7") == 0)
                                                                    item.put("city", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c9") == 0)
                                                                    item.put("country_id", result_parser.getValueAsLong(0L));

                                                                if (field.compareToIgnoreCase("c10") == 0)
                                                                    item.put("credit_limit", result_parser.getValueAsDouble(0d));

                                                                if (field.compareToIgnoreCase("c21") == 0)
                                                                    item.put("revenue", result_parser.getValueAsDouble(0d));

                                                                if (field.compareToIgnoreCase("c11") == 0)
                                                                    item.put("current_limit", result_parser.getValueAsDouble(0d));

                                                                if (field.compareToIgnoreCase("c3") == 0)
                                                                    item.put("check_credit_limit", result_parser.getValueAsInt(0));

                                                                if (field.compareToIgnoreCase("c13") == 0)
                                                                    item.put("max_order_value", result_parser.getValueAsDouble(0d));

                                                                if (field.compareToIgnoreCase("c12") == 0)
                                                                    item.put("max_order_count", result_parser.getValueAsDouble(0d));

                                                                if (field.compareToIgnoreCase("c17") == 0)
                                                                    item.put("latitude", result_parser.getValueAsLong(0L));

                                                                if (field.compareToIgnoreCase("c18") == 0)
                                                                    item.put("longitude", result_parser.getValueAsLong(0L));

                                                                if (field.compareToIgnoreCase("c24") == 0)
                                                                    item.put("id_number", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c25") == 0)
                                                                    item.put("pdv_number", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c23") == 0)
                                                                    item.put("wat_number", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c27") == 0)
                                                                    item.put("owner", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c26") == 0)
                                                                    item.put("wat_type", result_parser.getValueAsInt(0));

                                                                if (field.compareToIgnoreCase("c31") == 0)
                                                                    item.put("discount_percentage", result_parser.getValueAsDouble(0d));

                                                                if (field.compareToIgnoreCase("c32") == 0)
                                                                    item.put("payment_delay", result_parser.getValueAsDouble(0d));

                                                                if (field.compareToIgnoreCase("c33") == 0)
                                                                    item.put("delivery_delay", result_parser.getValueAsDouble(0d));

                                                                if (field.compareToIgnoreCase("c34") == 0)
                                                                    item.put("data", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c30") == 0)
                                                                    item.put("doe", result_parser.getValueAsLong(0L));

                                                                if (field.compareToIgnoreCase("c35") == 0)
                                                                    item.put("category_id", result_parser.getValueAsLong(0L));

                                                                if (field.compareToIgnoreCase("c36") == 0)
                                                                    item.put("category_name", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c37") == 0)
                                                                    item.put("group_id", result_parser.getValueAsLong(0L));

                                                                if (field.compareToIgnoreCase("c38") == 0)
                                                                    item.put("group_name", result_parser.getValueAsString(""));

                                                                if (field.compareToIgnoreCase("c5") == 0)
                                                                    item.put("active", result_parser.getValueAsInt(0));

                                                                // delivery places of the client
                                                                if (field.compareToIgnoreCase("l0") == 0) {
                                                                    // "l0" holds the delivery places of this client.
                                                                    while (token != JsonToken.END_ARRAY) {
                                                                        token = result_parser.nextToken();

                                                                        if (token == JsonToken.START_OBJECT) {
                                                                            // Delivery places are stamped with the same
                                                                            // account_id, user_id and sync as their client.
                                                                            ContentValues delivery_place = new ContentValues();
                                                                            delivery_place.put("account_id", optimus.getUser_2().account_id);
                                                                            delivery_place.put("user_id", optimus.getUser_2().id);
                                                                            delivery_place.put("sync", 1);

                                                                            String field2 = "";

                                                                            while (token != JsonToken.END_OBJECT) {
                                                                                token = result_parser.nextToken();
                                                                                if (token == JsonToken.FIELD_NAME) {
                                                                                    field2 = result_parser.getCurrentName();
                                                                                    token = result_parser.nextToken();

                                                                                    if (field2.compareToIgnoreCase("c10") == 0)
                                                                                        delivery_place.put("delivery_place_id", result_parser.getValueAsLong(0L));

                                                                                    // The client_id of a delivery place comes from its
                                                                                    // own "c4" field, not from the client object that
                                                                                    // contains it.
                                                                                    if (field2.compareToIgnoreCase("c4") == 0)
                                                                                        delivery_place.put("client_id", result_parser.getValueAsLong(0L));

                                                                                    if (field2.compareToIgnoreCase("c6") == 0)
                                                                                        delivery_place.put("code", result_parser.getValueAsString(""));

                                                                                    if (field2.compareToIgnoreCase("c9") == 0)
                                                                                        delivery_place.put("name", result_parser.getValueAsString(""));

                                                                                    if (field2.compareToIgnoreCase("c2") == 0)
                                                                                        delivery_place.put("address", result_parser.getValueAsString(""));

                                                                                    if (field2.compareToIgnoreCase("c3") == 0)
                                                                                        delivery_place.put("city", result_parser.getValueAsString(""));

                                                                                    if (field2.compareToIgnoreCase("c15") == 0)
                                                                                        delivery_place.put("responsible_person", result_parser.getValueAsString(""));

                                                                                    if (field2.compareToIgnoreCase("c12") == 0)
                                                                                        delivery_place.put("telephone", result_parser.getValueAsString(""));

                                                                                    if (field2.compareToIgnoreCase("c11") == 0)
                                                                                        delivery_place.put("priority", result_parser.getValueAsInt(0));

                                                                                    if (field2.compareToIgnoreCase("c13") == 0)
                                                                                        delivery_place.put("latitude", result_parser.getValueAsLong(0L));

                                                                                    if (field2.compareToIgnoreCase("c14") == 0)
                                                                                        delivery_place.put("longitude", result_parser.getValueAsLong(0L));

                                                                                    if (field2.compareToIgnoreCase("c1") == 0)
                                                                                        delivery_place.put("active", result_parser.getValueAsInt(0));

                                                                                    if (field2.compareToIgnoreCase("c7") == 0)
                                                                                        delivery_place.put("doe", result_parser.getValueAsLong(0L));

                                                                                    if (field2.compareToIgnoreCase("c16") == 0)
                                                                                        delivery_place.put("data", result_parser.getValueAsString(""));

                                                                                    if (field2.compareToIgnoreCase("c17") == 0)
                                                                                        delivery_place.put("description", result_parser.getValueAsString(""));
                                                                                }

                                                                            }
                                                                            // Upsert keyed on delivery_place_id: insert only
                                                                            // when the update changed no rows. This runs before
                                                                            // the client row itself is written.
                                                                            if (db.update("delivery_place", delivery_place, "delivery_place_id = ?", new String[]{delivery_place.getAsString("delivery_place_id")}) == 0)
                                                                                db.insert("delivery_place", null, delivery_place);
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                        }

                                                        // Upsert keyed on client_id. Columns missing from
                                                        // the JSON object are not in item, so an update
                                                        // leaves them unchanged.
                                                        if (db.update("client", item, "client_id = ?", new String[]{item.getAsString("client_id")}) == 0)
                                                            db.insert("client", null, item);

                                                        // The check runs before the counter increments, so
                                                        // broadcasts fire after 0, 250, 500 … clients. For
                                                        // example, 600 clients give broadcasts with current
                                                        // 0, 250 and 500, then the final one with 600.
                                                        if ((progresProcessed % 250) == 0) {
                                                            responseMessage.put("current", progresProcessed);
                                                            if (notifyActivitiesSync)
                                                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseMessage.deepCopy(), null);
                                                        }

                                                        progresProcessed++;
                                                    }
                                                }

                                                // Commits this "data" array only. If an exception
                                                // occurs before this point, the transaction is not
                                                // marked successful.
                                                db.setTransactionSuccessful();
                                                db.endTransaction();

                                                // Sends the exact processed count, because the
                                                // periodic broadcast only reports multiples of 250.
                                                responseMessage.put("current", progresProcessed);
                                                if (notifyActivitiesSync)
                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseMessage.deepCopy(), null);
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
            // Any failure, including a parse, network or database error, ends up here with status
            // 400 and the exception message.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);

            responseMessage.put("status_code", 400);
            responseMessage.put("message", e.getMessage());
            if (notifyActivitiesSync)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseMessage.deepCopy(), null);
        }

        // If an exception left the transaction open, ending it here without
        // setTransactionSuccessful rolls back that whole "data" array. Without this call, the
        // shared connection would stay inside a transaction.
        if (db.inTransaction())
            db.endTransaction();
    }

    /**
     * Pulls client data for the current account from the server and rewrites its rows in item_data.
     * Progress is reported through SYNCHRONIZATION_PROGRESS_UPDATE broadcasts.
     */
    /**
     * Reads the response as a stream in one pass, so it never holds the whole body in memory.
     * Fields are handled in the order the server sends them.
     */
    public static void Load_Clients_Data(Boolean forceSync, Boolean showNotification)
    {
        // Row counter shared by both datasets. It is not reset between ClientsData and
        // DeliveryPlaceData, so batch boundaries and "current" continue across them.
        Integer i = 0;
        long total = 0;
        JsonToken jToken = null;

        ObjectNode messageNode = JsonNodeFactory.instance.objectNode();

        try{
            String resultStatus = "";
            String resultMessage = "";
            String resultName = "";
            int resultStatusCode = 0;

            messageNode.put("status_code", 200);
            messageNode.put("message", optimus.getInstance().getString(R.string.sync_loading_clients_data));
            messageNode.put("total", 0);
            messageNode.put("current", 0);
            if (showNotification)
            {
                // A copy is sent because messageNode keeps changing after each broadcast.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
            }
            methodName = "Load_Clients_Data";

            JSONObject postDataParams = new JSONObject();

            // Posts an empty JSON object as the body.
            JsonParser jParser = (new CustomHttpClient()).postParser(optimus.URL + "clients/GET_Clients_Data", postDataParams.toString());

            jToken = jParser.nextToken();
            // If the body does not start with an object, nothing is stored and no further
            // broadcast follows the initial one.
            if (jToken == JsonToken.START_OBJECT) {
                while (jToken != JsonToken.END_OBJECT) {
                    jToken = jParser.nextToken();
                    if (jToken == JsonToken.FIELD_NAME) {

                        String fieldName = jParser.getCurrentName();
                        // Moves onto the value but leaves jToken at FIELD_NAME. The loops below
                        // start from that state.
                        jParser.nextToken();

                        if (fieldName.compareToIgnoreCase("status") == 0) {
                            resultStatus = jParser.getValueAsString("");
                        }

                        if (fieldName.compareToIgnoreCase("message") == 0) {
                            resultMessage = jParser.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("status_code") == 0) {
                            resultStatusCode = jParser.getValueAsInt(0);
                        }
                        // status_code must come before "result" in the response. Otherwise
                        // resultStatusCode is still 0 here and the else branch returns with
                        // whatever message was read.
                        if (fieldName.compareToIgnoreCase("result") == 0) {
                            // Here the code is written as a string, while the other puts in this
                            // method write a number.
                            messageNode.put("status_code", Integer.toString(resultStatusCode));
                            if(resultStatusCode == 200) {
                                while (jToken != JsonToken.END_ARRAY) {
                                    jToken = jParser.nextToken();
                                    if (jToken == JsonToken.START_OBJECT) {
                                        while (jToken != JsonToken.END_OBJECT) {
                                            jToken = jParser.nextToken();
                                            if (jToken == JsonToken.FIELD_NAME) {
                                                fieldName = jParser.getCurrentName();
                                                jParser.nextToken();
                                                if (fieldName.compareToIgnoreCase("count") == 0) {
                                                    // Each entry's count overwrites "total", so it
                                                    // reflects only the latest dataset.
                                                    total = jParser.getValueAsLong(0L);
                                                    messageNode.put("total", total);
                                                }
                                                if (fieldName.compareToIgnoreCase("name") == 0) {
                                                    resultName = jParser.getValueAsString("");
                                                }
                                                // "name" must precede "data" inside an entry. If it
                                                // comes later, or the name is unknown, the data
                                                // array is skipped by the outer loops.
                                                if (fieldName.compareToIgnoreCase("data") == 0) {
                                                    if (resultName.equals("ClientsData")) {
                                                        // The delete runs inside the transaction, so it is
                                                        // committed together with the first batch of
                                                        // inserts.
                                                        db.beginTransactionNonExclusive();

                                                        SQLiteStatement statement = db.compileStatement_2("INSERT INTO  item_data (account_id, option_id, item_id, data, doe, sync)  VALUES (?, ?, ?, ?, ?, ?)");

                                                        String[] param = new String[1];
                                                        param[0] = Long.toString(optimus.getUser_2().account_id);

                                                        // Replaces only this account's option 38 rows. Rows
                                                        // for other accounts and other options stay.
                                                        db.execSQL("DELETE FROM item_data WHERE account_id = ? AND option_id = 38", param);

                                                        messageNode.put("message", optimus.getInstance().getString(R.string.sync_loading_clients_data));
                                                        // Every row of this dataset gets the same doe value.
                                                        Long currentDateTime = System.currentTimeMillis();
                                                        while (jToken != JsonToken.END_ARRAY) {
                                                            jToken = jParser.nextToken();
                                                            if (jToken == JsonToken.START_OBJECT) {
                                                                // Columns 1, 5 and 6 are rebound for each row
                                                                // because clearBindings below resets all parameters.
                                                                statement.bindLong(1, optimus.getUser_2().account_id);
                                                                statement.bindLong(5, currentDateTime);
                                                                statement.bindLong(6, 1);

                                                                while (jToken != JsonToken.END_OBJECT) {
                                                                    jToken = jParser.nextToken();
                                                                    if (jToken == JsonToken.FIELD_NAME) {
                                                                        fieldName = jParser.getCurrentName();
                                                                        jParser.nextToken();
                                                                        // A row without c1, c2 or c3 is inserted with NULL
                                                                        // in that column, since bindings were cleared after
                                                                        // the previous row.
                                                                        if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                            statement.bindLong(2, jParser.getValueAsLong(0));
                                                                        }
                                                                        if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                            statement.bindLong(3, jParser.getValueAsLong(0));
                                                                        }
                                                                        if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                            // The string is parsed as JSON and written back in
                                                                            // compact form. A JSON null becomes "{}". Text that
                                                                            // is not valid JSON throws, which ends the whole
                                                                            // sync in the catch block.
                                                                            statement.bindString(4, optimus.mapperTemp.readTree(jParser.getValueAsString("{}")).toString());
                                                                        }
                                                                    }
                                                                }

                                                                statement.execute();
                                                                statement.clearBindings();

                                                                // commit in batches and report progress
                                                                if (i % 250 == 0) {
                                                                    // Since i is checked before it is incremented, the
                                                                    // first row is committed on its own. After that,
                                                                    // commits happen at rows 250, 500 and so on. For
                                                                    // example, 600 rows commit after rows 0, 250 and
                                                                    // 500, and the last 99 rows commit below.
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();
                                                                    db.beginTransactionNonExclusive();

                                                                    // At a batch boundary "current" is the zero-based
                                                                    // index, one less than the number of rows already
                                                                    // written.
                                                                    messageNode.put("current", i);
                                                                    if (showNotification)
                                                                    {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
                                                                    }
                                                                }

                                                                i++;
                                                            }
                                                        }
                                                        // Commits the rows inserted since the last batch
                                                        // boundary.
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        // At this point "current" is the count of rows
                                                        // inserted so far across both datasets.
                                                        messageNode.put("current", i);
                                                        if (showNotification)
                                                        {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
                                                        }
                                                    }

                                                    // Same steps as ClientsData but for option 18. Note
                                                    // that i carries over from the previous dataset.
                                                    if (resultName.equals("DeliveryPlaceData")) {
                                                        db.beginTransactionNonExclusive();

                                                        SQLiteStatement statement = db.compileStatement_2("INSERT INTO  item_data (account_id, option_id, item_id, data, doe, sync)  VALUES (?, ?, ?, ?, ?, ?)");

                                                        String[] param = new String[1];
                                                        param[0] = Long.toString(optimus.getUser_2().account_id);

                                                        // Replaces only this account's option 18 rows.
                                                        db.execSQL("DELETE FROM item_data WHERE account_id = ? AND option_id = 18", param);

                                                        messageNode.put("message", optimus.getInstance().getString(R.string.sync_loading_clients_data));
                                                        Long currentDateTime = System.currentTimeMillis();
                                                        while (jToken != JsonToken.END_ARRAY) {
                                                            jToken = jParser.nextToken();
                                                            if (jToken == JsonToken.START_OBJECT) {
                                                                statement.bindLong(1, optimus.getUser_2().account_id);
                                                                statement.bindLong(5, currentDateTime);
                                                                statement.bindLong(6, 1);

                                                                while (jToken != JsonToken.END_OBJECT) {
                                                                    jToken = jParser.nextToken();
                                                                    if (jToken == JsonToken.FIELD_NAME) {
                                                                        fieldName = jParser.getCurrentName();
                                                                        jParser.nextToken();
                                                                        if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                            statement.bindLong(2, jParser.getValueAsLong(0));
                                                                        }
                                                                        if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                            statement.bindLong(3, jParser.getValueAsLong(0));
                                                                        }
                                                                        if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                            statement.bindString(4, optimus.mapperTemp.readTree(jParser.getValueAsString("{}")).toString());
                                                                        }
                                                                    }
                                                                }

                                                                statement.execute();
                                                                statement.clearBindings();

                                                                // commit in batches and report progress
                                                                if (i % 250 == 0) {
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();
                                                                    db.beginTransactionNonExclusive();
                                                                    messageNode.put("current", i);
                                                                    if (showNotification)
                                                                    {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
                                                                    }
                                                                }

                                                                i++;
                                                            }
                                                        }
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        messageNode.put("current", i);
                                                        if (showNotification)
                                                        {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // A non-200 status ends the sync here with the server's message.
                                // Rows from earlier entries are kept.
                                messageNode.put("message", resultMessage);
                                if (showNotification)
                                {
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // methodName is static and shared, so it names the last method that set it.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            messageNode.put("status_code", 400);
            // getMessage can be null, in which case a null message is broadcast.
            messageNode.put("message", ex.getMessage());
            if (showNotification)
            {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
            }
        }
        finally
        {
            // Ends any transaction left open by an exception without marking it successful. This
            // rolls back only the current uncommitted batch; earlier batches, and the delete, stay
            // committed.
            if (db.inTransaction())
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Pulls orders from the server in pages of 1500, upserts each one by order_id and replaces its
     * items. init_call fetches everything; otherwise only changes after the newest local
     * modification_date are requested. When report is true, progress and the final outcome go out
     * as SYNCHRONIZATION_PROGRESS_UPDATE broadcasts. Nothing is returned or thrown.
     */
    public static void Load_Orders(Boolean init_call,Boolean report){
        JSONObject postDataParams = null;
        JsonParser jParser = null;
        JsonToken current_token;

        ObjectNode bj_orders = JsonNodeFactory.instance.objectNode();

        SQLiteStatement stmtInsert_Order_item = null;
        ContentValues cv_orders = null;
        ContentValues cv_items = null;
        String currentName = "";
        String data_name = "";
        String status="";
        String message="";
        int status_code=0;
        Cursor cur=null;

        try {
            bj_orders.put("status_code", 200);
            bj_orders.put("message", optimus.getInstance().getString(R.string.sync_loading_orders));
            bj_orders.put("total", 0);
            bj_orders.put("current", 0);
            // The first broadcast shows status 200 and zero progress before any request is made.
            // Payloads are deep copies, so later puts on bj_orders do not change what was already
            // sent.
            if(report) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", bj_orders.deepCopy(), null);
            }
            methodName="Load_Orders";
            //region Request data
            postDataParams = new JSONObject();

            // init_call requests everything from modification_date 0, whatever is stored locally.
            if(init_call){
                postDataParams.put("modification_date", 0);
            }else {
                // 0 stays as the default if the query yields no row.
                postDataParams.put("modification_date", 0);
                cur = db_readonly.rawQuery("SELECT MAX(modification_date) FROM orders",null);
                if (cur.moveToFirst()) {
                    // MAX yields one row even on an empty table. The request starts 1000 past the
                    // newest local modification_date: a newest value of 5000 sends 6000.
                    postDataParams.put("modification_date", cur.getLong(0)+1000L);
                }
                cur.close();
            }
            //endregion
            String countResponse = new CustomHttpClient().post(optimus.URL + "orders/GET_Orders_Count", postDataParams.toString());
            int count_rows=0;
            JSONObject jsonObject = new JSONObject(countResponse);
            count_rows= jsonObject.getInt("obj");
            int limitRec=1500;
            // Ceiling division into pages: 3001 rows with a limit of 1500 give 3 pages, exactly
            // 3000 give 2, and 0 rows give none, so no GET_Orders request is made.
            int forCount=(count_rows+limitRec-1)/limitRec;
            int itemCount=0;
            // total is set once from the count request. The loop always fetches forCount pages,
            // whatever each page returns.
            bj_orders.put("total",count_rows);

            for (int i = 0; i < forCount; i++) {
                // Every page sends the same modification_date filter. Only offset and limit
                // change, for example offsets 0, 1500, 3000.
                postDataParams.put("offset", i*limitRec);
                postDataParams.put("limit",limitRec);
                jParser = new CustomHttpClient().postParser(optimus.URL + "orders/GET_Orders", postDataParams.toString());
                current_token = jParser.nextToken();
                message="";
                data_name="";
                // Per-page state is reset so a previous page's status_code or data name cannot
                // carry into this one.
                status_code=0;

                // A page whose response does not start with an object is skipped without an error
                // broadcast.
                if (current_token == JsonToken.START_OBJECT) {
                    while (current_token != JsonToken.END_OBJECT) {
                        current_token = jParser.nextToken();
                        if (current_token == JsonToken.FIELD_NAME) {
                            currentName = jParser.getCurrentName();
                            // Advancing past FIELD_NAME puts the parser on the value, which the
                            // getValueAs calls then read.
                            current_token = jParser.nextToken();
                            if ((currentName.compareToIgnoreCase("status") == 0)) {
                                status = jParser.getValueAsString("");
                            }
                            if ((currentName.compareToIgnoreCase("message") == 0)) {
                                message = jParser.getValueAsString("");
                            }
                            if ((currentName.compareToIgnoreCase("status_code") == 0)) {
                                status_code = jParser.getValueAsInt(0);
                            }
                            // status_code is checked when "result" is reached, so the server must
                            // send status_code before result. If it comes later, status_code is
                            // still 0 here and the page is treated as an error. Any code other
                            // than 200 broadcasts the server message and stops, and pages already
                            // committed stay in place.
                            if ((currentName.compareToIgnoreCase("result") == 0)) {
                                bj_orders.put("status_code", Integer.toString(status_code));
                                if(status_code!=200){
                                    bj_orders.put("message", message);
                                    if(report) {
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", bj_orders.deepCopy(), null);
                                    }
                                    // The return ends the whole sync: later pages are not fetched,
                                    // and the finally block still runs.
                                    return;
                                }

                                while (current_token != JsonToken.END_ARRAY) {
                                    current_token = jParser.nextToken();
                                    if (current_token == JsonToken.START_OBJECT) {
                                        while (current_token != JsonToken.END_OBJECT) {
                                            current_token = jParser.nextToken();
                                            if (current_token == JsonToken.FIELD_NAME) {
                                                currentName = jParser.getCurrentName();
                                                current_token = jParser.nextToken();
                                                if ((currentName.compareToIgnoreCase("name") == 0)) {
                                                    data_name = jParser.getValueAsString("");
                                                }
                                                // Only a data array whose object named itself
                                                // "Orders" earlier is stored, so name must precede
                                                // data. data_name is reset only per page, so it
                                                // carries over to later objects of the same result
                                                // array.
                                                if ((currentName.compareToIgnoreCase("data") == 0) && data_name.equals("Orders")) {
                                                    // All writes of one data array run in a transaction
                                                    // that is committed in 250-order chunks below and
                                                    // once more at the end of the array.
                                                    db.beginTransactionNonExclusive();
                                                    bj_orders.put("message", optimus.getInstance().getString(R.string.sync_loading_orders));
                                                    // The last placeholder looks up the local orders._id
                                                    // through a subquery, so the order row must exist
                                                    // before its items are executed. The upsert at l0
                                                    // runs first for that reason. A fresh statement is
                                                    // compiled for each data array.
                                                    stmtInsert_Order_item = db.compileStatement("INSERT INTO  order_item " +
                                                            "(client_discount_percentage, discount_percentage, discount_total, grand_total, note, price_rt, price_ws, " +
                                                            " product_id, product_name, quantity, tax,  tax_total, total, user_discount_percentage, discount_group_action_percentage, discount_group_percentage, discount_product_percentage, order_id, _order_id " +
                                                            " ) " +
                                                            " VALUES " +
                                                            "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT _id FROM orders WHERE orders.order_id = ? LIMIT 1 ))");
                                                    while (current_token != JsonToken.END_ARRAY) {
                                                        current_token = jParser.nextToken();
                                                        if (current_token == JsonToken.START_OBJECT) {
                                                            cv_orders = new ContentValues();
                                                            // Every order row written from the server carries
                                                            // sync = 1.
                                                            cv_orders.put("sync", 1);
                                                            // When the other fields hold scalar values, an
                                                            // END_OBJECT seen here closes the order itself,
                                                            // because the item objects of l0 are consumed inside
                                                            // the l0 branch.
                                                            while (current_token != JsonToken.END_OBJECT) {
                                                                current_token = jParser.nextToken();
                                                                if (current_token == JsonToken.END_OBJECT) {
                                                                    // report progress and commit every 250 orders
                                                                    if (itemCount % 250 == 0) {
                                                                        bj_orders.put("current", itemCount);
                                                                        if(report) {
                                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", bj_orders.deepCopy(), null);
                                                                        }
                                                                    }
                                                                    // itemCount counts orders across all pages and is
                                                                    // tested before it is incremented. The first commit,
                                                                    // at the end of the 251st order, therefore holds 251
                                                                    // orders, and each later one holds 250. Progress
                                                                    // reports 0, 250, 500 while one more order is
                                                                    // already written. With 1500-order pages, the first
                                                                    // order of every later page closes a one-order
                                                                    // chunk, because the count is then 1500, 3000 and so
                                                                    // on.
                                                                    if ((itemCount != 0) && (itemCount % 250 == 0)) {
                                                                        db.setTransactionSuccessful();
                                                                        db.endTransaction();
                                                                        db.beginTransactionNonExclusive();
                                                                    }
                                                                    itemCount++;
                                                                } else if (current_token == JsonToken.FIELD_NAME) {
                                                                    currentName = jParser.getCurrentName();
                                                                    current_token = jParser.nextToken();
                                                                    if ((currentName.compareToIgnoreCase("c5") == 0)) {
                                                                        cv_orders.put("order_id", jParser.getValueAsLong(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c8") == 0)) {
                                                                        cv_orders.put("option_id", jParser.getValueAsLong(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c7") == 0)) {
                                                                        cv_orders.put("account_id", jParser.getValueAsLong(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c9") == 0)) {
                                                                        cv_orders.put("user_id", jParser.getValueAsLong(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c11") == 0)) {
                                                                        cv_orders.put("payment_method_id", jParser.getValueAsLong(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c12") == 0)) {
                                                                        cv_orders.put("order_date", jParser.getValueAsLong(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c13") == 0)) {
                                                                        cv_orders.put("order_reference", jParser.getValueAsString(""));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c14") == 0)) {
                                                                        cv_orders.put("relation", jParser.getValueAsString(""));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c19") == 0)) {
                                                                        cv_orders.put("note", jParser.getValueAsString(""));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c15") == 0)) {
                                                                        cv_orders.put("deliver_date", jParser.getValueAsLong(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c16") == 0)) {
                                                                        cv_orders.put("payment_date", jParser.getValueAsLong(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c17") == 0)) {
                                                                        cv_orders.put("total", jParser.getValueAsDouble(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c18") == 0)) {
                                                                        cv_orders.put("tax_total", jParser.getValueAsDouble(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c20") == 0)) {
                                                                        cv_orders.put("discount_percentage", jParser.getValueAsDouble(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c21") == 0)) {
                                                                        cv_orders.put("discount_total", jParser.getValueAsDouble(0));
                                                                    }

                                                                    if ((currentName.compareToIgnoreCase("c22") == 0)) {
                                                                        cv_orders.put("grand_total", jParser.getValueAsDouble(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c25") == 0)) {
                                                                        cv_orders.put("status", jParser.getValueAsInt(0));
                                                                    }

                                                                    if ((currentName.compareToIgnoreCase("c23") == 0)) {
                                                                        cv_orders.put("latitude", jParser.getValueAsLong(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c24") == 0)) {
                                                                        cv_orders.put("longitude", jParser.getValueAsLong(0));
                                                                    }


                                                                    // c25 fills both status and order_status_id with the
                                                                    // same value.
                                                                    if ((currentName.compareToIgnoreCase("c25") == 0)) {
                                                                        cv_orders.put("order_status_id", jParser.getValueAsInt(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c10") == 0)) {
                                                                        cv_orders.put("item_id", jParser.getValueAsLong(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c4") == 0)) {
                                                                        cv_orders.put("doe", jParser.getValueAsLong(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c13") == 0)) {
                                                                        cv_orders.put("sync", 1);
                                                                    }

                                                                    if ((currentName.compareToIgnoreCase("c2") == 0)) {
                                                                        cv_orders.put("active", jParser.getValueAsInt(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c1") == 0)) {
                                                                        cv_orders.put("is_deleted", jParser.getValueAsInt(0));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c28") == 0)) {
                                                                        cv_orders.put("uid", jParser.getValueAsString(""));
                                                                    }
                                                                    if ((currentName.compareToIgnoreCase("c27") == 0)) {
                                                                        cv_orders.put("modification_date", jParser.getValueAsLong(0));
                                                                    }
                                                                    // The order row is written when the l0 field is
                                                                    // reached, so l0 must be the last field of an order
                                                                    // object. Fields that follow it are read but never
                                                                    // stored, and an order without l0 is counted for
                                                                    // progress but never saved.
                                                                    if ((currentName.compareToIgnoreCase("l0") == 0)) {
                                                                        // save the order, then replace its items
                                                                        if(db.update("orders",cv_orders,"order_id = ?", new String[]{cv_orders.getAsString("order_id")})==0){
                                                                            db.insert("orders",null,cv_orders);
                                                                        }
                                                                        // Existing items are removed before the new ones are
                                                                        // inserted, so re-syncing an order replaces its
                                                                        // items instead of duplicating them. An empty l0
                                                                        // array leaves the order with no items.
                                                                        db.delete("order_item", "order_id = ?", new String[]{cv_orders.getAsString("order_id")});
                                                                        while (current_token != JsonToken.END_ARRAY) {
                                                                            current_token = jParser.nextToken();
                                                                            if (current_token == JsonToken.START_OBJECT) {
                                                                                cv_items = new ContentValues();
                                                                                cv_items.put("order_id", cv_orders.getAsLong("order_id"));
                                                                                while (current_token != JsonToken.END_OBJECT) {
                                                                                    current_token = jParser.nextToken();
                                                                                    if (current_token == JsonToken.FIELD_NAME) {
                                                                                        currentName = jParser.getCurrentName();
                                                                                        current_token = jParser.nextToken();
                                                                                        if ((currentName.compareToIgnoreCase("c1") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(1, jParser.getValueAsDouble(0));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c0") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(2, jParser.getValueAsDouble(0));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c6") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(3, jParser.getValueAsDouble(0));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c7") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(4, jParser.getValueAsDouble(0));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c8") == 0)) {
                                                                                            stmtInsert_Order_item.bindString(5, jParser.getValueAsString(""));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c9") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(6, jParser.getValueAsDouble(0));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c10") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(7, jParser.getValueAsDouble(0));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c11") == 0)) {
                                                                                            stmtInsert_Order_item.bindLong(8, jParser.getValueAsLong(0));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c12") == 0)) {
                                                                                            stmtInsert_Order_item.bindString(9, jParser.getValueAsString(""));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c13") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(10, jParser.getValueAsDouble(0));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c14") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(11, jParser.getValueAsDouble(0));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c15") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(12, jParser.getValueAsDouble(0));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c16") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(13, jParser.getValueAsDouble(0));
                                                                                        }

                                                                                        if ((currentName.compareToIgnoreCase("c2") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(14, jParser.getValueAsDouble(0));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c4") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(15, jParser.getValueAsDouble(0));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c3") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(16, jParser.getValueAsDouble(0));
                                                                                        }
                                                                                        if ((currentName.compareToIgnoreCase("c5") == 0)) {
                                                                                            stmtInsert_Order_item.bindDouble(17, jParser.getValueAsDouble(0));
                                                                                        }
                                                                                    }

                                                                                }
                                                                                // Parameter 18 stores the server order id directly.
                                                                                // Parameter 19 feeds the subquery that resolves the
                                                                                // local _id for _order_id.
                                                                                stmtInsert_Order_item.bindLong(18, cv_orders.getAsLong("order_id"));
                                                                                stmtInsert_Order_item.bindLong(19, cv_orders.getAsLong("order_id"));
                                                                                stmtInsert_Order_item.execute();
                                                                                // Clearing after each item makes any field missing
                                                                                // from the next item bind as NULL instead of
                                                                                // repeating the previous item's value.
                                                                                stmtInsert_Order_item.clearBindings();
                                                                            }

                                                                        }
                                                                    }

                                                                }
                                                            }
                                                        }
                                                    }

                                                    // Commits the last partial chunk of this data array
                                                    // and reports the running order count.
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    bj_orders.put("current", itemCount);
                                                    if(report) {
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", bj_orders.deepCopy(), null);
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
            }

        }catch (Exception ex){
            // Any failure, whether network, JSON or database, is logged and reported as status 400
            // with the exception message. It is not rethrown, so callers learn of it only through
            // the broadcast.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            bj_orders.put("status_code", 400);
            bj_orders.put("message", ex.getMessage());
            if(report) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", bj_orders.deepCopy(), null);
            }
        }finally {
            // Reached with a chunk still open only after an exception. Ending it without
            // setTransactionSuccessful rolls back that chunk alone, while chunks committed earlier
            // stay.
            if(db.inTransaction()){
                db.endTransaction();
            }
        }
    }

    /**
     * Pulls the product catalogue (products, categories, brands and product types) for the current
     * account from the server and writes it to the local database. Progress goes out as
     * SYNCHRONIZATION_PROGRESS_UPDATE broadcasts.
     */
    // Fetches products, categories, brands and product types from the server and writes them to the local database.
    public static void Load_Products(final Boolean bFullSync, final Boolean broadcastProgressChanges) {
        // Stays 0 if the response has no status_code field. The result branch then treats the
        // response as a failure.
        int statusCode = 0;
        String result_message = "";
        // This one object is mutated throughout the run. Every broadcast sends a deepCopy, so a
        // receiver gets a snapshot that later puts cannot change.
        ObjectNode jsonSyncState = JsonNodeFactory.instance.objectNode();

        try {

            // Initial state is announced before any network work, with total and current at 0.
            jsonSyncState.put("status_code", 200);
            jsonSyncState.put("message", optimus.getInstance().getString(R.string.global_label_synchronizing_products));
            jsonSyncState.put("total", 0);
            jsonSyncState.put("current", 0);
            if (broadcastProgressChanges)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);

            // Set before the request so that both catch blocks log under this method's name.
            methodName = "Load_Products";
            JSONObject jsonGetProducts = new JSONObject();
            // Each doe value is a lower bound sent to the server, one per dataset. A full sync
            // leaves all four at 0.
            jsonGetProducts.put("doe", 0);
            jsonGetProducts.put("doe_category", 0);
            jsonGetProducts.put("doe_brand", 0);
            jsonGetProducts.put("doe_type", 0);
            // An incremental sync asks only for rows past the newest doe already stored for this
            // account. The value is MAX(doe) + 1000; for example, a stored maximum of 5000 is sent
            // as 6000.
            if (!bFullSync) {
                // Retrieve max doe value from the database
                Cursor cur_doe = db_readonly.rawQuery("SELECT MAX(doe) FROM product WHERE account_id=?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                // An aggregate query always returns exactly one row, so this branch is taken even
                // when the account has no rows and MAX yields NULL.
                if (cur_doe.moveToFirst()) {
                    jsonGetProducts.put("doe", cur_doe.getLong(0) + 1000);
                }
                cur_doe.close();
                // Retrieve max doe value for the categories from the database
                cur_doe = db_readonly.rawQuery("SELECT MAX(doe) FROM product_category WHERE account_id=?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                if (cur_doe.moveToFirst()) {
                    jsonGetProducts.put("doe_category", cur_doe.getLong(0) + 1000);
                }
                cur_doe.close();
                // Retrieve max doe value for the brands from the database
                cur_doe = db_readonly.rawQuery("SELECT MAX(doe) FROM product_brand WHERE account_id=?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                if (cur_doe.moveToFirst()) {
                    jsonGetProducts.put("doe_brand", cur_doe.getLong(0) + 1000);
                }
                cur_doe.close();
                // Retrieve max doe value for the types from the database
                cur_doe = db_readonly.rawQuery("SELECT MAX(doe) FROM product_type WHERE account_id=?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                if (cur_doe.moveToFirst()) {
                    jsonGetProducts.put("doe_type", cur_doe.getLong(0) + 1000);
                }
                cur_doe.close();
            }
            try {
                // The response is read as a token stream rather than a whole tree. Every loop
                // below has to advance the parser itself and stop on the matching end token.
                JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "products/GET_Products", jsonGetProducts.toString());

                // go through the json document
                JsonToken token = parser.nextToken();
                JsonToken field_name;
                // Nothing is read, broadcast or written unless the top-level value is a JSON
                // object.
                if (token == JsonToken.START_OBJECT) {
                    String fieldName;
                    // The nested loops share this token variable. When one of them finishes, this
                    // condition sees the last token that loop consumed.
                    while (token != JsonToken.END_OBJECT) {
                        token = parser.nextToken();
                        field_name = JsonToken.FIELD_NAME;
                        if (token == field_name) {
                            fieldName = parser.getCurrentName();
                            // Get the value of the token
                            token = parser.nextToken();
                            // Compare the value with the expected field names
                            if (fieldName.compareToIgnoreCase("status") == 0) {
                                // The status value is read and discarded; only status_code decides
                                // success.
                                parser.getValueAsString("");
                            }
                            if (fieldName.compareToIgnoreCase("message") == 0) {
                                result_message = parser.getValueAsString("");
                            }
                            if (fieldName.compareToIgnoreCase("status_code") == 0) {
                                statusCode = parser.getValueAsInt(0);
                            }
                            if (fieldName.compareToIgnoreCase("result") == 0) {
                                // Written here as a string, while every other put of status_code
                                // in this method writes an integer (200 or 400). Receivers see
                                // both forms.
                                jsonSyncState.put("status_code", Integer.toString(statusCode));
                                // Placeholder text. Each dataset branch below replaces it with its
                                // own localized label.
                                jsonSyncState.put("message", "Currently synchronizing products");
                                // A result that arrives before status_code, or with any code other
                                // than 200, goes to the else branch and ends the sync without
                                // touching the database.
                                if (statusCode == 200) {
                                    // name of the dataset being read
                                    String datasetName = "";
                                    // Go to start of next dataset
                                    while (token != JsonToken.END_ARRAY) {
                                        token = parser.nextToken();
                                        if (token == JsonToken.START_OBJECT) {
                                            // Records
                                            Integer nRecords = 0;

                                            while (token != JsonToken.END_OBJECT) {
                                                token = parser.nextToken();
                                                if (token == JsonToken.FIELD_NAME) {
                                                    fieldName = parser.getCurrentName();
                                                    token = parser.nextToken();
                                                    if (fieldName.compareToIgnoreCase("count") == 0) {
                                                        // count becomes the progress total for the dataset
                                                        // currently being read.
                                                        jsonSyncState.put("total", parser.getValueAsLong(0L));
                                                    }
                                                    if (fieldName.compareToIgnoreCase("name") == 0) {
                                                        datasetName = parser.getValueAsString("");
                                                    }
                                                    // Each recognised dataset is written in its own
                                                    // transaction. A failure while reading one dataset
                                                    // rolls back only that dataset; those committed
                                                    // earlier stay.
                                                    if (fieldName.compareToIgnoreCase("data") == 0) {
                                                        if (datasetName.equals("Products")) {
                                                            // Non-exclusive, so readers on other connections
                                                            // (such as db_readonly) are not blocked while the
                                                            // import runs.
                                                            db.beginTransactionNonExclusive();
                                                            jsonSyncState.put("message", optimus.getInstance().getString(R.string.global_label_synchronizing_products));
                                                            nRecords = 0;
                                                            // Records
                                                            while (token != JsonToken.END_ARRAY) {
                                                                token = parser.nextToken();
                                                                // Start of the object - record
                                                                if (token == JsonToken.START_OBJECT) {
                                                                    // A fresh ContentValues for every record, so a field
                                                                    // missing from one record never carries over a value
                                                                    // from the previous one.
                                                                    ContentValues values = new ContentValues();
                                                                    // Get all fields for the record
                                                                    values.put("account_id", optimus.getUser_2().account_id);
                                                                    while (token != JsonToken.END_OBJECT) {
                                                                        token = parser.nextToken();

                                                                        // go through the object tree until finding the field name
                                                                        if (token == JsonToken.FIELD_NAME) {
                                                                            // Field keys are matched case-insensitively. Keys
                                                                            // not listed are read past and ignored.
                                                                            fieldName = parser.getCurrentName();
                                                                            // Get the value of the token
                                                                            token = parser.nextToken();

                                                                            // Compare the value with the expected field names
                                                                            if (fieldName.compareToIgnoreCase("c11") == 0) {
                                                                                values.put("uom_id", parser.getValueAsLong(0L));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c8") == 0) {
                                                                                values.put("product_id", parser.getValueAsLong(0L));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                                values.put("code", parser.getValueAsString(""));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                                values.put("barcode", parser.getValueAsString(""));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                                values.put("name", parser.getValueAsString(""));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                                values.put("description", parser.getValueAsString(""));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                                values.put("content", parser.getValueAsString(""));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c10") == 0) {
                                                                                values.put("priority", parser.getValueAsInt(0));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                                values.put("active", parser.getValueAsInt(0));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                                values.put("doe", parser.getValueAsLong(0L));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c13") == 0) {
                                                                                values.put("discount_percentage", parser.getValueAsDouble(0.0));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c14") == 0) {
                                                                                values.put("payment_delay", parser.getValueAsInt(0));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c15") == 0) {
                                                                                values.put("delivery_delay", parser.getValueAsInt(0));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c12") == 0) {
                                                                                values.put("type_id", parser.getValueAsLong(0L));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c16") == 0) {
                                                                                values.put("min_amount", parser.getValueAsDouble(0.0));
                                                                            }
                                                                            if (fieldName.compareToIgnoreCase("c17") == 0) {
                                                                                values.put("data", parser.getValueAsString(""));
                                                                            }
                                                                        }
                                                                    }
                                                                    // Upsert keyed on product_id alone: the row is
                                                                    // updated if it exists, otherwise inserted. A full
                                                                    // sync does not delete products first, so rows the
                                                                    // server no longer sends remain.
                                                                    if (db.update("product", values, "product_id = ?", new String[]{values.getAsString("product_id")}) == 0) {
                                                                        db.insert("product", null, values);
                                                                    }

                                                                    // nRecords is counted only after this check, so
                                                                    // broadcasts fire at records 0, 1000, 2000 and so
                                                                    // on. For example, 2500 records produce broadcasts
                                                                    // at 0, 1000 and 2000, followed by the final one
                                                                    // with 2500 after the commit.
                                                                    if (nRecords % 1000 == 0) {
                                                                        jsonSyncState.put("current", nRecords);
                                                                        if (broadcastProgressChanges)
                                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                                    }
                                                                    nRecords++;
                                                                }
                                                            }
                                                            // Marked successful only after the whole data array
                                                            // has been read. An exception before this point
                                                            // leaves the transaction open, and it is rolled back
                                                            // at the end of the method.
                                                            db.setTransactionSuccessful();
                                                            db.endTransaction();

                                                            // The final count is sent after the commit, so the
                                                            // last broadcast always reports the full number of
                                                            // records processed.
                                                            jsonSyncState.put("current", nRecords);
                                                            if (broadcastProgressChanges)
                                                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                        } else {
                                                            if (datasetName.equals("Product_Category")) {
                                                                // The counter is reset per dataset, so current
                                                                // counts records within this dataset only.
                                                                nRecords = 0;
                                                                db.beginTransactionNonExclusive();
                                                                // Prepared once per dataset and rebound for every
                                                                // association row.
                                                                SQLiteStatement insert_product_category_association = db.compileStatement_2("INSERT INTO product_category_association (account_id, product_id, category_id) VALUES (?, ?, ?)");
                                                                jsonSyncState.put("message", optimus.getInstance().getString(R.string.global_label_synchronizing_categories));
                                                                // A full sync clears this account's categories and
                                                                // their product links inside the same transaction.
                                                                // If the import then fails, the rollback restores
                                                                // them.
                                                                if (bFullSync) {
                                                                    db.delete("product_category", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                                    db.delete("product_category_association", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                                }
                                                                // Records
                                                                while (token != JsonToken.END_ARRAY) {
                                                                    token = parser.nextToken();
                                                                    // Start of the object - record
                                                                    if (token == JsonToken.START_OBJECT) {
                                                                        ContentValues values = new ContentValues();
                                                                        // Get all fields for the record
                                                                        while (token != JsonToken.END_OBJECT) {
                                                                            token = parser.nextToken();

                                                                            // go through the object tree until finding the field name
                                                                            if (token == JsonToken.FIELD_NAME) {
                                                                                fieldName = parser.getCurrentName();
                                                                                // Get the value of the token
                                                                                token = parser.nextToken();

                                                                                // Compare the value with the expected field names
                                                                                if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                                    values.put("category_id", parser.getValueAsLong(0L));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                                    values.put("parent_id", parser.getValueAsLong(0L));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                                    values.put("user_id", parser.getValueAsString(""));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                                    // Here account_id is taken from the record, as text,
                                                                                    // rather than from the signed-in user.
                                                                                    values.put("account_id", parser.getValueAsString(""));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                                    values.put("name", parser.getValueAsString(""));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c8") == 0) {
                                                                                    values.put("code", parser.getValueAsString(""));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c9") == 0) {
                                                                                    values.put("data", parser.getValueAsString(""));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                                    values.put("active", parser.getValueAsInt(0));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                                    values.put("doe", parser.getValueAsLong(0L));
                                                                                }
                                                                                if (fieldName.compareToIgnoreCase("c10") == 0) {
                                                                                    values.put("type_id", parser.getValueAsLong(0L));
                                                                                }
                                                                                // The server's list for a category replaces the
                                                                                // stored one. Existing links for that category are
                                                                                // deleted before the new ones are inserted.
                                                                                // category_id must already be in values at this
                                                                                // point, so c5 has to come before l0 in the record.
                                                                                if (fieldName.compareToIgnoreCase("l0") == 0) {
                                                                                    db.delete("product_category_association", "account_id = ? AND category_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id), values.getAsString("category_id")});
                                                                                    // Read all relations between products and categories
                                                                                    // Go to start of next dataset
                                                                                    while (token != JsonToken.END_ARRAY) {
                                                                                        token = parser.nextToken();
                                                                                        if (token == JsonToken.START_OBJECT) {
                                                                                            //record
                                                                                            insert_product_category_association.bindLong(1, optimus.getUser_2().account_id);
                                                                                            while (token != JsonToken.END_OBJECT) {
                                                                                                token = parser.nextToken();
                                                                                                if (token == JsonToken.FIELD_NAME) {
                                                                                                    fieldName = parser.getCurrentName();
                                                                                                    token = parser.nextToken();
                                                                                                    // A link without ProductID or CategoryID keeps that
                                                                                                    // parameter cleared, which SQLite binds as NULL.
                                                                                                    if (fieldName.compareToIgnoreCase("ProductID") == 0) {
                                                                                                        insert_product_category_association.bindLong(2, parser.getValueAsLong(0L));
                                                                                                    }
                                                                                                    if (fieldName.compareToIgnoreCase("CategoryID") == 0) {
                                                                                                        insert_product_category_association.bindLong(3, parser.getValueAsLong(0L));
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                            // Each link is inserted straight away, before its
                                                                                            // parent category row is written further down.
                                                                                            insert_product_category_association.execute();
                                                                                            insert_product_category_association.clearBindings();
                                                                                        }
                                                                                    } // Finish reading all fields for the child record
                                                                                }
                                                                            }
                                                                        }
                                                                        // Upsert keyed on category_id alone. It runs after
                                                                        // the whole record, including its links, has been
                                                                        // read.
                                                                        if (db.update("product_category", values, "category_id = ?", new String[]{values.getAsString("category_id")}) == 0) {
                                                                            db.insert("product_category", null, values);
                                                                        }
                                                                        // Categories, brands and types report progress every
                                                                        // 100 records, against every 1000 for products.
                                                                        if (nRecords % 100 == 0) {
                                                                            jsonSyncState.put("current", nRecords);
                                                                            if (broadcastProgressChanges)
                                                                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                                        }
                                                                        nRecords++;
                                                                    }
                                                                }
                                                                db.setTransactionSuccessful();
                                                                db.endTransaction();

                                                                // Final count for this dataset after its commit.
                                                                jsonSyncState.put("current", nRecords);
                                                                if (broadcastProgressChanges)
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                            } else {
                                                                if (datasetName.equals("Product_Brand")) {
                                                                    nRecords = 0;
                                                                    db.beginTransactionNonExclusive();
                                                                    SQLiteStatement insert_product_brand_association = db.compileStatement_2("INSERT INTO product_brand_association (account_id, product_id, brand_id) VALUES (?, ?, ?)");
                                                                    jsonSyncState.put("message", optimus.getInstance().getString(R.string.global_label_synchronizing_brands));
                                                                    // As with categories, a full sync clears this
                                                                    // account's brands and brand links inside the
                                                                    // transaction, so a failed import restores them.
                                                                    if (bFullSync) {
                                                                        db.delete("product_brand", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                                        db.delete("product_brand_association", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                                    }
                                                                    // Records
                                                                    while (token != JsonToken.END_ARRAY) {
                                                                        token = parser.nextToken();
                                                                        // Start of the object - record
                                                                        if (token == JsonToken.START_OBJECT) {
                                                                            ContentValues values = new ContentValues();
                                                                            // Get all fields for the record
                                                                            while (token != JsonToken.END_OBJECT) {
                                                                                token = parser.nextToken();
                                                                                // go through the object tree until finding the field name
                                                                                if (token == JsonToken.FIELD_NAME) {
                                                                                    fieldName = parser.getCurrentName();
                                                                                    // Get the value of the token
                                                                                    token = parser.nextToken();
                                                                                    // Compare the value with the expected field names
                                                                                    if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                                        values.put("brand_id", parser.getValueAsLong(0L));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                                        values.put("parent_id", parser.getValueAsLong(0L));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                                        values.put("user_id", parser.getValueAsString(""));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                                        // account_id is taken from the record as text, as
                                                                                        // for categories.
                                                                                        values.put("account_id", parser.getValueAsString(""));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                                        values.put("name", parser.getValueAsString(""));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c8") == 0) {
                                                                                        values.put("code", parser.getValueAsString(""));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                                        values.put("active", parser.getValueAsInt(0));
                                                                                    }
                                                                                    if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                                        values.put("doe", parser.getValueAsLong(0L));
                                                                                    }
                                                                                    // Unlike categories, existing links for this brand
                                                                                    // are not deleted before the new ones are inserted.
                                                                                    // Stale brand links are removed only by a full sync.
                                                                                    if (fieldName.compareToIgnoreCase("l0") == 0) {
                                                                                        // Read all relations between products and brands
                                                                                        // Go to start of next dataset
                                                                                        while (token != JsonToken.END_ARRAY) {
                                                                                            token = parser.nextToken();
                                                                                            if (token == JsonToken.START_OBJECT) {
                                                                                                //record
                                                                                                insert_product_brand_association.bindLong(1, optimus.getUser_2().account_id);
                                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                                    token = parser.nextToken();
                                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                                        fieldName = parser.getCurrentName();
                                                                                                        token = parser.nextToken();
                                                                                                        if (fieldName.compareToIgnoreCase("ProductID") == 0) {
                                                                                                            insert_product_brand_association.bindLong(2, parser.getValueAsLong(0L));
                                                                                                        }
                                                                                                        if (fieldName.compareToIgnoreCase("BrandID") == 0) {
                                                                                                            insert_product_brand_association.bindLong(3, parser.getValueAsLong(0L));
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                                insert_product_brand_association.execute();
                                                                                                insert_product_brand_association.clearBindings();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                            // Upsert keyed on brand_id alone, done after the
                                                                            // brand's links have been inserted.
                                                                            if (db.update("product_brand", values, "brand_id = ?", new String[]{values.getAsString("brand_id")}) == 0) {
                                                                                db.insert("product_brand", null, values);
                                                                            }
                                                                            if (nRecords % 100 == 0) {
                                                                                jsonSyncState.put("current", nRecords);
                                                                                if (broadcastProgressChanges)
                                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                                            }
                                                                            nRecords++;
                                                                        }
                                                                    }
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();

                                                                    jsonSyncState.put("current", nRecords);
                                                                    if (broadcastProgressChanges)
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                                } else {
                                                                    // Product types have no links and no full-sync
                                                                    // delete. Rows are only updated or inserted.
                                                                    if (datasetName.equals("Product_Type")) {
                                                                        nRecords = 0;
                                                                        db.beginTransactionNonExclusive();
                                                                        jsonSyncState.put("message", optimus.getInstance().getString(R.string.global_label_synchronizing_product_types));
                                                                        // Records
                                                                        while (token != JsonToken.END_ARRAY) {
                                                                            token = parser.nextToken();
                                                                            // Start of the object - record
                                                                            if (token == JsonToken.START_OBJECT) {
                                                                                ContentValues values = new ContentValues();
                                                                                // Get all fields for the record
                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                    token = parser.nextToken();

                                                                                    // go through the object tree until finding the field name
                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                        fieldName = parser.getCurrentName();
                                                                                        // Get the value of the token
                                                                                        token = parser.nextToken();

                                                                                        // Compare the value with the expected field names
                                                                                        if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                                            values.put("product_type_id", parser.getValueAsLong(0L));
                                                                                        }
                                                                                        if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                                            // account_id is taken from the record as text, as
                                                                                            // for categories and brands.
                                                                                            values.put("account_id", parser.getValueAsString(""));
                                                                                        }
                                                                                        if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                                            values.put("name", parser.getValueAsString(""));
                                                                                        }
                                                                                        if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                                            values.put("description", parser.getValueAsString(""));
                                                                                        }
                                                                                        if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                                            values.put("active", parser.getValueAsInt(0));
                                                                                        }
                                                                                        if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                                            values.put("doe", parser.getValueAsLong(0L));
                                                                                        }
                                                                                        if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                                            // An absent or non-text data value falls back to
                                                                                            // "{}" here, while the other datasets fall back to
                                                                                            // "".
                                                                                            values.put("data", parser.getValueAsString("{}"));
                                                                                        }
                                                                                    }
                                                                                }
                                                                                // Upsert keyed on product_type_id alone.
                                                                                if (db.update("product_type", values, "product_type_id = ?", new String[]{values.getAsString("product_type_id")}) == 0) {
                                                                                    db.insert("product_type", null, values);
                                                                                }
                                                                                if (nRecords % 100 == 0) {
                                                                                    jsonSyncState.put("current", nRecords);
                                                                                    if (broadcastProgressChanges)
                                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                                                }
                                                                                nRecords++;
                                                                            }
                                                                        }
                                                                        db.setTransactionSuccessful();
                                                                        db.endTransaction();

                                                                        // Final count for product types after their commit.
                                                                        jsonSyncState.put("current", nRecords);
                                                                        if (broadcastProgressChanges)
                                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // The server's own message is passed on, along with the text
                                    // status code set above. The method returns before any
                                    // transaction has been opened.
                                    jsonSyncState.put("message", result_message);
                                    if (broadcastProgressChanges)
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Covers the request, parsing and database writes. The failure is logged and
                // broadcast as status 400 with the exception message. Control then falls through
                // to the transaction cleanup below.
                optimus.AddError(className + " " + methodName, e.getMessage(), e);
                jsonSyncState.put("status_code", 400);
                jsonSyncState.put("message", e.getMessage());
                if (broadcastProgressChanges)
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
            }
        } catch (Exception e) {
            // Covers failures before the request, such as the progress label lookup, building the
            // request or the MAX(doe) queries, and reports them the same way as above.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            jsonSyncState.put("status_code", 400);
            jsonSyncState.put("message", e.getMessage());
            if (broadcastProgressChanges)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonSyncState.deepCopy(), null);
        }
        // Only one dataset transaction is open at a time. If an exception left it open, it is
        // ended here without being marked successful, so that dataset's changes are rolled back.
        if (db.inTransaction())
            db.endTransaction();
    }

    /**
     * Downloads the product association tables from the server and replaces the current account's
     * local copies of them.
     */
    /**
     * Streams the associations response. For each of Product_Related, Product_Similar and
     * Product_Replacement, it deletes the account's rows and inserts the received ones. When
     * SendBroadcast is true, progress and failures go out as SYNCHRONIZATION_PROGRESS_UPDATE
     * broadcasts.
     */
    public static void Load_Products_Associations(Boolean ForceSyncro, Boolean SendBroadcast){
        Integer status_code=0;
        String message="";
        String Entity="";

        // The same progress object is changed throughout, so each broadcast sends a deep copy that
        // later puts cannot alter.
        ObjectNode progress = JsonNodeFactory.instance.objectNode();

        try{
            progress.put("status_code",200);
            progress.put("message",optimus.getInstance().getString(R.string.sync_loading_product_associations));
            progress.put("total",0);
            progress.put("current",0);
            if(SendBroadcast==true){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);
            }
            if(SendBroadcast==true){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);
            }

            // methodName is a shared static used only in error labels. An error raised before this
            // line is logged with whatever value it held before.
            methodName="Load_Products_Associations";
            JSONObject postdata = new JSONObject();
            postdata.put("doe",0);

            if(ForceSyncro==true){
            }

            try{
                String url = optimus.URL + "products/GET_Products_Associations";
                JsonParser jParser = new CustomHttpClient().postParser(url,postdata.toString());

                // Only a top-level JSON object is processed. Any other response ends the method
                // with no further broadcast.
                JsonToken token = jParser.nextToken();
                if(token == JsonToken.START_OBJECT) {
                    while(token != JsonToken.END_OBJECT) {
                        token = jParser.nextToken();
                        if (token == JsonToken.FIELD_NAME) {
                            String fieldname = jParser.getCurrentName();
                            // Moves from the field name to its value so that the getValueAs calls
                            // read the value.
                            jParser.nextToken();
                            if(0 == fieldname.compareToIgnoreCase("status")) {
                                jParser.getValueAsString("");}
                            if(0 == fieldname.compareToIgnoreCase("message")) {
                                message = jParser.getValueAsString("");}
                            if(0 == fieldname.compareToIgnoreCase("status_code")) {
                                status_code = jParser.getValueAsInt(0);}
                            // status_code must arrive before result in the response. If it is
                            // missing or comes later, it is still 0 here, which is not 200, so the
                            // method returns without touching the database.
                            if(0 == fieldname.compareToIgnoreCase("result")) {

                                progress.put("status_code",status_code.toString());
                                progress.put("message","Currently synchronizing products");
                                if(status_code!=200){
                                    progress.put("message",message);
                                    if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
                                    // No transaction has been opened at this point, so returning
                                    // early skips the final rollback check without leaving one
                                    // open.
                                    return;
                                }

                                Entity="";
                                Integer count=0;
                                // Each entry of result is expected to carry name before data,
                                // because the data branch checks Entity as set by the most recent
                                // name.
                                while(token != JsonToken.END_ARRAY) {
                                    token = jParser.nextToken();
                                    if (token == JsonToken.START_OBJECT) {
                                        while(token != JsonToken.END_OBJECT) {
                                            token = jParser.nextToken();
                                            if (token == JsonToken.FIELD_NAME) {
                                                fieldname = jParser.getCurrentName();
                                                jParser.nextToken();
                                                if(0 == fieldname.compareToIgnoreCase("count")) {
                                                    // total comes from the server's count and is
                                                    // replaced by each entry, while current restarts
                                                    // from 0 for each entity.
                                                    progress.put("total",jParser.getValueAsLong(0));}
                                                if(0 == fieldname.compareToIgnoreCase("name")) {
                                                    Entity = jParser.getValueAsString("");}
                                                if(0 == fieldname.compareToIgnoreCase("data")) {
                                                    if(Entity.equals("Product_Related")){
                                                        // The delete shares its transaction with the first
                                                        // inserted row, so it becomes visible only when that
                                                        // first batch commits. After that, an error leaves
                                                        // the earlier batches committed and rolls back only
                                                        // the open batch.
                                                        db.beginTransactionNonExclusive();
                                                        db.execSQL("DELETE FROM product_related WHERE account_id=?",new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                        progress.put("message",optimus.getInstance().getString(R.string.sync_loading_related_products));
                                                        count=0;
                                                        ContentValues vals;
                                                        while(token != JsonToken.END_ARRAY) {
                                                            token = jParser.nextToken();
                                                            if (token == JsonToken.START_OBJECT) {
                                                                vals = new ContentValues();
                                                                // Every row is tagged with the current user's
                                                                // account, matching the delete above, so each
                                                                // account replaces only its own rows.
                                                                vals.put("account_id", optimus.getUser_2().account_id);
                                                                while(token != JsonToken.END_OBJECT) {
                                                                    token = jParser.nextToken();
                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                        fieldname = jParser.getCurrentName();
                                                                        jParser.nextToken();
                                                                        // Fields are matched case-insensitively. An absent
                                                                        // field leaves its column out of the insert, and a
                                                                        // value that cannot be read as a number is stored as
                                                                        // 0.
                                                                        if(0 == fieldname.compareToIgnoreCase("c0")){
                                                                            vals.put("product_id",jParser.getValueAsLong(0));
                                                                        }
                                                                        if(0 == fieldname.compareToIgnoreCase("c1")){
                                                                            vals.put("product_related_id",jParser.getValueAsLong(0));
                                                                        }
                                                                        if(0 == fieldname.compareToIgnoreCase("c2")){
                                                                            vals.put("data",jParser.getValueAsString(""));
                                                                        }
                                                                    }
                                                                }

                                                                db.insert("product_related", null, vals);
                                                                // Commit in batches of 250 rows and report progress
                                                                if (count % 250 == 0) {
                                                                    // count is checked before it is incremented, so the
                                                                    // first commit happens right after the first row and
                                                                    // later ones after rows 251, 501 and so on. With 600
                                                                    // rows the current values sent are 0, 250, 500 and
                                                                    // finally 600, and the last commit holds 99 rows.
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();
                                                                    db.beginTransactionNonExclusive();
                                                                    progress.put("current",count);
                                                                    if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
                                                                }
                                                                count++;
                                                            }
                                                        }
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        // After the array ends, current equals the number of
                                                        // rows read for this entity. With an empty array it
                                                        // is 0, and the delete is still committed.
                                                        progress.put("current",count);
                                                        if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
                                                    }
                                                    // Same pattern as Product_Related, with
                                                    // product_similar_id as the second column.
                                                    if(Entity.equals("Product_Similar")){
                                                        db.beginTransactionNonExclusive();
                                                        db.execSQL("DELETE FROM product_similar WHERE account_id=?",new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                        progress.put("message",optimus.getInstance().getString(R.string.sync_loading_similar_products));
                                                        count=0;
                                                        ContentValues vals;
                                                        while(token != JsonToken.END_ARRAY) {
                                                            token = jParser.nextToken();
                                                            if (token == JsonToken.START_OBJECT) {
                                                                vals = new ContentValues();
                                                                vals.put("account_id", optimus.getUser_2().account_id);
                                                                while(token != JsonToken.END_OBJECT) {
                                                                    token = jParser.nextToken();
                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                        fieldname = jParser.getCurrentName();
                                                                        jParser.nextToken();
                                                                        if(0 == fieldname.compareToIgnoreCase("c0")){
                                                                            vals.put("product_id",jParser.getValueAsLong(0));
                                                                        }
                                                                        if(0 == fieldname.compareToIgnoreCase("c1")){
                                                                            vals.put("product_similar_id",jParser.getValueAsLong(0));
                                                                        }
                                                                        if(0 == fieldname.compareToIgnoreCase("c2")){
                                                                            vals.put("data",jParser.getValueAsString(""));
                                                                        }
                                                                    }
                                                                }

                                                                db.insert("product_similar", null, vals);
                                                                if (count % 250 == 0) {
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();
                                                                    db.beginTransactionNonExclusive();
                                                                    progress.put("current",count);
                                                                    if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
                                                                }
                                                                count++;
                                                            }
                                                        }
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        progress.put("current",count);
                                                        if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
                                                    }
                                                    // Same pattern again, with product_replacement_id as
                                                    // the second column.
                                                    if(Entity.equals("Product_Replacement")){
                                                        db.beginTransactionNonExclusive();
                                                        db.execSQL("DELETE FROM product_replacement WHERE account_id=?",new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                        progress.put("message",optimus.getInstance().getString(R.string.product_replacement_article));
                                                        ContentValues vals;
                                                        count=0;
                                                        while(token != JsonToken.END_ARRAY) {
                                                            token = jParser.nextToken();
                                                            if (token == JsonToken.START_OBJECT) {
                                                                vals = new ContentValues();
                                                                vals.put("account_id", optimus.getUser_2().account_id);
                                                                while(token != JsonToken.END_OBJECT) {
                                                                    token = jParser.nextToken();
                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                        fieldname = jParser.getCurrentName();
                                                                        jParser.nextToken();
                                                                        if(0 == fieldname.compareToIgnoreCase("c0")){
                                                                            vals.put("product_id",jParser.getValueAsLong(0));
                                                                        }
                                                                        if(0 == fieldname.compareToIgnoreCase("c1")){
                                                                            vals.put("product_replacement_id",jParser.getValueAsLong(0));
                                                                        }
                                                                        if(0 == fieldname.compareToIgnoreCase("c2")){
                                                                            vals.put("data",jParser.getValueAsString(""));
                                                                        }
                                                                    }
                                                                }

                                                                db.insert("product_replacement", null, vals);
                                                                if (count % 250 == 0) {
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();
                                                                    db.beginTransactionNonExclusive();
                                                                    progress.put("current",count);
                                                                    if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
                                                                }
                                                                count++;
                                                            }
                                                        }
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        progress.put("current",count);
                                                        if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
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
            }catch(Exception e){
                // Failures are reported to listeners as status_code 400 with the exception message
                // rather than rethrown.
                optimus.AddError(className + " " + methodName,e.getMessage(),e);
                progress.put("status_code",400);
                progress.put("message",e.getMessage());
                if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
            }
        }catch(Exception e){
            optimus.AddError(className + " " + methodName,e.getMessage(),e);
            progress.put("status_code",400);
            progress.put("message",e.getMessage());
            if(SendBroadcast==true){Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",progress.deepCopy(),null);}
        }
        // Roll back whatever batch was left open by an error
        if(db.inTransaction()){db.endTransaction();}
    }

    /**
     * Downloads server data for the current user's account and stores it in the local database,
     * reporting progress through SYNCHRONIZATION_PROGRESS_UPDATE broadcasts. Each broadcast sends a
     * deep copy, so later changes to the progress node do not alter a payload already sent.
     */
    /**
     * Replaces the whole local price list for the account with the server's copy. The delete and
     * all inserts share one transaction, so the old rows stay in place unless the full load
     * commits.
     */
    public static void Load_Pricelist(Boolean all_data, Boolean show_progress) {
        ObjectNode on = JsonNodeFactory.instance.objectNode();
        try {
            on.put("status_code", 200);
            on.put("message", optimus.getInstance().getString(R.string.sync_loading_pricelist));
            on.put("total", 0);
            on.put("current", 0);
            if (show_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", on.deepCopy(), null);

            // Load data from server
            methodName = "Load_Pricelist";
            JSONObject jsonData = new JSONObject();
            // A doe of 0 requests the full price list every time. That matches the
            // delete-all-then-insert below.
            jsonData.put("doe", 0);
            CustomHttpClient client = new CustomHttpClient();
            JsonParser jp = client.postParser(optimus.URL + "pricelist/GET_Pricelist", jsonData.toString());

            JsonToken current;
            current = jp.nextToken();
            // A body that does not start with a JSON object is ignored. Nothing is loaded and no
            // further broadcast is sent after the first one.
            if (current == JsonToken.START_OBJECT) {

                String result_message = "";
                int result_status_code = 0;

                while (current != JsonToken.END_OBJECT) {
                    // get the current token
                    current = jp.nextToken();
                    if (current == JsonToken.FIELD_NAME) {
                        // move to the field's value
                        String fieldName = jp.getCurrentName();
                        jp.nextToken();
                        if (fieldName.compareToIgnoreCase("status") == 0) {
                            jp.getValueAsString("");
                        }

                        if (fieldName.compareToIgnoreCase("message") == 0) {
                            result_message = jp.getValueAsString("");
                        }

                        if (fieldName.compareToIgnoreCase("status_code") == 0) {
                            result_status_code = jp.getValueAsInt(0);
                        }

                        if (fieldName.compareToIgnoreCase("result") == 0) {
                            on.put("status_code", Integer.toString(result_status_code));
                            // The response must put status_code before result. If result comes
                            // first, the status is still 0 and the method returns without loading.
                            if (result_status_code != 200) {
                                on.put("message", result_message);
                                if (show_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", on.deepCopy(), null);
                                return;
                            }
                            // Inside each dataset object, name must come before data. Otherwise
                            // the data array is not matched to its dataset and is not loaded. The
                            // name carries over to the following datasets until it is replaced.
                            String dataset_name = "";

                            while (current != JsonToken.END_ARRAY) {
                                current = jp.nextToken();
                                if (current == JsonToken.START_OBJECT) {
                                    while (current != JsonToken.END_OBJECT) {
                                        current = jp.nextToken();
                                        if (current == JsonToken.FIELD_NAME) {
                                            String field_name = jp.getCurrentName();
                                            jp.nextToken();
                                            if (field_name.compareToIgnoreCase("count") == 0) {
                                                // The progress total comes from the dataset's count
                                                // field. It shows only if count appears before data.
                                                on.put("total", jp.getValueAsLong(0));
                                            }

                                            if (field_name.compareToIgnoreCase("name") == 0) {
                                                dataset_name = jp.getValueAsString("");
                                            }

                                            if (field_name.compareToIgnoreCase("data") == 0) {
                                                // Dataset names are matched exactly, case included,
                                                // but field names are matched without regard to
                                                // case.
                                                if (dataset_name.equals("Pricelist")) {
                                                    // load data
                                                    on.put("message", optimus.getInstance().getString(R.string.sync_loading_pricelist));

                                                    db.beginTransactionNonExclusive();
                                                    Integer count = 0;
                                                    // The delete stays inside the transaction, so a
                                                    // failure part way leaves the previous price list
                                                    // intact.
                                                    db.delete("price_list", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    // The statement is compiled once and reused for
                                                    // every row. Placeholders 1 to 23 follow the column
                                                    // list in order.
                                                    SQLiteStatement stmt = db.compileStatement_2("INSERT INTO  price_list (account_id, doe, product_id, price_rt, price_ws, discount_percentage, payment_delay,  delivery_delay, group_discount_percentage, group_payment_delay, group_delivery_delay,  rt_base, rt_tax_id, rt_tax_value, ws_base, ws_tax_id, ws_tax_value, price_date, client_id, from_date, to_date, warehouse_id, delivery_place_id)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                                                    while (current != JsonToken.END_ARRAY) {
                                                        current = jp.nextToken();
                                                        if (current == JsonToken.START_OBJECT) {
                                                            // account_id and doe are bound again for every row
                                                            // because clearBindings below resets all parameters.
                                                            // doe is the local insertion time in milliseconds.
                                                            stmt.bindLong(1, optimus.getUser_2().account_id);
                                                            stmt.bindLong(2, System.currentTimeMillis());
                                                            // Row values must be scalars. A nested object would
                                                            // end this loop at its closing brace and cut the row
                                                            // short.
                                                            while (current != JsonToken.END_OBJECT) {
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME) {
                                                                    String col_name= jp.getCurrentName();
                                                                    jp.nextToken();
                                                                    // Row keys are short codes matched without regard to
                                                                    // case. Unknown keys are skipped, and a missing key
                                                                    // leaves its column NULL.
                                                                    if (col_name.compareToIgnoreCase("c1") == 0) { stmt.bindLong(3, jp.getValueAsLong(0)); }
                                                                    if (col_name.compareToIgnoreCase("c2") == 0) { stmt.bindDouble(4, jp.getValueAsDouble(0)); }
                                                                    if (col_name.compareToIgnoreCase("c3") == 0) { stmt.bindDouble(5, jp.getValueAsDouble(0)); }
                                                                    if (col_name.compareToIgnoreCase("c13") == 0) { stmt.bindDouble(6, jp.getValueAsDouble(0)); }
                                                                    if (col_name.compareToIgnoreCase("c14") == 0) { stmt.bindDouble(7, jp.getValueAsDouble(0)); }
                                                                    if (col_name.compareToIgnoreCase("c15") == 0) { stmt.bindDouble(8, jp.getValueAsDouble(0)); } //  delivery_delay
                                                                    if (col_name.compareToIgnoreCase("c16") == 0) { stmt.bindDouble(9, jp.getValueAsDouble(0)); } //  group_discount_percentage
                                                                    if (col_name.compareToIgnoreCase("c17") == 0) { stmt.bindDouble(10, jp.getValueAsDouble(0)); } //  group_payment_delay
                                                                    if (col_name.compareToIgnoreCase("c18") == 0) { stmt.bindDouble(11, jp.getValueAsDouble(0)); } //  group_delivery_delay
                                                                    if (col_name.compareToIgnoreCase("c4") == 0) { stmt.bindDouble(12, jp.getValueAsDouble(0)); } // rt_base
                                                                    if (col_name.compareToIgnoreCase("c5") == 0) { stmt.bindLong(13, jp.getValueAsLong(0)); } // rt_tax_id
                                                                    if (col_name.compareToIgnoreCase("c6") == 0) { stmt.bindDouble(14, jp.getValueAsDouble(0)); } // rt_tax_value

                                                                    if (col_name.compareToIgnoreCase("c7") == 0) { stmt.bindDouble(15, jp.getValueAsDouble(0)); } // ws_base
                                                                    if (col_name.compareToIgnoreCase("c8") == 0) { stmt.bindLong(16, jp.getValueAsLong(0)); } // ws_tax_id
                                                                    if (col_name.compareToIgnoreCase("c9") == 0) { stmt.bindDouble(17, jp.getValueAsDouble(0)); } // ws_tax_value
                                                                    if (col_name.compareToIgnoreCase("c0") == 0) { stmt.bindLong(18, jp.getValueAsLong(0)); } // price_date

                                                                    if (col_name.compareToIgnoreCase("c10") == 0) { stmt.bindLong(19, jp.getValueAsLong(0)); } // client_id
                                                                    if (col_name.compareToIgnoreCase("c11") == 0) { stmt.bindLong(20, jp.getValueAsLong(0)); } // from_date
                                                                    if (col_name.compareToIgnoreCase("c12") == 0) { stmt.bindLong(21, jp.getValueAsLong(0)); } // to_date
                                                                    if (col_name.compareToIgnoreCase("c19") == 0) { stmt.bindLong(22, jp.getValueAsLong(0)); } // warehouse_id
                                                                    if (col_name.compareToIgnoreCase("c20") == 0) { stmt.bindLong(23, jp.getValueAsLong(0)); } // delivery_place_id
                                                                }
                                                            }
                                                            stmt.execute();
                                                            // Clearing the bindings stops a field missing from
                                                            // the next row from inheriting this row's value.
                                                            stmt.clearBindings();
                                                            // count is checked before it is incremented, so
                                                            // updates are sent for rows 0, 2500, 5000 and so on.
                                                            // The exact final count is sent after the commit.
                                                            if (count % 2500 == 0) {
                                                                on.put("current", count);
                                                                if (show_progress)  Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", on.deepCopy(), null);
                                                            }
                                                            count++;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    on.put("current", count);
                                                    if (show_progress)  Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", on.deepCopy(), null);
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
            // Any failure lands here with the transaction still open and not marked successful.
            // The check below then rolls back the delete and any partial inserts.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            on.put("status_code", 400); on.put("message", ex.getMessage());
            if (show_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", on.deepCopy(), null);
        }
        // This runs on the normal, error and early-return paths. It ends a transaction only if one
        // is still open.
        if (db.inTransaction()) db.endTransaction();
    }

    /**
     * Merges assortments into the local table by assortment_id. Rows the server does not send are
     * kept. all_assortments selects a full download instead of only changes.
     */
    public static void Load_Assortments(Boolean all_assortments, Boolean show_progress) {
        Integer count = 0;
        ObjectNode on = JsonNodeFactory.instance.objectNode();
        try {
            on.put("status_code", 200);
            on.put("message", optimus.getInstance().getString(R.string.sync_loading_assortments));
            on.put("total", 0);
            on.put("current", 0);
            if (show_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", on.deepCopy(), null);

            // Load data from server
            methodName = "Load_Assortments";
            JSONObject jsonData = new JSONObject();
            jsonData.put("doe", 0);
            if (!all_assortments) {
                // request only assortments changed after the newest one stored locally
                String sQuery = "SELECT MAX(doe) FROM product_assortment WHERE account_id=?";
                Cursor c = db_readonly.rawQuery(sQuery, new String[] {Long.toString(optimus.getUser_2().account_id)});
                if (c.moveToFirst()) {
                    // Only records newer than one second past the newest stored doe are requested.
                    // For example, a stored maximum of 1700000000000 gives a request doe of
                    // 1700000001000.
                    long d = c.getLong(0)  + (1000);
                    jsonData.put("doe", d);
                }
                c.close();
            }

            CustomHttpClient client = new CustomHttpClient();
            JsonParser jp = client.postParser(optimus.URL + "products/GET_Assortments", jsonData.toString());

            JsonToken current;
            current = jp.nextToken();
            if (current == JsonToken.START_OBJECT) {

                String result_message = "";
                String dataset_name = "";
                int result_status_code = 0;

                while (current != JsonToken.END_OBJECT) {
                    // get the current token
                    current = jp.nextToken();
                    if (current == JsonToken.FIELD_NAME) {
                        // move to the field's value
                        String fieldName = jp.getCurrentName();
                        jp.nextToken();
                        if (fieldName.compareToIgnoreCase("status") == 0) {
                            jp.getValueAsString("");
                        }

                        if (fieldName.compareToIgnoreCase("message") == 0) {
                            result_message = jp.getValueAsString("");
                        }

                        if (fieldName.compareToIgnoreCase("status_code") == 0) {
                            result_status_code = jp.getValueAsInt(0);
                        }

                        if (fieldName.compareToIgnoreCase("result") == 0) {
                            // Same ordering rule as the price list: status_code must arrive before
                            // result, or the method returns without loading.
                            on.put("status_code", Integer.toString(result_status_code));
                            if (result_status_code != 200) {
                                on.put("message", result_message);
                                if (show_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", on.deepCopy(), null);
                                return;
                            }

                            while (current != JsonToken.END_ARRAY) {
                                current = jp.nextToken();
                                if (current == JsonToken.START_OBJECT) {
                                    while (current != JsonToken.END_OBJECT) {
                                        current = jp.nextToken();
                                        if (current == JsonToken.FIELD_NAME) {
                                            String field_name = jp.getCurrentName();
                                            jp.nextToken();
                                            if (field_name.compareToIgnoreCase("count") == 0) {
                                                on.put("total", jp.getValueAsLong(0));
                                            }

                                            if (field_name.compareToIgnoreCase("name") == 0) {
                                                dataset_name = jp.getValueAsString("");
                                            }
                                            if (field_name.compareToIgnoreCase("data") == 0) {
                                                if (dataset_name.equals("Assortments")) {
                                                    // The transaction is opened before the first row and
                                                    // committed only after the whole data array. An
                                                    // exception rolls back every row merged in this run.
                                                    db.beginTransactionNonExclusive();
                                                    // load data
                                                    on.put("message", optimus.getInstance().getString(R.string.sync_loading_assortments));

                                                    while (current != JsonToken.END_ARRAY) {
                                                        current = jp.nextToken();
                                                        if (current == JsonToken.START_OBJECT) {
                                                            // A fresh ContentValues is made for each row. Fields
                                                            // the server leaves out are not touched by the
                                                            // update, and they take column defaults on insert.
                                                            ContentValues cv = new ContentValues();
                                                            cv.put("account_id", optimus.getUser_2().account_id);
                                                            while (current != JsonToken.END_OBJECT) {
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME) {
                                                                    String col_name= jp.getCurrentName();
                                                                    jp.nextToken();
                                                                    if (col_name.compareToIgnoreCase("c0") == 0) { cv.put("name", jp.getValueAsString("")); }
                                                                    if (col_name.compareToIgnoreCase("c1") == 0) { cv.put("assortment_id", jp.getValueAsLong(0)); }
                                                                    if (col_name.compareToIgnoreCase("c2") == 0) { cv.put("description", jp.getValueAsString("")); }
                                                                    if (col_name.compareToIgnoreCase("c3") == 0) { cv.put("parameters", jp.getValueAsString("")); }
                                                                    if (col_name.compareToIgnoreCase("c4") == 0) { cv.put("active", jp.getValueAsInt(0)); }
                                                                    if (col_name.compareToIgnoreCase("c5") == 0) { cv.put("doe", jp.getValueAsLong(0)); }
                                                                }
                                                            }

                                                            // This is an upsert. The update is tried first, and
                                                            // the row is inserted only when no existing row has
                                                            // this assortment_id.
                                                            long rowsAffected = db.update("product_assortment", cv, "assortment_id = ?", new String[]{cv.getAsString("assortment_id")});
                                                            if (rowsAffected == 0) {
                                                                db.insert("product_assortment", null, cv);
                                                            }

                                                            // Progress goes out every 100 rows, starting with
                                                            // row 0. The exact final count is sent after the
                                                            // commit.
                                                            if (count % 100 == 0) {
                                                                on.put("current", count);
                                                                if (show_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", on.deepCopy(), null);
                                                            }
                                                            count++;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    on.put("current", count);
                                                    if (show_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", on.deepCopy(), null);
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
            on.put("status_code", 400); on.put("message", ex.getMessage());
            if (show_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", on.deepCopy(), null);
        }
        // Ends a transaction left open by an exception. Because it was never marked successful,
        // the partial merge is rolled back.
        if (db.inTransaction()) db.endTransaction();
    }

    /**
     * Downloads document records for the current account and stores them in the local document table.
     */
    // Requests the document list from the server and stores each record in the local
    // database, reporting progress through broadcasts when isRepeat is set.
    public static void Load_Documents(Boolean full,Boolean isRepeat) {
        // One notification object is reused for every broadcast. Each send passes a deepCopy so
        // later puts don't change a payload already sent.
        ObjectNode notification = JsonNodeFactory.instance.objectNode();
        long total_count = 0;
        int last_statuscode=0;
        Integer current_count=0;
        try {
            notification.put("status_code",200);
            notification.put("message",optimus.getInstance().getString(R.string.generic_infoMessage_downloadingDocuments));
            notification.put("total", 0);
            notification.put("current", 0);

            // Broadcasts are sent only when isRepeat is true. Errors are still logged through
            // AddError either way.
            if(isRepeat) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", notification.deepCopy(), null);
            }

            // methodName is a shared static. An error logged before this line is labelled with
            // whatever value it held from an earlier call.
            methodName="Load_Documents";
            JSONObject jsonObject = new JSONObject();
            // doe stays 0 when full is true.
            jsonObject.put("doe",0);

            if (!full) {
                // MAX always returns exactly one row, so moveToFirst succeeds even when the
                // account has no documents. For example, a newest dt of 5000 sends doe 6000.
                Cursor cursor = db_readonly.rawQuery("SELECT MAX(dt) FROM document WHERE account_id=?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                if (cursor.moveToFirst()) {
                    jsonObject.put("doe", cursor.getLong(0)+1000);
                }
                cursor.close();
            }

            // Errors while downloading are reported here; errors while reporting them reach the outer handler
            try {
                // Create an HTTP client
                CustomHttpClient client = new CustomHttpClient();
                // Use our HTTP client to open the URL:
                JsonParser parser=client.postParser(optimus.URL+"documents/GET_Documents",jsonObject.toString());

                JsonToken token = parser.nextToken();

                String status_message="";
                // A response that is not a JSON object ends the method without any broadcast or
                // logged error.
                if (token != JsonToken.START_OBJECT) {
                    return;
                }

                String name1 = "";
                String name2 = "";
                String name3 = "";

                while (token != JsonToken.END_OBJECT) {
                    token = parser.nextToken();
                    if (token == JsonToken.FIELD_NAME) {
                        name1 = parser.getCurrentName();
                        parser.nextToken();
                        if (name1.compareToIgnoreCase("status")==0) {
                            // The value is read and discarded. Only status_code decides success.
                            parser.getValueAsString("");
                        }
                        if (name1.compareToIgnoreCase("message")==0) {
                            status_message=parser.getValueAsString("");
                        }
                        if (name1.compareToIgnoreCase("status_code")==0) {
                            last_statuscode = parser.getValueAsInt(0);
                        }
                        // Success is judged from last_statuscode when "result" is reached. If the
                        // server sends status_code after result, the code still sees 0 and takes
                        // the error branch.
                        if (name1.compareToIgnoreCase("result")==0) {
                            // Here status_code is stored as a string, such as "200". The start and
                            // the error paths store it as an int, so receivers must handle both.
                            notification.put("status_code", Integer.toString(last_statuscode));
                            if(Integer.toString(last_statuscode).equalsIgnoreCase("200"))
                            {
                                while (token != JsonToken.END_ARRAY) {
                                    token = parser.nextToken();
                                    if (token == JsonToken.START_OBJECT) {
                                        while (token != JsonToken.END_OBJECT) {
                                            token = parser.nextToken();
                                            if (token == JsonToken.FIELD_NAME) {
                                                name2 = parser.getCurrentName();
                                                parser.nextToken();
                                                // total stays 0 if a section carries no count.
                                                if (name2.compareToIgnoreCase("count")==0) {
                                                    total_count=parser.getValueAsLong(0);
                                                    notification.put("total", total_count);
                                                }
                                                // Each section's name must come before its data.
                                                // Otherwise name3 still holds the previous section's
                                                // name, or "" for the first section.
                                                if (name2.compareToIgnoreCase("name")==0) {
                                                    name3 = parser.getValueAsString("");
                                                }
                                                if (name2.compareToIgnoreCase("data")==0) {
                                                    if(name3.equals("Documents")) {
                                                        // Every row of the Documents array goes into a
                                                        // single IMMEDIATE transaction, so a partial
                                                        // download is never committed.
                                                        db.beginTransactionNonExclusive();
                                                        notification.put("message", optimus.getInstance().getString(R.string.generic_infoMessage_downloadingDocuments));
                                                        while (token != JsonToken.END_ARRAY) {
                                                            token = parser.nextToken();
                                                            if (token == JsonToken.START_OBJECT) {
                                                                ContentValues cv = new  ContentValues();
                                                                //---------------------------------------------------------------------------
                                                                // row for the table
                                                                cv.put("account_id", optimus.getUser_2().account_id);
                                                                cv.put("sync", 1);
                                                                //---------------------------------------------------------------------------
                                                                while (token != JsonToken.END_OBJECT) {
                                                                    token = parser.nextToken();
                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                        String key = parser.getCurrentName();
                                                                        parser.nextToken();
                                                                        // Keys are matched case-insensitively, so "C4" also
                                                                        // sets document_id.
                                                                        if (key.compareToIgnoreCase("c4")==0) {//document_id
                                                                            cv.put("document_id", parser.getValueAsLong(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c11")==0) {//type
                                                                            cv.put("type", parser.getValueAsInt(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c2")==0) {//dt
                                                                            cv.put("dt", parser.getValueAsLong(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c8")==0) {//document_type
                                                                            cv.put("document_type", parser.getValueAsInt(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c16")==0) {//file_name
                                                                            cv.put("file_name", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c17")==0) {//file_size
                                                                            cv.put("file_size", parser.getValueAsLong(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c15")==0) {//file_content_type
                                                                            cv.put("file_content_type", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c3")==0) {//data
                                                                            cv.put("data", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c7")==0) {//name
                                                                            cv.put("name", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c6")==0) {//description
                                                                            cv.put("description", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c9")==0) {//latitude
                                                                            // Latitude and longitude are read as long values, so
                                                                            // any fractional part is dropped.
                                                                            cv.put("latitude", parser.getValueAsLong(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c10")==0) {//longitude
                                                                            cv.put("longitude", parser.getValueAsLong(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c12")==0) {//option_id
                                                                            cv.put("option_id", parser.getValueAsInt(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c13")==0) {//item_id
                                                                            cv.put("item_id", parser.getValueAsLong(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c14")==0) {//url
                                                                            cv.put("url", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c0")==0) {//is_deleted
                                                                            cv.put("is_deleted", parser.getValueAsInt(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c1")==0) {//active
                                                                            cv.put("active", parser.getValueAsInt(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c18")==0) {//uid
                                                                            cv.put("uid", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c19")==0) {//user_id
                                                                            cv.put("user_id", parser.getValueAsLong(0));
                                                                        }
                                                                    }
                                                                }

                                                                // This is an upsert keyed on document_id alone,
                                                                // without account_id. A row that already exists is
                                                                // overwritten with this account's values.
                                                                if (db.update("document", cv, "document_id = ?", new String[]{cv.getAsString("document_id")}) == 0) {
                                                                    db.insert("document", null, cv);
                                                                }

                                                                // The check runs before the increment, so broadcasts
                                                                // go out at rows 0, 100, 200 and so on. For example,
                                                                // 250 rows give 3 interim broadcasts plus the final
                                                                // one.
                                                                if (current_count % 100 == 0) {
                                                                    notification.put("current", current_count);
                                                                    if(isRepeat) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", notification.deepCopy(), null);
                                                                    }
                                                                }
                                                                current_count++;
                                                            }
                                                        }
                                                        // The commit happens only after the whole Documents
                                                        // array is read. Any exception before this point
                                                        // leaves the rows uncommitted.
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        // This final broadcast reports the exact number of
                                                        // rows written, which interim broadcasts only report
                                                        // at multiples of 100.
                                                        notification.put("current", current_count);
                                                        if(isRepeat) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", notification.deepCopy(), null);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // The server's message goes out with the non-200 code, and nothing
                                // is written to the database.
                                notification.put("message", status_message);
                                if(isRepeat) {
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", notification.deepCopy(), null);
                                }
                                // This return happens before any transaction is opened, so the
                                // rollback check at the end is not needed here.
                                return;
                            }
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // Download and parse errors are logged and broadcast as 400 here. Execution then
                // continues to the rollback check after the outer handler.
                optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
                notification.put("status_code",400);
                notification.put("message", ex.getMessage());
                if(isRepeat) {
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", notification.deepCopy(), null);
                }
            }
        }
        catch(Exception e)
        {
            // Reached for failures outside the download block, such as the incremental query or a
            // failure while reporting an inner error.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            notification.put("status_code",400);
            notification.put("message", e.getMessage());
            if(isRepeat) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", notification.deepCopy(), null);
            }
        }
        // Reached after either catch. A transaction still open here never had
        // setTransactionSuccessful called, so ending it rolls back every document row written in
        // this run.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * Downloads polls for the current user and stores them in the local SQLite tables poll,
     * poll_question, poll_answer and poll_answer_log.
     */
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
            en.put("message", optimus.getInstance().getString(R.string.sync_loading_polls));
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
                                                en.put("message", optimus.getInstance().getString(R.string.sync_loading_polls));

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

    /**
     * Downloads visits from the server in pages, streams each JSON reply token by token, and upserts
     * the rows into the local visit table while broadcasting progress.
     */
    /**
     * When userRequest is true, all visits are fetched from modification_date 0. Otherwise only
     * newer ones are fetched. Any exception ends the sync with a status_code 400 broadcast.
     */
    public static void Load_Visits(Boolean userRequest, Boolean send_broadcast){
        Integer c = 0;
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        try {
            progress.put("status_code", 200);
            progress.put("message",  optimus.getInstance().getString(R.string.sync_loading_visits));
            progress.put("total", 0);
            progress.put("current", 0);
            // A deep copy is sent so that later puts on progress do not change a message that was
            // already broadcast.
            if (send_broadcast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            methodName = "Load_Visits";
            Integer page_size = 10000;
            JSONObject parameters = new JSONObject();
            parameters.put("modification_date", 0);
            if (!userRequest) {
                Cursor cursor = db_readonly.rawQuery("SELECT MAX(modification_date) FROM visit", null);
                 if(cursor.moveToFirst())
                     parameters.put("modification_date", cursor.getLong(0) + 1000);
                cursor.close();
            }

            CustomHttpClient httpClient = new CustomHttpClient();
            JSONObject json = new JSONObject(httpClient.post(optimus.URL + "visits/GET_Visits_Count", parameters.toString()));
            Integer total_count = json.getInt("obj");
            // Ceiling division. 25001 rows give 3 pages, 20000 rows give 2, and 0 rows give 0
            // pages, so nothing is requested.
            Integer pages = (total_count + page_size - 1) / page_size;
            progress.put("total", total_count);
            for (Integer p = 0; p < pages; p++) {
                // The modification_date filter stays the same for every page. Only the window
                // moves: offsets 0, 10000, 20000, and so on.
                parameters.put("offset", p * page_size);
                parameters.put("limit", page_size);
                JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "visits/GET_Visits", parameters.toString());
                JsonToken token = parser.nextToken();
                if (token == JsonToken.START_OBJECT) {
                    String name = "";
                    Integer status_code = 0;
                    String message = "";
                    // Reads the top-level fields in stream order. status_code is checked only when
                    // "result" is reached, so it must come before "result". If it does not, it is
                    // still 0 and the sync stops as a failure.
                    while (token != JsonToken.END_OBJECT) {
                        token = parser.nextToken();
                        if (token == JsonToken.FIELD_NAME) {
                            String currentName = parser.getCurrentName();
                            parser.nextToken();
                            // the status value is read but not used
                            if (currentName.compareToIgnoreCase("status") == 0)
                                parser.getValueAsString("");
                            if (currentName.compareToIgnoreCase("message") == 0)
                                message = parser.getValueAsString("");
                            if (currentName.compareToIgnoreCase("status_code") == 0)
                                status_code = parser.getValueAsInt(0);
                            if (currentName.compareToIgnoreCase("result") == 0) {
                                progress.put("status_code", Integer.toString(status_code));
                                if (status_code != 200) {
                                    progress.put("message", message);
                                    if (send_broadcast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                    // Later pages are not requested. Rows from earlier pages are
                                    // already committed.
                                    return;
                                }
                                while (token != JsonToken.END_ARRAY) {
                                    token = parser.nextToken();
                                    if (token == JsonToken.START_OBJECT) {
                                        while (token != JsonToken.END_OBJECT) {
                                            token = parser.nextToken();
                                            if (token == JsonToken.FIELD_NAME) {
                                                currentName = parser.getCurrentName();
                                                parser.nextToken();
                                                if (currentName.compareToIgnoreCase("name") == 0)
                                                    name = parser.getValueAsString("");
                                                // A data array is stored only if a "name" equal to
                                                // "Visits" was read before it. Any other data array
                                                // is skipped without being saved.
                                                if (currentName.compareToIgnoreCase("data") == 0 && name.equals("Visits")){
                                                    // Each page's rows are committed in their own
                                                    // transaction, so a failure loses at most the
                                                    // current page.
                                                    db.beginTransactionNonExclusive();
                                                    progress.put("message", optimus.getInstance().getString(R.string.sync_loading_visits));
                                                    while (token != JsonToken.END_ARRAY){
                                                        token = parser.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            User user = optimus.getUser_2();
                                                            values.put("account_id", user.account_id);
                                                            // Every stored row is stamped with the current
                                                            // user's account and sync = 1.
                                                            values.put("sync", 1);
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = parser.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    currentName = parser.getCurrentName();
                                                                    parser.nextToken();
                                                                    // Only fields present in the row are put into
                                                                    // values. On an update, any column the server did
                                                                    // not send keeps its local value.
                                                                    if (currentName.compareToIgnoreCase("c10") == 0)
                                                                        values.put("visit_id", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c3") == 0)
                                                                        values.put("option_id", parser.getValueAsInt(0));
                                                                    if (currentName.compareToIgnoreCase("c4") == 0)
                                                                        values.put("item_id", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c6") == 0)
                                                                        values.put("latitude", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c7") == 0)
                                                                        values.put("longitude", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c5") == 0)
                                                                        values.put("dt", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c0") == 0)
                                                                        values.put("start_dt", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c1") == 0)
                                                                        values.put("end_dt", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c8") == 0)
                                                                        values.put("note", parser.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c9") == 0)
                                                                        values.put("user_id", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c11") == 0)
                                                                        values.put("data", parser.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c13") == 0)
                                                                        values.put("uid", parser.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c14") == 0)
                                                                        values.put("is_deleted", parser.getValueAsInt(0));
                                                                    if (currentName.compareToIgnoreCase("c15") == 0)
                                                                        values.put("active", parser.getValueAsInt(0));
                                                                    if (currentName.compareToIgnoreCase("c12") == 0)
                                                                        values.put("modification_date", parser.getValueAsLong(0L));
                                                                }
                                                            }
                                                            // Upsert keyed on visit_id: the row is updated if it
                                                            // exists and inserted only when no row matched.
                                                            if (db.update("visit", values, "visit_id = ?", new String[] {values.getAsString("visit_id")}) == 0){
                                                                db.insert("visit", null, values);
                                                            }
                                                            // Broadcasts at 0, 100, 200 and so on. c is never
                                                            // reset between pages, so current is a running total
                                                            // measured against total.
                                                            if (c % 100 == 0){
                                                                progress.put("current", c);
                                                                if (send_broadcast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                                            }
                                                            c++;
                                                        }
                                                    }
                                                    // The transaction is marked successful only after
                                                    // the whole array has been read. A parse error
                                                    // part-way leaves it unmarked.
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    progress.put("current", c);
                                                    if (send_broadcast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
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
        }
        catch(Exception ex){
            // This catches network, JSON and database errors alike. All of them are reported
            // through the same progress message.
            optimus.AddError(className + " " +  methodName, ex.getMessage(), ex);
            progress.put("status_code", 400);
            progress.put("message", ex.getMessage());
            if (send_broadcast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
        }
        finally {
            // An exception thrown inside the data loop leaves the transaction open. Ending it here
            // without setTransactionSuccessful rolls back that page's rows.
            if (db.inTransaction()) db.endTransaction();
        }
    }

    /**
     * Downloads the additional reference data in one request and writes it table by table into the
     * local database. Each table's replacement runs in its own transaction, and progress goes out as
     * "SYNCHRONIZATION_PROGRESS_UPDATE" broadcasts.
     */
    /**
     * Requests the additional data set from the server and writes each table it receives
     * into the local database, reporting progress through broadcasts.
     */
    public static void Load_Additional(Boolean doSync, Boolean showProgress){
        // One progress node is mutated for the whole run, and every broadcast sends deepCopy() of
        // it. Receivers therefore get a snapshot that later put calls cannot change. Passing
        // objProgress itself would let a receiver see values written after the broadcast.
        ObjectNode objProgress = JsonNodeFactory.instance.objectNode();
        try {
            objProgress.put("status_code", 200);
            objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
            objProgress.put("total", 0);
            objProgress.put("current", 0);
            // The first update carries total = 0 and current = 0 before any network work starts.
            if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);

            methodName = "Load_Additional";
            JSONObject data = new JSONObject();
            // The request body is {"doe":0}.
            data.put("doe", 0);
            String synchronize = "";
            if(doSync)
                synchronize = "/false";

            // Labelled block: break parse leaves the whole parsing try without raising an error.
            // Execution then continues at the transaction check after the outer try.
            parse:
            try {
                // The response is consumed through a Jackson JsonParser token by token, so rows
                // are written while the body is still being read. Only the Discounts block holds
                // its rows in memory.
                JsonParser jp = new CustomHttpClient().postParser(optimus.URL + "additional/GET_Additional", data.toString());
                int status_code = 0;
                String message = "";
                JsonToken token = jp.nextToken();
                // A response that does not start with a JSON object ends the method here. No error
                // is logged and no further progress is broadcast; receivers have only seen the
                // initial update.
                if (token != JsonToken.START_OBJECT) break parse;
                // Walks the top-level fields of the response object. "status_code" and "message"
                // must come before "result", because the result branch acts on whatever
                // status_code holds when it is reached. If "result" came first, status_code would
                // still be 0, the non-200 branch would fire, and the method would return with an
                // empty message and write nothing.
                while (token != JsonToken.END_OBJECT) {
                    // Pattern used at every level: after a FIELD_NAME token, one more nextToken
                    // moves onto the value, and the getValueAs* calls then read that current
                    // value. When the value is missing or has the wrong type, those calls return
                    // the default passed in, such as 0 or "".
                    token = jp.nextToken();
                    if (token == JsonToken.FIELD_NAME) {
                        String tn = jp.getCurrentName();
                        token = jp.nextToken();
                        if (tn.compareToIgnoreCase("status") == 0) jp.getValueAsString("");
                        if (tn.compareToIgnoreCase("message") == 0) message = jp.getValueAsString("");
                        if (tn.compareToIgnoreCase("status_code") == 0) status_code = jp.getValueAsInt(0);
                        // The whole result array is handled inline while the parser sits on its
                        // START_ARRAY. Fields after "result" in the response are still walked by
                        // the outer loop but have no effect.
                        if (tn.compareToIgnoreCase("result") == 0) {
                            // From here on status_code travels in the broadcast as a string, while
                            // the initial and error broadcasts put it as an int. Receivers have to
                            // accept both forms.
                            objProgress.put("status_code", Integer.toString(status_code));
                            objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                            // Any status other than 200 ends the sync before a single table is
                            // touched. The server's message replaces the progress text in this
                            // last broadcast.
                            if (status_code != 200) {
                                objProgress.put("message", message);
                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                return;
                            }
                            // name is declared outside the entry loop, so it keeps its value from
                            // one result entry to the next. Each entry must carry "name" before
                            // "data", because the data branch picks the target table from the name
                            // read so far. A data array that comes before its name is handled as
                            // if it belonged to the previous entry's table, or to no table when it
                            // is the first entry.
                            String name = "";
                            // result is an array of entries, one per table, each with "count",
                            // "name" and "data". The loop stops at the array's END_ARRAY.
                            while (token != JsonToken.END_ARRAY) {
                                token = jp.nextToken();
                                if (token == JsonToken.START_OBJECT) {

                                    // Reads one entry's fields. The data branch consumes the full
                                    // rows array before this loop continues to the entry's
                                    // END_OBJECT.
                                    while (token != JsonToken.END_OBJECT) {
                                        token = jp.nextToken();
                                        if (token == JsonToken.FIELD_NAME) {
                                            tn = jp.getCurrentName();
                                            token = jp.nextToken();
                                            // Sets the progress total for the table that follows.
                                            // "count" should come before "data"; otherwise the bar
                                            // shows the previous entry's total while this table is
                                            // written. Missing counts inherit that total as well.
                                            if (tn.compareToIgnoreCase("count") == 0) objProgress.put("total", jp.getValueAsLong(0));
                                            if (tn.compareToIgnoreCase("name") == 0) name = jp.getValueAsString("");

                                            // On entry the parser sits on the START_ARRAY of the
                                            // rows. Each table block below reads up to and
                                            // including that array's END_ARRAY, leaving the parser
                                            // where the enclosing entry loop expects it, so that
                                            // loop can continue with the entry's next field or its
                                            // END_OBJECT. Any change to a block must keep this
                                            // exact consumption of the array.
                                            if (tn.compareToIgnoreCase("data") == 0) {
                                                if (name.equals("OrderStatus")) {
                                                    Integer cntTotal = 0;
                                                    // The delete and all inserts share one transaction,
                                                    // so other readers see either the old table or the
                                                    // complete new one, never a half-filled table. The
                                                    // transaction is non-exclusive (immediate), which
                                                    // leaves other connections able to read while it
                                                    // runs.
                                                    db.beginTransactionNonExclusive();
                                                    db.delete("order_status", null, null);
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    // Keys c0, c1, ... are positional and map to columns
                                                                    // as listed. A key missing from a row leaves that
                                                                    // column out of the ContentValues, so the insert
                                                                    // stores the column's default or NULL.
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("order_status_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("name", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("color", jp.getValueAsString(""));
                                                                }
                                                            }
                                                            // insert returns -1 instead of throwing when a row
                                                            // is rejected, for example on a constraint. Such a
                                                            // row is skipped, the loop goes on, and the row is
                                                            // still counted in cntTotal.
                                                            db.insert("order_status", null, values);
                                                            // cntTotal is tested before it is incremented, so
                                                            // updates go out at rows 0, 100, 200 and so on.
                                                            // Example: 250 rows broadcast current = 0, 100 and
                                                            // 200, and then 250 from the final broadcast after
                                                            // the commit.
                                                            if (cntTotal % 100 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress)
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    // After the commit current equals the number of rows
                                                    // read. With 0 rows it is 0, and the table has still
                                                    // been emptied.
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                if (name.equals("UOM")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    db.delete("uom", null, null);
                                                    // A literal message here, where the other tables use
                                                    // a string resource.
                                                    objProgress.put("message", "Units of measure");
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("uom_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("name", jp.getValueAsString(""));
                                                                }
                                                            }
                                                            db.insert("uom", null, values);
                                                            // This table and most others report every 250 rows.
                                                            // Example: 600 rows give broadcasts at 0, 250 and
                                                            // 500, followed by 600 at the end.
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress)
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                if (name.equals("Tax")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    db.delete("tax", null, null);
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("tax_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("name", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("description", jp.getValueAsString(""));
                                                                    // Stored as a double; a non-numeric c3 becomes 0.0.
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("percentage", jp.getValueAsDouble(0));
                                                                }
                                                            }
                                                            db.insert("tax", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                // payment_method is not cleared. Each row is updated
                                                // in place or inserted, so local columns that are
                                                // absent from the row keep their values. Only the
                                                // client links of each received method are replaced.
                                                if (name.equals("PaymentMethods")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    // Compiled once and reused for every client link in
                                                    // this table. Binding, execute and clearBindings
                                                    // happen per link.
                                                    SQLiteStatement sqLiteStatement = db.compileStatement("INSERT INTO client_payment_method (client_id, payment_method_id) VALUES (?, ?)");
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_payment_methods));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            // Set before the row's fields are read, and no key
                                                            // below overwrites it. Every payment method row
                                                            // therefore carries the current user's account_id.
                                                            values.put("account_id", optimus.getUser_2().account_id);
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("payment_method_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("name", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("description", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("data", jp.getValueAsString(""));


                                                                    // c0 must come before l0 in the row, because both
                                                                    // the delete and the bindings below use the
                                                                    // payment_method_id read so far. The delete removes
                                                                    // this method's existing client links before the
                                                                    // links from l0 are inserted.
                                                                    if (tn.compareToIgnoreCase("l0") == 0) {

                                                                        db.delete("client_payment_method", "payment_method_id=?", new String[]{values.getAsString("payment_method_id")});
                                                                        while (token != JsonToken.END_ARRAY) {
                                                                            token = jp.nextToken();
                                                                            if (token == JsonToken.START_OBJECT) {
                                                                                // Position 2 (payment_method_id) is bound before the
                                                                                // link's fields are read. Position 1 (client_id)
                                                                                // comes from the link's c0.
                                                                                sqLiteStatement.bindLong(2, values.getAsLong("payment_method_id"));
                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                    token = jp.nextToken();
                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                        tn = jp.getCurrentName();
                                                                                        token = jp.nextToken();
                                                                                        if (tn.compareToIgnoreCase("c0") == 0) sqLiteStatement.bindLong(1, jp.getValueAsLong(0));
                                                                                    }
                                                                                }
                                                                                sqLiteStatement.execute();
                                                                                // Resets every parameter to NULL, so a link without
                                                                                // c0 inserts a NULL client_id rather than the
                                                                                // previous link's value.
                                                                                sqLiteStatement.clearBindings();
                                                                            }
                                                                        }
                                                                        // Skips any remaining field checks for l0. The row
                                                                        // loop resumes from END_ARRAY and reads the row's
                                                                        // next token.
                                                                        continue;
                                                                    }

                                                                }
                                                            }
                                                            // Update first and insert only when no row matched.
                                                            // Example: an id already present updates one row,
                                                            // count 1, and the insert is skipped; a new id
                                                            // updates 0 rows and is inserted.
                                                            if (db.update("payment_method", values, "payment_method_id = ?", new String[]{Long.toString(values.getAsLong("payment_method_id"))}) == 0) {
                                                                db.insert("payment_method", null, values);
                                                            }
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                // Three link statements are compiled once for all
                                                // groups. Group rows are removed only for the
                                                // current account, while each group's links are
                                                // removed per group id when its link array arrives.
                                                if (name.equals("DiscountGroups")) {

                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    SQLiteStatement insertDiscount_Group_Client = db.compileStatement("INSERT INTO discount_group_client (discount_group_id, client_id, delivery_place_id) VALUES (?, ?, ?)");
                                                    SQLiteStatement insertDiscount_Group_Product = db.compileStatement("INSERT INTO discount_group_product (discount_group_id, product_group_id, product_id, percentage, payment_delay, delivery_delay, product_brand_id) VALUES (?, ?, ?, ?, ?, ?, ?)");
                                                    SQLiteStatement insertDiscount_Group_User = db.compileStatement("INSERT INTO discount_group_user (discount_group_id, user_id) VALUES (?, ?)");
                                                    // Limited to the current user's account_id; rows of
                                                    // other accounts in discount_group stay untouched.
                                                    db.delete("discount_group", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_discount_groups));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            // account_id is preset from the current user, and no
                                                            // key in the row overwrites it.
                                                            values.put("account_id", optimus.getUser_2().account_id);
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("discount_group_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c7") == 0) values.put("code", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("name", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("description", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("percentage", jp.getValueAsDouble(0));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("payment_delay", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c6") == 0) values.put("delivery_delay", jp.getValueAsInt(0));


                                                                    // Each nested loop below reassigns tn to the field
                                                                    // names of the link objects. Once a nested array has
                                                                    // been read, the l1 and l2 checks that follow
                                                                    // compare against the last inner name, such as "c0"
                                                                    // or "c1". That name never equals an "l" key, so
                                                                    // only one link block runs per field.
                                                                    if (tn.compareToIgnoreCase("l0") == 0) {

                                                                        // Requires c0 before l0, since the group id read so
                                                                        // far keys both the delete and the link inserts.
                                                                        db.delete("discount_group_client", "discount_group_id=?", new String[]{values.getAsString("discount_group_id")});
                                                                        while (token != JsonToken.END_ARRAY) {
                                                                            token = jp.nextToken();
                                                                            if (token == JsonToken.START_OBJECT) {
                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                    token = jp.nextToken();
                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                        tn = jp.getCurrentName();
                                                                                        token = jp.nextToken();
                                                                                        // Client link mapping: c0 → client_id (position 2),
                                                                                        // c1 → delivery_place_id (position 3). The group id
                                                                                        // goes to position 1 after the link's fields are
                                                                                        // read.
                                                                                        if (tn.compareToIgnoreCase("c0") == 0) insertDiscount_Group_Client.bindLong(2, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c1") == 0) insertDiscount_Group_Client.bindLong(3, jp.getValueAsLong(0));
                                                                                    }
                                                                                }
                                                                                // Bound after the inner loop because it comes from
                                                                                // the group row, not from the link. clearBindings
                                                                                // afterwards makes the next link start with all
                                                                                // parameters NULL.
                                                                                insertDiscount_Group_Client.bindLong(1, values.getAsLong("discount_group_id"));
                                                                                insertDiscount_Group_Client.execute();
                                                                                insertDiscount_Group_Client.clearBindings();
                                                                            }
                                                                        }
                                                                    }
                                                                    if (tn.compareToIgnoreCase("l1") == 0) {

                                                                        db.delete("discount_group_product", "discount_group_id=?", new String[]{values.getAsString("discount_group_id")});
                                                                        while (token != JsonToken.END_ARRAY) {
                                                                            token = jp.nextToken();
                                                                            if (token == JsonToken.START_OBJECT) {
                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                    token = jp.nextToken();
                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                        tn = jp.getCurrentName();
                                                                                        token = jp.nextToken();

                                                                                        // Positions follow the INSERT column list, not the
                                                                                        // key numbers. c1 → product_group_id (2), c0 →
                                                                                        // product_id (3), c2 → percentage (4), c3 →
                                                                                        // payment_delay (5), c4 → delivery_delay (6), c5 →
                                                                                        // product_brand_id (7).
                                                                                        if (tn.compareToIgnoreCase("c1") == 0) insertDiscount_Group_Product.bindLong(2, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c0") == 0) insertDiscount_Group_Product.bindLong(3, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c2") == 0) insertDiscount_Group_Product.bindDouble(4, jp.getValueAsDouble(0));
                                                                                        if (tn.compareToIgnoreCase("c3") == 0) insertDiscount_Group_Product.bindLong(5, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c4") == 0) insertDiscount_Group_Product.bindLong(6, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c5") == 0) insertDiscount_Group_Product.bindLong(7, jp.getValueAsLong(0));
                                                                                    }
                                                                                }
                                                                                insertDiscount_Group_Product.bindLong(1, values.getAsLong("discount_group_id"));
                                                                                insertDiscount_Group_Product.execute();
                                                                                insertDiscount_Group_Product.clearBindings();
                                                                            }
                                                                        }
                                                                    }
                                                                    if (tn.compareToIgnoreCase("l2") == 0) {

                                                                        db.delete("discount_group_user", "discount_group_id=?", new String[]{values.getAsString("discount_group_id")});
                                                                        while (token != JsonToken.END_ARRAY) {
                                                                            token = jp.nextToken();
                                                                            if (token == JsonToken.START_OBJECT) {
                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                    token = jp.nextToken();
                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                        tn = jp.getCurrentName();
                                                                                        token = jp.nextToken();
                                                                                        if (tn.compareToIgnoreCase("c0") == 0) insertDiscount_Group_User.bindLong(2, jp.getValueAsLong(0));
                                                                                    }
                                                                                }
                                                                                insertDiscount_Group_User.bindLong(1, values.getAsLong("discount_group_id"));
                                                                                insertDiscount_Group_User.execute();
                                                                                insertDiscount_Group_User.clearBindings();
                                                                            }
                                                                        }
                                                                        continue;
                                                                    }

                                                                }
                                                            }
                                                            // The group row is inserted only after its
                                                            // END_OBJECT, once all its fields and link arrays
                                                            // have been read. Link rows for a group are
                                                            // therefore written before the group row itself.
                                                            db.insert("discount_group", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                // Clears every payment_date row, whatever its
                                                // account. client_payment_date rows are replaced per
                                                // payment date as each l0 array arrives.
                                                if (name.equals("PaymentDates")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    SQLiteStatement sqLiteStatement = db.compileStatement("INSERT INTO client_payment_date (client_id, payment_date_id, product_category_id, product_id) VALUES (?, ?, ?, ?)");
                                                    db.delete("payment_date", null, null);
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("payment_date_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("account_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("name", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("description", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("delay", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("data", jp.getValueAsString(""));


                                                                    if (tn.compareToIgnoreCase("l0") == 0) {

                                                                        // Requires c0 before l0, because the id read so far
                                                                        // keys both the delete and position 2 of each link.
                                                                        db.delete("client_payment_date", "payment_date_id=?", new String[]{values.getAsString("payment_date_id")});
                                                                        while (token != JsonToken.END_ARRAY) {
                                                                            token = jp.nextToken();
                                                                            if (token == JsonToken.START_OBJECT) {
                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                    token = jp.nextToken();
                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                        tn = jp.getCurrentName();
                                                                                        token = jp.nextToken();
                                                                                        // Link mapping: c0 → client_id (1), c1 →
                                                                                        // product_category_id (3), c2 → product_id (4).
                                                                                        // Position 2 is filled from the parent row after the
                                                                                        // link's fields are read.
                                                                                        if (tn.compareToIgnoreCase("c0") == 0) sqLiteStatement.bindLong(1, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c1") == 0) sqLiteStatement.bindLong(3, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c2") == 0) sqLiteStatement.bindLong(4, jp.getValueAsLong(0));
                                                                                    }
                                                                                }
                                                                                sqLiteStatement.bindLong(2, values.getAsLong("payment_date_id"));
                                                                                sqLiteStatement.execute();
                                                                                sqLiteStatement.clearBindings();
                                                                            }
                                                                        }
                                                                        continue;
                                                                    }
                                                                }
                                                            }
                                                            db.insert("payment_date", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                // In this table l0 and l1 are plain date values,
                                                // while l2 and l3 are the client and product link
                                                // arrays. discount_group_action is cleared for all
                                                // accounts; links are replaced per action id.
                                                if (name.equals("DiscountGroupActions")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    SQLiteStatement insertActions_Client = db.compileStatement("INSERT INTO discount_group_action_client (discount_group_action_id, client_id, delivery_place_id) VALUES (?, ?, ?)");
                                                    SQLiteStatement insertActions = db.compileStatement("INSERT INTO discount_group_action_product (discount_group_action_id, product_group_id, product_id, percentage, payment_delay, delivery_delay, product_brand_id) VALUES (?, ?, ?, ?, ?, ?, ?)");
                                                    db.delete("discount_group_action", null, null);
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("discount_group_action_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("account_id", jp.getValueAsLong(0));

                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("name", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("description", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("percentage", jp.getValueAsDouble(0));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("delivery_delay", jp.getValueAsInt(0));

                                                                    if (tn.compareToIgnoreCase("c6") == 0) values.put("payment_delay", jp.getValueAsInt(0));
                                                                    // Scalar values read as longs, unlike the
                                                                    // array-valued l keys in the other tables.
                                                                    if (tn.compareToIgnoreCase("l0") == 0) values.put("start_date", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("l1") == 0) values.put("end_date", jp.getValueAsLong(0));

                                                                    if (tn.compareToIgnoreCase("l2") == 0) {

                                                                        // Requires c0 before l2 in the row, since the action
                                                                        // id read so far keys the delete and position 1 of
                                                                        // every link.
                                                                        db.delete("discount_group_action_client", "discount_group_action_id=?", new String[]{values.getAsString("discount_group_action_id")});
                                                                        while (token != JsonToken.END_ARRAY) {
                                                                            token = jp.nextToken();
                                                                            if (token == JsonToken.START_OBJECT) {
                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                    token = jp.nextToken();
                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                        tn = jp.getCurrentName();
                                                                                        token = jp.nextToken();
                                                                                        if (tn.compareToIgnoreCase("c0") == 0) insertActions_Client.bindLong(2, jp.getValueAsLong(0));
                                                                                    }
                                                                                }
                                                                                insertActions_Client.bindLong(1, values.getAsLong("discount_group_action_id"));
                                                                                // delivery_place_id is always 0 for action client
                                                                                // links; only client_id comes from the link's c0.
                                                                                insertActions_Client.bindLong(3, 0);
                                                                                insertActions_Client.execute();
                                                                                insertActions_Client.clearBindings();
                                                                            }
                                                                        }
                                                                    }
                                                                    if (tn.compareToIgnoreCase("l3") == 0) {

                                                                        db.delete("discount_group_action_product", "discount_group_action_id=?", new String[]{values.getAsString("discount_group_action_id")});
                                                                        while (token != JsonToken.END_ARRAY) {
                                                                            token = jp.nextToken();
                                                                            if (token == JsonToken.START_OBJECT) {
                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                    token = jp.nextToken();
                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                        tn = jp.getCurrentName();
                                                                                        token = jp.nextToken();
                                                                                        // Same swap as the group products: c0 → product_id
                                                                                        // (3), c1 → product_group_id (2). The remaining keys
                                                                                        // c2 to c5 map to positions 4 to 7 in order.
                                                                                        if (tn.compareToIgnoreCase("c0") == 0) insertActions.bindLong(3, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c1") == 0) insertActions.bindLong(2, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c2") == 0) insertActions.bindDouble(4, jp.getValueAsDouble(0));
                                                                                        if (tn.compareToIgnoreCase("c3") == 0) insertActions.bindLong(5, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c4") == 0) insertActions.bindLong(6, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c5") == 0) insertActions.bindLong(7, jp.getValueAsLong(0));
                                                                                    }
                                                                                }
                                                                                insertActions.bindLong(1, values.getAsLong("discount_group_action_id"));
                                                                                insertActions.execute();
                                                                                insertActions.clearBindings();
                                                                            }
                                                                        }
                                                                        continue;
                                                                    }
                                                                }
                                                            }

                                                            // Written after the row's END_OBJECT, so its link
                                                            // rows are already in place.
                                                            db.insert("discount_group_action", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                if (name.equals("DiscountClientProducts")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    db.delete("discount_client_product", null, null);
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    // Ids are read with getValueAsInt here, whereas most
                                                                    // other tables read ids with getValueAsLong.
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("account_id", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("client_id", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("product_id", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("discount_1", jp.getValueAsDouble(0));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("discount_2", jp.getValueAsDouble(0));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("discount_3", jp.getValueAsDouble(0));
                                                                    if (tn.compareToIgnoreCase("c6") == 0) values.put("discount_4", jp.getValueAsDouble(0));
                                                                    if (tn.compareToIgnoreCase("c7") == 0) values.put("discount_5", jp.getValueAsDouble(0));
                                                                }
                                                            }
                                                            db.insert("discount_client_product", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                if (name.equals("NotificationMessages")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    db.delete("notification_message", null, null);
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("account_id", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("message_id", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("message", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("type", jp.getValueAsInt(0));
                                                                }
                                                            }
                                                            db.insert("notification_message", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                // competition rows are cleared for the current
                                                // account only. competition_item rows are replaced
                                                // per competition id, and competition_items_value
                                                // rows per item id.
                                                if (name.equals("Competitions")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();

                                                    SQLiteStatement insertCompetition_Item = db.compileStatement("INSERT INTO competition_item (competition_id, active, code, description, doe, item_id, name, option_id, account_id, sync, data, barcode) VALUES (?, ?, ?, ? ,? ,? ,? ,?, ?, ?, ?, ?)");
                                                    SQLiteStatement insertCompetitionItems_Value = db.compileStatement("INSERT INTO competition_items_value (delivery_place_id, doe, item_id, note, value, col_1, col_2, col_3, col_4, col_5, col_6, user_id, account_id, sync, data) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                                                    db.delete("competition", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    // Declared outside the row loop, so an item id
                                                    // captured in one row's l0 array carries into later
                                                    // rows. The l1 delete reads it from here.
                                                    String _item_id = "";
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("account_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("address", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("active", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("city", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c6") == 0) values.put("competition_id", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c7") == 0) values.put("country_id", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c8") == 0) values.put("description", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c9") == 0) values.put("email_address", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c10") == 0) values.put("fax", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c11") == 0) values.put("latitude", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c12") == 0) values.put("longitude", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c13") == 0) values.put("mobile", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c14") == 0) values.put("name", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c15") == 0) values.put("telephone", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c16") == 0) values.put("wat_number", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c17") == 0) values.put("id_number", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c18") == 0) values.put("pdv_number", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c19") == 0) values.put("wat_type", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c20") == 0) values.put("owner", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c21") == 0) values.put("code", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c22") == 0) values.put("website", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c23") == 0) values.put("doe", jp.getValueAsLong(0));

                                                                    if (tn.compareToIgnoreCase("l0") == 0) {
                                                                        // Requires c6 (competition_id) before l0, since the
                                                                        // id read so far keys the delete and position 1 of
                                                                        // each item.
                                                                        db.delete("competition_item", "competition_id=?", new String[]{values.getAsString("competition_id")});
                                                                        String item_id = _item_id;
                                                                        while (token != JsonToken.END_ARRAY) {
                                                                            token = jp.nextToken();
                                                                            if (token == JsonToken.START_OBJECT) {
                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                    token = jp.nextToken();
                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                        tn = jp.getCurrentName();
                                                                                        token = jp.nextToken();
                                                                                        // Item mapping: c0 → active (2), c1 → code (3), c3 →
                                                                                        // description (4), c4 → doe (5), c6 → item_id (6),
                                                                                        // c7 → name (7), c8 → option_id (8), c9 → data (11),
                                                                                        // c10 → barcode (12).
                                                                                        if (tn.compareToIgnoreCase("c0") == 0) insertCompetition_Item.bindLong(2, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c1") == 0) insertCompetition_Item.bindString(3, jp.getValueAsString(""));
                                                                                        if (tn.compareToIgnoreCase("c3") == 0) insertCompetition_Item.bindString(4, jp.getValueAsString(""));
                                                                                        if (tn.compareToIgnoreCase("c4") == 0) insertCompetition_Item.bindLong(5, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c6") == 0) { insertCompetition_Item.bindLong(6, jp.getValueAsLong(0)); item_id = jp.getValueAsString(""); }
                                                                                        if (tn.compareToIgnoreCase("c7") == 0) insertCompetition_Item.bindString(7, jp.getValueAsString(""));
                                                                                        if (tn.compareToIgnoreCase("c8") == 0) insertCompetition_Item.bindLong(8, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c9") == 0) insertCompetition_Item.bindString(11, jp.getValueAsString(""));
                                                                                        if (tn.compareToIgnoreCase("c10") == 0) insertCompetition_Item.bindString(12, jp.getValueAsString(""));
                                                                                    }
                                                                                }
                                                                                // Positions filled from outside the item: 1 from the
                                                                                // parent competition, 9 from the current user's
                                                                                // account, and 10 (sync) fixed at 1.
                                                                                insertCompetition_Item.bindLong(1, values.getAsLong("competition_id"));
                                                                                insertCompetition_Item.bindLong(9, optimus.getUser_2().account_id);
                                                                                insertCompetition_Item.bindLong(10, 1);
                                                                                insertCompetition_Item.execute();
                                                                                insertCompetition_Item.clearBindings();
                                                                            }
                                                                        }

                                                                        _item_id = item_id;
                                                                    }
                                                                    if (tn.compareToIgnoreCase("l1") == 0) {

                                                                        // Deletes value rows by the item id saved after the
                                                                        // last l0 array, so in each row l0 must come before
                                                                        // l1.
                                                                        db.delete("competition_items_value", "item_id=?", new String[]{_item_id});
                                                                        while (token != JsonToken.END_ARRAY) {
                                                                            token = jp.nextToken();
                                                                            if (token == JsonToken.START_OBJECT) {
                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                    token = jp.nextToken();
                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                        tn = jp.getCurrentName();
                                                                                        token = jp.nextToken();
                                                                                        // Value mapping: c0 → delivery_place_id (1), c1 →
                                                                                        // doe (2), c2 → item_id (3), c3 → note (4), c4 →
                                                                                        // value (5), c5 to c7 → col_1 to col_3 (6 to 8), c8
                                                                                        // to c10 → col_4 to col_6 (9 to 11), c11 → user_id
                                                                                        // (12), c12 → data (15).
                                                                                        if (tn.compareToIgnoreCase("c0") == 0) insertCompetitionItems_Value.bindLong(1, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c1") == 0) insertCompetitionItems_Value.bindLong(2, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c2") == 0) insertCompetitionItems_Value.bindLong(3, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c3") == 0) insertCompetitionItems_Value.bindString(4, jp.getValueAsString(""));
                                                                                        if (tn.compareToIgnoreCase("c4") == 0) insertCompetitionItems_Value.bindDouble(5, jp.getValueAsDouble(0));
                                                                                        if (tn.compareToIgnoreCase("c5") == 0) insertCompetitionItems_Value.bindDouble(6, jp.getValueAsDouble(0));
                                                                                        if (tn.compareToIgnoreCase("c6") == 0) insertCompetitionItems_Value.bindDouble(7, jp.getValueAsDouble(0));
                                                                                        if (tn.compareToIgnoreCase("c7") == 0) insertCompetitionItems_Value.bindDouble(8, jp.getValueAsDouble(0));
                                                                                        if (tn.compareToIgnoreCase("c8") == 0) insertCompetitionItems_Value.bindString(9, jp.getValueAsString(""));
                                                                                        if (tn.compareToIgnoreCase("c9") == 0) insertCompetitionItems_Value.bindString(10, jp.getValueAsString(""));
                                                                                        if (tn.compareToIgnoreCase("c10") == 0) insertCompetitionItems_Value.bindString(11, jp.getValueAsString(""));
                                                                                        if (tn.compareToIgnoreCase("c11") == 0) insertCompetitionItems_Value.bindLong(12, jp.getValueAsLong(0));
                                                                                        if (tn.compareToIgnoreCase("c12") == 0) insertCompetitionItems_Value.bindString(15, jp.getValueAsString(""));
                                                                                    }
                                                                                }
                                                                                insertCompetitionItems_Value.bindLong(13, optimus.getUser_2().account_id);
                                                                                // sync is 1 on every value row written here.
                                                                                insertCompetitionItems_Value.bindLong(14, 1);
                                                                                insertCompetitionItems_Value.execute();
                                                                                insertCompetitionItems_Value.clearBindings();
                                                                            }
                                                                        }
                                                                        continue;
                                                                    }
                                                                }
                                                            }
                                                            // Every competition row written by this sync gets
                                                            // sync = 1.
                                                            values.put("sync", 1);
                                                            db.insert("competition", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                if (name.equals("OrderTypes")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    // Only the current account's order types are
                                                    // removed. Each row's own c0 supplies account_id for
                                                    // the new rows.
                                                    db.delete("order_type", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("account_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("order_type_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("name", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("description", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("code", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("color", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c6") == 0) values.put("data", jp.getValueAsString(""));
                                                                }
                                                            }

                                                            db.insert("order_type", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress)
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                if (name.equals("Placements")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    db.delete("placement", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("account_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("delivery_place_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("user_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("data", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("active", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("doe", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c6") == 0) values.put("placement_id", jp.getValueAsLong(0));
                                                                }
                                                            }
                                                            // Placement rows written here always carry sync = 1,
                                                            // as competition rows do.
                                                            values.put("sync", 1);
                                                            db.insert("placement", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                if (name.equals("PlacementTypes")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    db.delete("placement_type", null, null);
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("placement_type_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("name", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("description", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("code", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("color", jp.getValueAsString(""));
                                                                }
                                                            }
                                                            db.insert("placement_type", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                if (name.equals("DeliveryPlacePlacementCategories")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    db.delete("delivery_place_placement_category", null, null);
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("category_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("account_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("name", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("description", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("code", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("active", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c6") == 0) values.put("doe", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c7") == 0) values.put("data", jp.getValueAsString(""));
                                                                }
                                                            }
                                                            db.insert("delivery_place_placement_category", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }

                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                if (name.equals("DiscountUserProducts")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    // Limited to the current account. The rows inserted
                                                    // below take account_id from c2, not from the
                                                    // current user.
                                                    db.delete("discount_user_product", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    objProgress.put("message", "Sihronizacija rabata po artiklima");
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("discount_user_product_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("users", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("account_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("name", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("description", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("products", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c6") == 0) values.put("start_date", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c7") == 0) values.put("end_date", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c8") == 0) values.put("doe", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c9") == 0) values.put("active", jp.getValueAsInt(0));
                                                                }
                                                            }
                                                            db.insert("discount_user_product", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }

                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                // Rows are collected in memory while the response is
                                                // read; the delete and inserts run afterwards in one
                                                // short transaction. The transaction is therefore
                                                // not held open while this table streams in, at the
                                                // cost of memory that grows with the row count.
                                                if (name.equals("Discounts")) {
                                                    Integer cntTotal = 0;
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    final ArrayList<ContentValues> arrDiscounts = new ArrayList<ContentValues>();
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("discount_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("account_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("product_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("client_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("user_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("quantity_from", jp.getValueAsDouble(0));
                                                                    if (tn.compareToIgnoreCase("c6") == 0) values.put("quantity_to", jp.getValueAsDouble(0));
                                                                    if (tn.compareToIgnoreCase("c7") == 0) values.put("from_date", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c8") == 0) values.put("to_date", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c9") == 0) values.put("discount_from", jp.getValueAsDouble(0));
                                                                    if (tn.compareToIgnoreCase("c10") == 0) values.put("discount_to", jp.getValueAsDouble(0));
                                                                    if (tn.compareToIgnoreCase("c11") == 0) values.put("source", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c12") == 0) values.put("potential_from", jp.getValueAsDouble(0));
                                                                    if (tn.compareToIgnoreCase("c13") == 0) values.put("potential_to", jp.getValueAsDouble(0));
                                                                    if (tn.compareToIgnoreCase("c14") == 0) values.put("branches", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c15") == 0) values.put("payment_delay_from", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c16") == 0) values.put("payment_delay_to", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c17") == 0) values.put("delivery_delay_from", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c18") == 0) values.put("delivery_delay_to", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c19") == 0) values.put("payment_method_id", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c20") == 0) values.put("order_type_id", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c21") == 0) values.put("calculation_mode", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c22") == 0) values.put("priority", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c23") == 0) values.put("product_category_id", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c24") == 0) values.put("product_brand_id", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c25") == 0) values.put("client_category_id", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c26") == 0) values.put("client_group_id", jp.getValueAsInt(0));
                                                                    // The "{}" default applies when c27 is JSON null or
                                                                    // not a scalar, so data is never empty for such
                                                                    // rows.
                                                                    if (tn.compareToIgnoreCase("c27") == 0) values.put("data", jp.getValueAsString("{}"));
                                                                }
                                                            }

                                                            arrDiscounts.add(values);
                                                            // Progress here counts rows parsed, not rows
                                                            // written, and goes out every 1000. Example: 2500
                                                            // rows give broadcasts at 0, 1000 and 2000 during
                                                            // parsing, then 2500 after the write.
                                                            if (cntTotal % 1000 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    // The delete runs only after the whole array has
                                                    // been parsed. If parsing this table fails first,
                                                    // the existing discount rows stay untouched.
                                                    db.beginTransactionNonExclusive();
                                                    db.delete("discount", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    for (final ContentValues values : arrDiscounts) {
                                                        db.insert("discount", null, values);
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();

                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress)
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                if (name.equals("Packages")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    db.delete("package", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("package_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("account_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c2") == 0) values.put("product_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("quantity", jp.getValueAsDouble(0));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("code", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("barcode", jp.getValueAsString(""));
                                                                }
                                                            }
                                                            db.insert("package", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                if (name.equals("OrderTemplates")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    db.delete("order_template", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            // account_id is preset from the current user. Keys
                                                            // c0 and c2 are not read for this table.
                                                            values.put("account_id", optimus.getUser_2().account_id);
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    // The server's c1 goes into the local id column.
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("data", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("active", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("doe", jp.getValueAsLong(0));
                                                                }
                                                            }
                                                            db.insert("order_template", null, values);

                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                if (name.equals("ActivityPurpose")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    db.delete("activity_purpose", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("account_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("activity_purpose_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("name", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("active", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("code", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c6") == 0) values.put("description", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c7") == 0) values.put("doe", jp.getValueAsLong(0));
                                                                }
                                                            }
                                                            db.insert("activity_purpose", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);
                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                }
                                                if (name.equals("CompetitionActivity")) {
                                                    Integer cntTotal = 0;
                                                    db.beginTransactionNonExclusive();
                                                    db.delete("competition_activity", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    objProgress.put("message", optimus.getInstance().getString(R.string.sync_loading_additional_data));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = jp.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jp.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    tn = jp.getCurrentName();
                                                                    token = jp.nextToken();
                                                                    if (tn.compareToIgnoreCase("c0") == 0) values.put("account_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c1") == 0) values.put("competition_activity_id", jp.getValueAsLong(0));
                                                                    if (tn.compareToIgnoreCase("c3") == 0) values.put("name", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c4") == 0) values.put("active", jp.getValueAsInt(0));
                                                                    if (tn.compareToIgnoreCase("c5") == 0) values.put("description", jp.getValueAsString(""));
                                                                    if (tn.compareToIgnoreCase("c6") == 0) values.put("doe", jp.getValueAsLong(0));
                                                                }
                                                            }
                                                            db.insert("competition_activity", null, values);
                                                            if (cntTotal % 250 == 0) {
                                                                objProgress.put("current", cntTotal);
                                                                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
                                                            }
                                                            ++cntTotal;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    objProgress.put("current", cntTotal);

                                                    if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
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
                // Errors from the request or while parsing end here. The failure is logged, then
                // reported as status 400 carrying the exception text. Any transaction still open
                // is ended after the outer try.
                optimus.AddError(className + " " + DL_Sync.methodName, ex.getMessage(), ex);
                objProgress.put("status_code", 400);
                objProgress.put("message", ex.getMessage());
                if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
            }
        } catch (Exception ex) {
            // Also reached when reporting an error of the parsing stage fails
            optimus.AddError(className + " " + DL_Sync.methodName, ex.getMessage(), ex);
            objProgress.put("status_code", 400);
            objProgress.put("message", ex.getMessage());
            if (showProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", objProgress.deepCopy(), null);
        }
        // Reached after a normal finish, after the break out of parse, and after either catch
        // block. A table handler that throws between beginTransactionNonExclusive and
        // endTransaction leaves its transaction open. Ending it here without
        // setTransactionSuccessful rolls it back, so that table's delete is undone along with its
        // partial inserts, and the table keeps the rows it had before the sync. Tables committed
        // earlier in the same response stay committed. The early return on a non-200 status skips
        // this check, but no transaction has been opened at that point.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * Streaming sync of contacts and contact types. Each loader posts a request, reads the JSON
     * response token by token and upserts rows into the local database, broadcasting progress when
     * synprocess is true.
     */
    /**
     * Downloads all contacts and upserts them into "contact". The request always sends doe 0, so
     * every call asks for the full list.
     */
    public static void Load_Contacts(final Boolean FullSync,final Boolean synprocess) {
        // progress counter shared by every data block of the response
        Integer index = 0;
        // One mutable progress payload is reused for the whole call. Every broadcast sends a
        // deepCopy, so later puts do not change a payload already handed out.
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        try {
            data.put("status_code", 200);
            data.put("message", optimus.getInstance().getString(R.string.sync_loading_contacts));
            data.put("total", 0);
            data.put("current", 0);
            if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
            methodName = "Load_Contacts";
            JSONObject jsonParams = new JSONObject();
            Integer method_doe = 0;
            // doe is the lower bound the server filters on. Here it stays 0 for both full and
            // partial syncs.
            jsonParams.put("doe", method_doe);
            JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "contacts/GET_Contacts", jsonParams.toString());
            Integer code = 0;
            String message = "";
            String name = "";
            JsonToken token = parser.nextToken();
            // Loop the token
            if (token == JsonToken.START_OBJECT) {
                while (token != JsonToken.END_OBJECT) {
                    token = parser.nextToken();
                    if (token == JsonToken.FIELD_NAME) {
                        String currentname = parser.getCurrentName();
                        // Step from the field name onto its value. The getValueAs* calls below
                        // read the current token, so they would otherwise see the name.
                        parser.nextToken();
                        if (currentname.compareToIgnoreCase("status") == 0) {
                            // The status text is read past but not kept. Only status_code decides
                            // success.
                            parser.getValueAsString("");
                        }
                        if (currentname.compareToIgnoreCase("message") == 0) {
                            message = parser.getValueAsString("");
                        }
                        if (currentname.compareToIgnoreCase("status_code") == 0) {
                            code = parser.getValueAsInt(0);
                        }
                        if (currentname.compareToIgnoreCase("result") == 0) {
                            data.put("status_code",Integer.toString(code));
                            // This relies on "status_code" coming before "result" in the top-level
                            // object. If "result" came first, code would still be 0, and the
                            // method would report failure and return without reading any rows.
                            if (code != 200) {
                                data.put("message",message);
                                if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
                                return;
                            }
                            // "result" is an array of blocks, each with "count", "name" and
                            // "data". name is not reset between blocks, so a block whose "data"
                            // comes before its "name" is matched against the previous block's
                            // name.
                            while (token != JsonToken.END_ARRAY) {
                                token = parser.nextToken();
                                if (token == JsonToken.START_OBJECT) {
                                    while (token != JsonToken.END_OBJECT) {
                                        token = parser.nextToken();
                                        if (token == JsonToken.FIELD_NAME) {
                                            currentname = parser.getCurrentName();
                                            parser.nextToken();
                                            if (currentname.compareToIgnoreCase("count") == 0) {
                                                // count sets the total shown in progress. It must
                                                // precede "data" in the block to be known while rows
                                                // are counted.
                                                data.put("total", parser.getValueAsLong(0));
                                            }
                                            if (currentname.compareToIgnoreCase("name") == 0) {
                                                name = parser.getValueAsString("");
                                            }
                                            if (currentname.compareToIgnoreCase("data") == 0){
                                                // The block name is matched case-sensitively, unlike
                                                // the field names, which are compared ignoring case.
                                                if (name.equals("Contacts")) {
                                                    // One transaction covers every row of this block. If
                                                    // anything throws before setTransactionSuccessful,
                                                    // the endTransaction after the catch rolls back the
                                                    // whole block. A non-exclusive transaction lets
                                                    // other connections keep reading while it is open.
                                                    db.beginTransactionNonExclusive();
                                                    data.put("message",optimus.getInstance().getString(R.string.sync_loading_contacts));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = parser.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            // account_id and sync are set locally before the
                                                            // row's fields are read. No cN key maps to either
                                                            // column, so the server cannot override them.
                                                            ContentValues cv = new ContentValues();
                                                            cv.put("account_id", optimus.getUser_2().account_id);
                                                            cv.put("sync", 1);
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = parser.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    currentname = parser.getCurrentName();
                                                                    parser.nextToken();

                                                                    // Keys c0..c23 are positional column codes and are
                                                                    // matched ignoring case. A key missing from a row
                                                                    // leaves its column out of cv: an update keeps the
                                                                    // stored value and an insert gets the column
                                                                    // default. Unknown keys are ignored.
                                                                    if (currentname.compareToIgnoreCase("c0") == 0) {
                                                                        cv.put("contact_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c1") == 0) {
                                                                        cv.put("client_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c2") == 0) {
                                                                        cv.put("delivery_place_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c3") == 0) {
                                                                        cv.put("location_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c4") == 0) {
                                                                        cv.put("contact_type_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c5") == 0) {
                                                                        cv.put("contact_type", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c6") == 0) {
                                                                        cv.put("first_name", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c7") == 0) {
                                                                        cv.put("last_name", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c8") == 0) {
                                                                        cv.put("email", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c9") == 0) {
                                                                        cv.put("password", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c10") == 0) {
                                                                        cv.put("telephone", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c11") == 0) {
                                                                        cv.put("fax", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c12") == 0) {
                                                                        cv.put("mobile", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c13") == 0) {
                                                                        cv.put("website", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c14") == 0) {
                                                                        cv.put("address", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c15") == 0) {
                                                                        cv.put("region", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c16") == 0) {
                                                                        cv.put("postal_code", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c17") == 0) {
                                                                        cv.put("pobox", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c18") == 0) {
                                                                        cv.put("city", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c19") == 0) {
                                                                        cv.put("country_id", parser.getValueAsInt(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c20") == 0) {
                                                                        cv.put("doe", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c21") == 0) {
                                                                        cv.put("active", parser.getValueAsInt(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c22") == 0) {
                                                                        cv.put("data", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c23") == 0) {
                                                                        cv.put("uid", parser.getValueAsString(""));
                                                                    }
                                                                }
                                                            } // end while until END_OBJECT
                                                            // Upsert keyed on contact_id. The insert runs only
                                                            // when the update touched no row, so an existing
                                                            // contact keeps its rowid.
                                                            if (db.update("contact", cv, "contact_id = ?", new String[]{cv.getAsString("contact_id")})==0){
                                                                db.insert("contact",null,cv);
                                                            }
                                                            // Progress goes out before the increment, at index
                                                            // 0, 100, 200 and so on. For example, 250 rows send
                                                            // current 0, 100 and 200 here, then 250 after the
                                                            // block. index is not reset between blocks, so it
                                                            // keeps counting across them.
                                                            if (index%100== 0) {
                                                                data.put("current", index);
                                                                if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
                                                            }
                                                            index +=1;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    // The final count for the block is always sent, even
                                                    // when it is not a multiple of 100.
                                                    data.put("current", index);
                                                    if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
                                                }
                                            }
                                        }
                                    } // end while until END_OBJECT
                                }
                            } // end while until END_ARRAY
                        }
                    }
                } // end while until END_OBJECT
            }
        } catch (Exception ex) {
            // Any exception is reported as status_code 400 with the exception's message. Rows from
            // blocks already committed stay in the database.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            data.put("status_code", 400);
            data.put("message",ex.getMessage());
            if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
        }
        // Closes a transaction left open by an exception inside a data block. Because it was never
        // marked successful, this rolls the block back. The early return on a non-200 code never
        // has a transaction open.
        if (db.inTransaction()) {db.endTransaction();}
    }

    /**
     * Downloads contact types and upserts them into "contact_type". Unless FullSync is set, it
     * asks only for rows newer than the latest doe already stored for the current account.
     */
    public static void Load_ContactsType(final Boolean FullSync,final Boolean synprocess) {
        // progress counter shared by every data block of the response
        Integer index = 0;
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        try {
            data.put("status_code", 200);
            data.put("message", optimus.getInstance().getString(R.string.sync_loading_contact_types));
            data.put("total", 0);
            data.put("current", 0);
            if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
            methodName = "Load_ContactsType";
            JSONObject jsonParams = new JSONObject();
            Integer method_doe = 0;
            jsonParams.put("doe", method_doe);
            // Incremental mode. The query is limited to the current user's account_id, so rows
            // stored for other accounts do not raise the bound.
            if (!FullSync) {
                Cursor cursor = db_readonly.rawQuery("SELECT MAX(doe) FROM contact_type WHERE account_id=?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                // An aggregate query always returns one row, so moveToFirst succeeds even when the
                // account has no rows and MAX(doe) is NULL.
                if (cursor.moveToFirst()) {
                    // The bound is the stored maximum plus 1000. For example, a max doe of
                    // 1700000000000 sends 1700000001000.
                    jsonParams.put("doe", cursor.getLong(0) + 1000L);
                }
                cursor.close();
            }
            JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "contacts/GET_ContactsType", jsonParams.toString());
            Integer code = 0;
            String message = "";
            String name = "";
            JsonToken token = parser.nextToken();
            // Loop the token
            if (token == JsonToken.START_OBJECT) {
                while (token != JsonToken.END_OBJECT) {
                    token = parser.nextToken();
                    if (token == JsonToken.FIELD_NAME) {
                        String currentname = parser.getCurrentName();
                        parser.nextToken();
                        if (currentname.compareToIgnoreCase("status") == 0) {
                            parser.getValueAsString("");
                        }
                        if (currentname.compareToIgnoreCase("message") == 0) {
                            message = parser.getValueAsString("");
                        }
                        if (currentname.compareToIgnoreCase("status_code") == 0) {
                            code = parser.getValueAsInt(0);
                        }
                        if (currentname.compareToIgnoreCase("result") == 0) {
                            data.put("status_code",Integer.toString(code));
                            if (code != 200) {
                                data.put("message",message);
                                if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
                                return;
                            }
                            while (token != JsonToken.END_ARRAY) {
                                token = parser.nextToken();
                                if (token == JsonToken.START_OBJECT) {
                                    while (token != JsonToken.END_OBJECT) {
                                        token = parser.nextToken();
                                        if (token == JsonToken.FIELD_NAME) {
                                            currentname = parser.getCurrentName();
                                            parser.nextToken();
                                            if (currentname.compareToIgnoreCase("count") == 0) {
                                                data.put("total", parser.getValueAsLong(0));
                                            }
                                            if (currentname.compareToIgnoreCase("name") == 0) {
                                                name = parser.getValueAsString("");
                                            }
                                            if (currentname.compareToIgnoreCase("data") == 0){
                                                // Case-sensitive match as in Load_Contacts. A block
                                                // with any other name is not written.
                                                if (name.equals("ContactsType")) {
                                                    db.beginTransactionNonExclusive();
                                                    data.put("message",optimus.getInstance().getString(R.string.sync_loading_contacts));
                                                    while (token != JsonToken.END_ARRAY) {
                                                        token = parser.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            // Unlike contacts, account_id comes from the row
                                                            // itself (c1) and no sync flag is set. The MAX(doe)
                                                            // query above only sees rows whose c1 matched the
                                                            // current account.
                                                            ContentValues cv = new ContentValues();
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = parser.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    currentname = parser.getCurrentName();
                                                                    parser.nextToken();
                                                                    if (currentname.compareToIgnoreCase("c0") == 0) {
                                                                        cv.put("contact_type_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c1") == 0) {
                                                                        cv.put("account_id", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c2") == 0) {
                                                                        cv.put("name", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c3") == 0) {
                                                                        cv.put("description", parser.getValueAsString(""));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c4") == 0) {
                                                                        cv.put("active", parser.getValueAsLong(0));
                                                                    }
                                                                    if (currentname.compareToIgnoreCase("c5") == 0) {
                                                                        cv.put("doe", parser.getValueAsLong(0));
                                                                    }
                                                                }
                                                            } // end while until END_OBJECT
                                                            // Upsert keyed on contact_type_id. The insert runs
                                                            // only when no existing row was updated.
                                                            if (db.update("contact_type", cv, "contact_type_id = ?", new String[]{cv.getAsString("contact_type_id")})==0){
                                                                db.insert("contact_type",null,cv);
                                                            }
                                                            if (index%100== 0) {
                                                                data.put("current", index);
                                                                if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
                                                            }
                                                            index +=1;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    data.put("current", index);
                                                    if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
                                                }
                                            }
                                        }
                                    } // end while until END_OBJECT
                                }
                            } // end while until END_ARRAY
                        }
                    }

                } // end while until END_OBJECT
            }
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            data.put("status_code", 400);
            data.put("message",ex.getMessage());
            if (synprocess) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",data.deepCopy(),null);
        }
        // Rolls back a block whose transaction an exception left open. Blocks committed earlier
        // are kept.
        if (db.inTransaction()) {db.endTransaction();}
    }

    /**
     * Pulls stock data from the server into the local database through the one connection held in db.
     * Responses are read token by token, so field order in the JSON matters, as noted below.
     */
    /**
     * Streams products/GET_Stocks and updates units_in_stock and active on existing product rows
     * of the current account. When sendMessage is set, progress goes out as
     * SYNCHRONIZATION_PROGRESS_UPDATE with status_code, message, total and current.
     */
    public static void Load_Stocks(Boolean isStartSession, Boolean sendMessage) {
        JSONObject jSon = new JSONObject();
        // counter is never reset, so batch boundaries and progress carry on across every Stocks
        // array in the response.
        Integer counter = 0;
        ObjectNode jNode = JsonNodeFactory.instance.objectNode();
        try {
            jNode.put("status_code", 200);
            jNode.put("message", optimus.getInstance().getString(R.string.LoadingData));
            jNode.put("total", 0);
            jNode.put("current", 0);
            if (sendMessage) {
                // jNode keeps changing after each broadcast, so a copy is sent rather than the
                // live node.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jNode.deepCopy(), null);
            }

            // Set before the request so error logs name this method; the field is static and
            // shared by both methods.
            methodName = "Load_Stocks";

            jSon.put("doe", 0);
            try {
                JsonParser jP=new CustomHttpClient().postParser(optimus.URL + "products/GET_Stocks", jSon.toString());
                JsonToken jTCurrent = jP.nextToken(); // START_OBJECT

                // Expected shape: {status, message, status_code, result: [{count, name, data:
                // [{c0, c1, c2, ...}]}]}. Anything else at the top level is skipped.
                if (jTCurrent == JsonToken.START_OBJECT) {
                    String jFieldName="", message = "", name = "";
                    int status_code = 0;
                    long total_count = 0;
                    while (jTCurrent != JsonToken.END_OBJECT) {
                        jTCurrent = jP.nextToken(); // FIELD_NAME
                        if (jTCurrent == JsonToken.FIELD_NAME) {
                            jFieldName = jP.getCurrentName();
                            jP.nextToken(); // Field value
                            if (jFieldName.compareToIgnoreCase("status") == 0) {
                                jP.getValueAsString("");
                            }
                            if (jFieldName.compareToIgnoreCase("message") == 0) {
                                message = jP.getValueAsString("");
                            }
                            if (jFieldName.compareToIgnoreCase("status_code") == 0) {
                                status_code = jP.getValueAsInt(0);
                            }
                            if (jFieldName.compareToIgnoreCase("result") == 0) {
                                // Over write status from webserver. Important on successful responses.
                                jNode.put("status_code", Integer.toString(status_code));
                                // status_code must come before result in the response, otherwise
                                // it is still 0 and the failure branch runs. From here status_code
                                // is sent as text, while the starting value and the 400 paths send
                                // a number.
                                if (status_code == 200) {
                                    while (jTCurrent != JsonToken.END_ARRAY) {
                                        jTCurrent = jP.nextToken(); // START_OBJECT
                                        if (jTCurrent == JsonToken.START_OBJECT) {
                                            while (jTCurrent != JsonToken.END_OBJECT) {
                                                jTCurrent = jP.nextToken(); // FIELD_NAME
                                                if (jTCurrent == JsonToken.FIELD_NAME) {
                                                    jFieldName = jP.getCurrentName();
                                                    jP.nextToken(); // Value
                                                    if (jFieldName.compareToIgnoreCase("count") == 0) {
                                                        total_count = jP.getValueAsLong(0);
                                                        // total only reaches the progress message once count
                                                        // has been read. If count follows data, broadcasts
                                                        // during loading show total 0.
                                                        jNode.put("total", total_count);
                                                    }
                                                    if (jFieldName.compareToIgnoreCase("name") == 0) {
                                                        name = jP.getValueAsString("");
                                                    }
                                                    // name is only checked when data is reached, so each
                                                    // result object must list name before data. A result
                                                    // object without name keeps the name of the one
                                                    // before it.
                                                    if ((jFieldName.compareToIgnoreCase("data") == 0) &&
                                                            (name.equals("Stocks"))) {
                                                        db.beginTransactionNonExclusive();
                                                        String sql = "UPDATE product" +
                                                                "  SET units_in_stock = ? , active = ? " +
                                                                " WHERE product_id = ? AND account_id = " + optimus.getUser_2().account_id;
                                                        SQLiteStatement stmt = db.compileStatement_2(sql);
                                                        jNode.put("message", optimus.getInstance().getString(R.string.LoadingData));
                                                        while (jTCurrent != JsonToken.END_ARRAY) {
                                                            jTCurrent = jP.nextToken(); // START_OBJECT
                                                            if (jTCurrent == JsonToken.START_OBJECT) {
                                                                while (jTCurrent != JsonToken.END_OBJECT) {
                                                                    jTCurrent = jP.nextToken(); // FIELD_NAME
                                                                    if (jTCurrent == JsonToken.FIELD_NAME) {
                                                                        String columnName = jP.getCurrentName();
                                                                        jP.nextToken(); // Value
                                                                        // c0 is the product id (parameter 3), c1 the stock
                                                                        // bound as a double (parameter 1), c2 active
                                                                        // (parameter 2). getValueAs* returns 0 for JSON null
                                                                        // or text that does not parse as a number.
                                                                        if (columnName.compareToIgnoreCase("c0") == 0) {
                                                                            stmt.bindLong(3, jP.getValueAsLong(0));
                                                                        }
                                                                        if (columnName.compareToIgnoreCase("c1") == 0) {
                                                                            stmt.bindDouble(1, jP.getValueAsDouble(0));
                                                                        }
                                                                        if (columnName.compareToIgnoreCase("c2") == 0) {
                                                                            stmt.bindLong(2, jP.getValueAsLong(0));
                                                                        }
                                                                    }
                                                                }
                                                                stmt.execute();
                                                                // After clearing, a row without c0, c1 or c2 binds
                                                                // NULL for that parameter instead of the previous
                                                                // row's value. Without c0 the WHERE matches nothing.
                                                                stmt.clearBindings();
                                                                // Commit in batches of 1000 rows.
                                                                if ((counter != 0) && (counter % 1000 == 0)) {
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();
                                                                    // The gap between ending and reopening the
                                                                    // transaction is where other connections can take
                                                                    // the database lock. An interrupt here lands in the
                                                                    // catch with no transaction open.
                                                                    Thread.sleep(100);
                                                                    db.beginTransactionNonExclusive();
                                                                }
                                                                // Progress goes out at counter 0, 1000, 2000 and so
                                                                // on, before the increment, so current is one below
                                                                // the rows written at that moment. The broadcast
                                                                // after the loop sends the full count.
                                                                if (counter % 1000 == 0) {
                                                                    jNode.put("current", counter);
                                                                    if (sendMessage) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jNode.deepCopy(), null);
                                                                    }
                                                                }
                                                                counter++;
                                                            }
                                                        }
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        jNode.put("current", counter);
                                                        if (sendMessage) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jNode.deepCopy(), null);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // No transaction has been opened on this path, so returning
                                    // early skips nothing the end of the method would need to
                                    // undo.
                                    jNode.put("message", message);
                                    if (sendMessage) {
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jNode.deepCopy(), null);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex_p) {
                // Network, parsing and database errors end up here. The method reports status 400
                // with the exception text and leaves any open transaction to the check at the end.
                optimus.AddError(className + " " + methodName, ex_p.getMessage(), ex_p);
                jNode.put("status_code", 400);
                jNode.put("message", ex_p.getMessage());
                if (sendMessage) {
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jNode.deepCopy(), null);
                }
            }
        } catch (Exception ex) {
            // Catches failures before the request, such as building the first progress message.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            jNode.put("status_code", 400);
            jNode.put("message", ex.getMessage());
            if (sendMessage) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jNode.deepCopy(), null);
            }
        }
        // Ending a still-open transaction without setTransactionSuccessful rolls back only the
        // current batch. Earlier 1000-row batches are already committed, so a failed run leaves a
        // partial update.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * Streams products/GET_Warehouse_Stocks with an empty JSON body and replaces the whole
     * warehouse_product table. Progress is broadcast as in Load_Stocks.
     */
    public static void Load_Warehouse_Stock(Boolean isStartSession, Boolean sendMessage) {
        JSONObject jSon = new JSONObject();
        ObjectNode jNode = JsonNodeFactory.instance.objectNode();
        try {
            jNode.put("status_code", 200);
            jNode.put("message", optimus.getInstance().getString(R.string.LoadingData));
            jNode.put("total", 0);
            jNode.put("current", 0);
            if (sendMessage) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jNode.deepCopy(), null);
            }

            methodName = "Load_Warehouse_Stock";

            try {
                JsonParser jP=new CustomHttpClient().postParser(optimus.URL + "products/GET_Warehouse_Stocks", jSon.toString());
                JsonToken jTCurrent = jP.nextToken(); // START_OBJECT
                if (jTCurrent == JsonToken.START_OBJECT) {
                    String jFieldName="", message = "", name = "";
                    int status_code = 0;
                    long total_count = 0;
                    while (jTCurrent != JsonToken.END_OBJECT) {
                        jTCurrent = jP.nextToken(); // FIELD_NAME
                        if (jTCurrent == JsonToken.FIELD_NAME) {
                            jFieldName = jP.getCurrentName();
                            jP.nextToken(); // Field value
                            if (jFieldName.compareToIgnoreCase("status") == 0) {
                                jP.getValueAsString("");
                            }
                            if (jFieldName.compareToIgnoreCase("message") == 0) {
                                message = jP.getValueAsString("");
                            }
                            if (jFieldName.compareToIgnoreCase("status_code") == 0) {
                                status_code = jP.getValueAsInt(0);
                            }
                            if (jFieldName.compareToIgnoreCase("result") == 0) {
                                // Over write status from webserver. Important on successful responses.
                                jNode.put("status_code", Integer.toString(status_code));
                                if (status_code == 200) {
                                    while (jTCurrent != JsonToken.END_ARRAY) {
                                        jTCurrent = jP.nextToken(); // START_OBJECT
                                        if (jTCurrent == JsonToken.START_OBJECT) {
                                            while (jTCurrent != JsonToken.END_OBJECT) {
                                                jTCurrent = jP.nextToken(); // FIELD_NAME
                                                if (jTCurrent == JsonToken.FIELD_NAME) {
                                                    jFieldName = jP.getCurrentName();
                                                    jP.nextToken(); // Value
                                                    if (jFieldName.compareToIgnoreCase("count") == 0) {
                                                        total_count = jP.getValueAsLong(0);
                                                        jNode.put("total", total_count);
                                                    }
                                                    if (jFieldName.compareToIgnoreCase("name") == 0) {
                                                        name = jP.getValueAsString("");
                                                    }
                                                    if ((jFieldName.compareToIgnoreCase("data") == 0) &&
                                                            (name.equals("Stocks"))) {
                                                        db.beginTransactionNonExclusive();
                                                        // Every Stocks array empties the table before
                                                        // inserting, so only the last such array survives.
                                                        // There are no batch commits here, which keeps the
                                                        // replace all-or-nothing.
                                                        db.delete("warehouse_product", null, null);
                                                        jNode.put("message", optimus.getInstance().getString(R.string.LoadingData));
                                                        Integer counter = 0;
                                                        while (jTCurrent != JsonToken.END_ARRAY) {
                                                            jTCurrent = jP.nextToken(); // START_OBJECT
                                                            if (jTCurrent == JsonToken.START_OBJECT) {
                                                                ContentValues values = new ContentValues();
                                                                while (jTCurrent != JsonToken.END_OBJECT) {
                                                                    jTCurrent = jP.nextToken(); // FIELD_NAME
                                                                    if (jTCurrent == JsonToken.FIELD_NAME) {
                                                                        String columnName = jP.getCurrentName();
                                                                        jP.nextToken(); // Value
                                                                        // c3 is not read. A column absent from values is
                                                                        // left out of the insert, so its table default
                                                                        // applies.
                                                                        if (columnName.compareToIgnoreCase("c0") == 0) {
                                                                            values.put("warehouse_id", jP.getValueAsLong(0));
                                                                        }
                                                                        if (columnName.compareToIgnoreCase("c1") == 0) {
                                                                            values.put("product_id", jP.getValueAsLong(0));
                                                                        }
                                                                        if (columnName.compareToIgnoreCase("c2") == 0) {
                                                                            values.put("units_in_stock", jP.getValueAsLong(0));
                                                                        }
                                                                        if (columnName.compareToIgnoreCase("c4") == 0) {
                                                                            // A JSON null in c4 is stored as "{}".
                                                                            values.put("data", jP.getValueAsString("{}"));
                                                                        }
                                                                    }
                                                                }
                                                                db.insert("warehouse_product", null, values);

                                                                // Progress every 100 rows, at 0, 100, 200; current
                                                                // is one below the rows inserted so far.
                                                                if (counter % 100 == 0) {
                                                                    jNode.put("current", counter);
                                                                    if (sendMessage) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jNode.deepCopy(), null);
                                                                    }
                                                                }
                                                                counter++;
                                                            }
                                                        }
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        jNode.put("current", counter);
                                                        if (sendMessage) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jNode.deepCopy(), null);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    jNode.put("message", message);
                                    if (sendMessage) {
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jNode.deepCopy(), null);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex_p) {
                optimus.AddError(className + " " + methodName, ex_p.getMessage(), ex_p);
                jNode.put("status_code", 400);
                jNode.put("message", ex_p.getMessage());
                if (sendMessage) {
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jNode.deepCopy(), null);
                }
            }
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            jNode.put("status_code", 400);
            jNode.put("message", ex.getMessage());
            if (sendMessage) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jNode.deepCopy(), null);
            }
        }
        // The delete and every insert share one transaction, so any failure rolls all of it back
        // and the previous warehouse_product rows stay in place.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * Pulls server data into the local SQLite tables. Each row is written as it streams in from the
     * JSON parser, so the whole response is never held in memory.
     */
    // Fetches activities and activity groups from the server and stores them in the local database,
    // reporting progress through broadcasts when requested.
    public static void Load_Activities(Boolean full_sync,Boolean with_progress){
        long currentTimeMillis =  0;
        Integer index  = 0;
        ObjectNode jn = JsonNodeFactory.instance.objectNode();

        try {
            // The first broadcast reports 0 of 0 before any network call, so listeners can show
            // that the sync has started.
            jn.put("status_code", 200);
            jn.put("message", optimus.getInstance().getString(R.string.label_activities));
            jn.put("total", 0);
            jn.put("current", 0);
            jn.put("status", 200);
            if(with_progress){
                // A deep copy is sent because jn keeps changing after the broadcast. Receivers get
                // a snapshot of the state at this moment.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
            }

            // methodName is a static shared by the class and is only set here. An error raised
            // before this line is logged with whatever value it held before.
            methodName = "Load_Activities";

            JSONObject postData = new JSONObject();
            // A full sync asks from doe 0, meaning every row.
            postData.put("doe", 0);
            if (!full_sync) {
                // Only rows received by the current user decide where the incremental sync starts.
                Cursor serv = db_readonly.rawQuery("SELECT MAX(doe) FROM activity WHERE reciever_id=?", new String[]{Long.toString(optimus.getUser_2().id)});
                if (serv.moveToFirst()) {
                    currentTimeMillis = serv.getLong(0);
                    // For an incremental sync the server is asked for rows newer than the latest
                    // stored doe plus 1000, so the newest stored row is not sent again. For
                    // example, MAX(doe) = 5000 gives a request of 6000. MAX over no rows still
                    // returns one row holding NULL, and getLong reads that as 0, so an empty table
                    // sends 1000.
                    postData.put("doe", currentTimeMillis + 1000L);
                }
                serv.close();
            }

            CustomHttpClient httpClient = new CustomHttpClient();
            JsonParser jp = httpClient.postParser(optimus.URL + "activities/GET_Activities", postData.toString());

            JsonToken current = jp.nextToken();
            if (current == JsonToken.START_OBJECT) {

                int res = 0;
                String message = "";
                String section_name = "";
                // This loop ends on the END_OBJECT of the top-level response. Nested objects are
                // consumed by the inner loops before control returns here.
                while (current != JsonToken.END_OBJECT) {

                    current = jp.nextToken();
                    if (current == JsonToken.FIELD_NAME) {

                        // Field names are compared without regard to case throughout, so "Status"
                        // and "status" are handled the same way.
                        String fieldName = jp.getCurrentName();
                        jp.nextToken();
                        if (fieldName.compareToIgnoreCase("status") == 0) {
                            jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("message") == 0) {
                            message = jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("status_code") == 0) {
                            res = jp.getValueAsInt();
                        }
                        // The response must send "status_code" (and "message") before "result".
                        // res starts at 0, so if status_code arrives later or is missing, the
                        // result is treated as a failure and the method returns without writing
                        // anything.
                        if (fieldName.compareToIgnoreCase("result") == 0) {
                            jn.put("status_code", Integer.toString(res));
                            if(res!=200){
                                jn.put("message", message);
                                if(with_progress){
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
                                }
                                // No transaction is open at this point, so returning early leaves
                                // nothing for the cleanup after the try block to do.
                                return;
                            }
                            // "result" is an array of section objects. Each section holds "count",
                            // "name" and "data", and "name" must come before "data" because the
                            // section type is chosen when "data" is reached. section_name keeps
                            // its value from one section to the next.
                            while (current != JsonToken.END_ARRAY) {
                                current = jp.nextToken();
                                if (current == JsonToken.START_OBJECT) {
                                    while (current != JsonToken.END_OBJECT) {
                                        current = jp.nextToken();
                                        if (current == JsonToken.FIELD_NAME) {
                                            fieldName = jp.getCurrentName();
                                            jp.nextToken();
                                            // "count" is the total the server expects to send. It
                                            // fills "total" in progress broadcasts, and "current"
                                            // is measured against it.
                                            if (fieldName.compareToIgnoreCase("count") == 0) {
                                                //dobije informaciju o broju izabranih aktivnosti za ovog korisnika
                                                jn.put("total", jp.getValueAsLong());
                                            }
                                            if (fieldName.compareToIgnoreCase("name") == 0) {
                                                //dobije informaciju koja sekcija dolazi, grupe aktivnosti ili sve aktivnosti
                                                section_name = jp.getValueAsString("");
                                            }
                                            if (fieldName.compareToIgnoreCase("data") == 0) {
                                                if (section_name.equals("Activities")) {
                                                    // Rows in one section are written in a single
                                                    // transaction, so one commit covers the whole
                                                    // section instead of one commit per row.
                                                    db.beginTransactionNonExclusive();
                                                    // The message is reset to the activities text
                                                    // because a previous section may have set a
                                                    // different one.
                                                    jn.put("message", optimus.getInstance().getString(R.string.label_activities));
                                                    // The same current token is shared by all the nested
                                                    // loops. This loop stops on the END_ARRAY of "data",
                                                    // and the outer loops then keep reading until their
                                                    // own closing tokens.
                                                    while ((current != JsonToken.END_ARRAY)) {
                                                        current = jp.nextToken();
                                                        if (current == JsonToken.START_OBJECT) {
                                                            ContentValues cv = new ContentValues();
                                                            // account_id and sync are set before the server
                                                            // fields are read. No cN field maps to these
                                                            // columns, so every stored row always gets the
                                                            // current user's account_id and sync 1.
                                                            cv.put("account_id", optimus.getUser_2().account_id);
                                                            cv.put("sync", 1);
                                                            while (current != JsonToken.END_OBJECT) {
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME) {
                                                                    fieldName = jp.getCurrentName();
                                                                    jp.nextToken();
                                                                    // Server fields arrive as c1…c25 and are mapped here
                                                                    // to local column names. Unknown fields are skipped,
                                                                    // and their value token is consumed by the nextToken
                                                                    // call above.
                                                                    if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                        cv.put("active", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                        cv.put("doe", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                        cv.put("activity_id", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                        cv.put("group_id", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                        cv.put("billable", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c8") == 0) {
                                                                        cv.put("description", jp.getValueAsString(""));
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c9") == 0) {
                                                                        cv.put("duration", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c10") == 0) {
                                                                        cv.put("mandatory_option", jp.getValueAsString(""));
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c11") == 0) {
                                                                        cv.put("name", jp.getValueAsString(""));
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c12") == 0) {
                                                                        cv.put("parent_id", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c13") == 0) {
                                                                        cv.put("priority", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c14") == 0) {
                                                                        cv.put("prolific", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c15") == 0) {
                                                                        cv.put("public", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c16") == 0) {
                                                                        cv.put("reciever_id", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c17") == 0) {
                                                                        cv.put("reciever_group", jp.getValueAsString(""));
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c18") == 0) {
                                                                        cv.put("additional_text_required", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c19") == 0) {
                                                                        cv.put("snooze", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c20") == 0) {
                                                                        cv.put("reminder", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c21") == 0) {
                                                                        cv.put("assigment", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c22") == 0) {
                                                                        cv.put("unassigment", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c23") == 0) {
                                                                        cv.put("resource_id", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c24") == 0) {
                                                                        cv.put("single_mode", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c25") == 0) {
                                                                        cv.put("reference", jp.getValueAsString(""));
                                                                    }
                                                                }
                                                            }
                                                            // This is an upsert keyed on activity_id (field c3).
                                                            // If no row was updated, a new one is inserted. When
                                                            // the same activity_id appears twice in a response,
                                                            // the later object overwrites the earlier one.
                                                            if (db.update("activity", cv, "activity_id = ?",
                                                                    new String[]{cv.getAsString("activity_id")}) == 0) {
                                                                db.insert("activity", null, cv);
                                                            }
                                                            // Progress is broadcast every 100 rows, at index 0,
                                                            // 100, 200 and so on. The first row therefore
                                                            // reports current = 0.
                                                            if(index% 100==0) {
                                                                jn.put("current", index);
                                                                if(with_progress){
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
                                                                }
                                                            }//end if (index% 100==0)
                                                            index++;
                                                        } //end object in array
                                                    } //end while
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    // The final count is sent after the loop because the
                                                    // 100-step updates miss the tail. With 250 rows the
                                                    // broadcasts report 0, 100, 200 and then 250.
                                                    jn.put("current", index);
                                                    if(with_progress){
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
                                                    }
                                                } // end if Activities
                                                if (section_name.equals("ActivityGroups")) {
                                                    // in this activity group object
                                                    db.beginTransactionNonExclusive();
                                                    // From here on, progress broadcasts carry the
                                                    // activity-group label instead of the activities
                                                    // text.
                                                    jn.put("message", "Grupe aktivnosti");
                                                    // Group rows are counted from zero, separately from
                                                    // the activity count.
                                                    index = 0;
                                                    while ((current != JsonToken.END_ARRAY)) {
                                                        current = jp.nextToken();
                                                        if (current == JsonToken.START_OBJECT) {
                                                            ContentValues cv = new ContentValues();
                                                            cv.put("account_id", optimus.getUser_2().account_id);
                                                            cv.put("sync", 1);
                                                            while (current != JsonToken.END_OBJECT) {
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME) {
                                                                    fieldName = jp.getCurrentName();
                                                                    jp.nextToken();
                                                                    // Groups use their own mapping, so the same cN name
                                                                    // may land in a different column than in the
                                                                    // activities section. For example, c4 is group_id
                                                                    // for activities but activity_group_id here.
                                                                    if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                        cv.put("active", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                        cv.put("doe", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                        cv.put("activity_group_id", jp.getValueAsLong());
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                        cv.put("description", jp.getValueAsString(""));
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                        cv.put("Name", jp.getValueAsString(""));
                                                                    }
                                                                    if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                        cv.put("code", jp.getValueAsString(""));
                                                                    }
                                                                }
                                                            } //end while
                                                            // This is an upsert keyed on activity_group_id
                                                            // (field c4), with the same overwrite rule as for
                                                            // activities.
                                                            if (db.update("activity_group", cv, "activity_group_id = ?",
                                                                    new String[]{cv.getAsString("activity_group_id")}) == 0) {
                                                                db.insert("activity_group", null, cv);
                                                            }
                                                            // This uses the same 100-row progress cadence as the
                                                            // activities section.
                                                            if(index% 100==0) {
                                                                jn.put("current", index);
                                                                if(with_progress){
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
                                                                }
                                                            }//end if (index% 100==0)
                                                            index++;
                                                        } //end object in array
                                                    } //end while

                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();

                                                    // This final broadcast carries the full number of
                                                    // group rows written.
                                                    jn.put("current", index);
                                                    if(with_progress){
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
                                                    }
                                                }// end if ActivityGroups
                                            }// end if data

                                        } //end if field names
                                    } //end while for array object
                                } //end if zaglavlja array
                            } //end while array
                        } //end result

                    } //end field names

                }

            } // end start objecta
        } catch (Exception e) {
            // Any parse, network or database error ends the sync. It is logged and reported as
            // status_code 400 with the exception message.
            optimus.AddError(className + " " + methodName, e.getMessage(),e);
            jn.put("status_code", 400);
            jn.put("message",  e.getMessage());
            if(with_progress){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",jn.deepCopy(),null);
            }
        }
        // An exception skips the setTransactionSuccessful calls, so ending a still-open
        // transaction here rolls back the section being written when the error struck. Sections
        // committed earlier stay committed. On the normal path each section already ended its own
        // transaction, so this check is false.
        if(db.inTransaction()){
            db.endTransaction();
        }
    } //end load activities

    /**
     * Static loaders that download projects and resources from the server as a streamed JSON response
     * and write them into the local SQLite tables, reporting progress through
     * SYNCHRONIZATION_PROGRESS_UPDATE broadcasts.
     */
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
            status_message.put("message", optimus.getInstance().getString(R.string.sync_loading_projects));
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

                                                        status_message.put("message", optimus.getInstance().getString(R.string.sync_loading_projects));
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
                                                        // This statement deletes team rows whose project
                                                        // belongs to the current account.
                                                        db.execSQL("DELETE FROM project_team WHERE project_team.project_id IN (SELECT project.project_id FROM project WHERE project.account_id = ?)", new String[]{Long.toString(optimus.getUser_2().account_id)});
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
            status_message.put("message", optimus.getInstance().getString(R.string.sync_loading_resources));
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

                                                        status_message.put("message", optimus.getInstance().getString(R.string.sync_loading_resources));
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

    /**
     * Pulls the user's activity log from the server into the local user_activity_log table. Pages are
     * requested one by one and each response is stream-parsed, so a whole page is never held in memory
     * as a tree.
     */
    /**
     * full = true asks for everything from modification_date 0. Otherwise only rows changed after
     * the newest local one are requested. When send_message is set, progress, failures and errors
     * are broadcast as SYNCHRONIZATION_PROGRESS_UPDATE; errors go out with status_code 400.
     */
    public static void Load_Activity_Log(Boolean full, Boolean send_message)
    {
        Integer i = 0;
        ObjectNode ad_message;
        ad_message = JsonNodeFactory.instance.objectNode();
        try
        {
            ad_message.put("status_code", 200);
            ad_message.put("message", optimus.getInstance().getString(R.string.sync_loading_activity_log));
            ad_message.put("total", 0);
            ad_message.put("current", 0);
            if (send_message)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", ad_message.deepCopy(), null);
            methodName = "Load_Activity_Log";
            JSONObject Get = new JSONObject();
            Get.put("modification_date", 0);
            if (!full)
            {
                // There is already some data, so get only changes
                Cursor cursor = db_readonly.rawQuery("SELECT MAX(modification_date) FROM user_activity_log", null);
                if (cursor.moveToFirst())
                {
                    long modification_date = cursor.getLong(0);
                    // Add 1 second to prevent loading records again!
                    Get.put("modification_date", modification_date + 1000);
                }
                cursor.close();
            }
            try
            {
                JsonParser jp;
                JsonToken current;

                String status = "";
                String message = "";
                int status_code = 0;
                String result = "";
                Integer Total;
                Integer ii = 10000; // records per page
                Integer j = 0;
                JSONObject obj;

                // Number of records to load
                obj = new JSONObject(new CustomHttpClient().post(optimus.URL + "ActivityLog/GET_Activity_Log_Count", Get.toString()));
                Total = obj.getInt("obj");

                // Ceiling division. A Total of 25000 gives 3 pages, and a Total of 0 gives 0
                // pages, so no data request is made.
                int page = (Total + ii - 1) / ii;
                ad_message.put("total", Total);

                for (j = 0; j < page; j++)
                {
                    // Offsets step by the page size: page index 2 asks for offset 20000, limit
                    // 10000.
                    Get.put("offset", j * ii);
                    Get.put("limit", ii);
                    jp = new CustomHttpClient().postParser(optimus.URL + "ActivityLog/GET_Activity_Log", Get.toString());
                    // Reset for each page so values from the previous response do not carry over.
                    status = ""; message = ""; status_code = 0; result = "";
                    current = jp.nextToken();
                    if (current == JsonToken.START_OBJECT)
                    {
                        while (current != JsonToken.END_OBJECT)
                        {
                            current = jp.nextToken();
                            if (current == JsonToken.FIELD_NAME)
                            {
                                String currentName = jp.getCurrentName();
                                current = jp.nextToken();
                                if (currentName.compareToIgnoreCase("status") == 0)
                                    status = jp.getValueAsString("");
                                if (currentName.compareToIgnoreCase("message") == 0)
                                    message = jp.getValueAsString("");
                                if (currentName.compareToIgnoreCase("status_code") == 0)
                                    status_code = jp.getValueAsInt(0);
                                if (currentName.compareToIgnoreCase("result") == 0)
                                {
                                    // Only fields that come before "result" are seen here. If
                                    // status_code comes later or is missing, it is still 0, and
                                    // the page is reported as a failure.
                                    ad_message.put("status_code", Integer.toString(status_code));
                                    if (status_code != 200)
                                    {
                                        ad_message.put("message", message);
                                        if (send_message)
                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", ad_message.deepCopy(), null);
                                        // Stops the whole sync, skipping the remaining pages.
                                        // Pages already committed stay stored.
                                        return;
                                    }
                                    // Result list
                                    while (current != JsonToken.END_ARRAY)
                                        if ((current = jp.nextToken()) == JsonToken.START_OBJECT)
                                            while (current != JsonToken.END_OBJECT)
                                            {
                                                current = jp.nextToken();
                                                if (current == JsonToken.FIELD_NAME)
                                                {
                                                    currentName = jp.getCurrentName();
                                                    current = jp.nextToken();
                                                    if (currentName.compareToIgnoreCase("count") == 0)
                                                    {
                                                        // A per-result count replaces the overall Total in
                                                        // the progress message.
                                                        ad_message.put("total", jp.getValueAsInt(0));
                                                    }
                                                    if (currentName.compareToIgnoreCase("name") == 0)
                                                        result = jp.getValueAsString("");
                                                    // Rows are stored only if a "name" of ActivityLog
                                                    // was read before "data". Any other data list is
                                                    // skipped by the surrounding token loop.
                                                    if (currentName.compareToIgnoreCase("data") == 0 && result.equals("ActivityLog"))
                                                    {
                                                        // Data list
                                                        db.beginTransactionNonExclusive();
                                                        ad_message.put("message", optimus.getInstance().getString(R.string.sync_loading_activity_log));
                                                        while (current != JsonToken.END_ARRAY)
                                                        {
                                                            current = jp.nextToken();
                                                            if (current != JsonToken.START_OBJECT)
                                                                continue;
                                                            ContentValues row_values = new ContentValues();
                                                            // Every stored row is stamped with the current user
                                                            // and with sync = 1, whatever the server sends.
                                                            row_values.put("account_id", optimus.getUser_2().account_id);
                                                            row_values.put("user_id", optimus.getUser_2().id);
                                                            row_values.put("sync", 1);
                                                            while (true)
                                                            {
                                                                if (current == JsonToken.END_OBJECT)
                                                                {
                                                                    // Upsert by id. An update that touches no row falls
                                                                    // back to an insert, so reloading the same page does
                                                                    // not duplicate rows.
                                                                    if (db.update("user_activity_log", row_values, "id = ?", new String [] {row_values.getAsString("id")}) == 0)
                                                                        db.insert("user_activity_log", null, row_values);
                                                                    // i counts rows across all pages and is never reset,
                                                                    // so progress is broadcast at rows 0, 100, 200 and
                                                                    // so on for the whole run.
                                                                    if (i % 100 == 0)
                                                                    {
                                                                        ad_message.put("current", i);
                                                                        if (send_message)
                                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", ad_message.deepCopy(), null);
                                                                    }
                                                                    i++;
                                                                    break;
                                                                }
                                                                // Unknown keys are read past and ignored. Keys
                                                                // missing from an object are not put into
                                                                // row_values, so an update leaves those columns as
                                                                // they were.
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME)
                                                                {
                                                                    currentName = jp.getCurrentName();
                                                                    current = jp.nextToken();
                                                                    // Server fields arrive under short keys and are
                                                                    // mapped here to local column names. Key comparison
                                                                    // ignores case.
                                                                    if (currentName.compareToIgnoreCase("c0") == 0) row_values.put("is_deleted", jp.getValueAsInt(0));
                                                                    if (currentName.compareToIgnoreCase("c32") == 0) row_values.put("id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c36") == 0) row_values.put("active", jp.getValueAsInt(0));
                                                                    if (currentName.compareToIgnoreCase("c1") == 0) row_values.put("doe", jp.getValueAsLong(0));

                                                                    if (currentName.compareToIgnoreCase("c12") == 0) row_values.put("item_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c17") == 0) row_values.put("option_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c26") == 0) row_values.put("start_time", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c27") == 0) row_values.put("end_time", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c18") == 0) row_values.put("project_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c2") == 0) row_values.put("activity_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c24") == 0) row_values.put("start_latitude", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c25") == 0) row_values.put("start_longitude", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c7") == 0) row_values.put("end_latitude", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c8") == 0) row_values.put("end_longitude", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c33") == 0) row_values.put("billable", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c31") == 0) row_values.put("version", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c21") == 0) row_values.put("data", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c15") == 0) row_values.put("locked", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c4") == 0) row_values.put("note", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c6") == 0) row_values.put("duration", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c11") == 0) row_values.put("ip", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c14") == 0) row_values.put("licence", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c9") == 0) row_values.put("group_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c16") == 0) row_values.put("media_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c28") == 0) row_values.put("travel_order_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c22") == 0) row_values.put("inventory_item_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c23") == 0) row_values.put("inventory_option_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c5") == 0) row_values.put("deviation", jp.getValueAsLong(0));

                                                                    if (currentName.compareToIgnoreCase("c30") == 0) row_values.put("user_name", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c10") == 0) row_values.put("group_name", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c13") == 0) row_values.put("item_name", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c20") == 0) row_values.put("prolific", jp.getValueAsLong(0));

                                                                    if (currentName.compareToIgnoreCase("c35") == 0) row_values.put("uid", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c34") == 0) row_values.put("modification_date", jp.getValueAsLong(0));
                                                                }
                                                            }
                                                        }
                                                        // Reached only when the data array was parsed
                                                        // without an exception.
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        // Sends a final count for this list, since the
                                                        // every-100 broadcast usually misses the last row.
                                                        ad_message.put("current", i);
                                                        if (send_message)
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", ad_message.deepCopy(), null);
                                                    }
                                                }
                                            }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any network, parse or database error ends the sync here. Pages committed earlier
                // stay in the table.
                optimus.AddError(className + " " + methodName, e.getMessage(), e);
                ad_message.put("status_code", 400);
                ad_message.put("message", e.getMessage());
                if (send_message)
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", ad_message.deepCopy(), null);
            }
        } // Try Main
        catch (Exception e)
        {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            ad_message.put("status_code", 400);
            ad_message.put("message", e.getMessage());
            if (send_message)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", ad_message.deepCopy(), null);
        }
        // If an exception left a page's transaction open, it is ended here without
        // setTransactionSuccessful, so only that page's writes are rolled back.
        if (db.inTransaction())
            db.endTransaction();
    }

    public static void Load_Directions(Boolean OutputAsJSON, Boolean SendBroadCast) {

        Integer i = 0;
        JsonParser par = null;
        JsonToken token = null;
        String FieldName = "";

        Integer StatusCode = 0;
        long Total = 0;

        String RecordName = "";
        String message = "";

        final ObjectNode out = JsonNodeFactory.instance.objectNode();

        try {
            out.put("status_code", 200);
            out.put("message", optimus.getInstance().getString(R.string.sync_loading_directions));
            out.put("total", 0);
            out.put("current", 0);
            // Each broadcast gets a deepCopy so that later changes to out do not alter a payload
            // already sent.
            if (SendBroadCast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", out.deepCopy(), null);

            methodName = "Load_Directions";

            JSONObject jObj =new JSONObject();

            CustomHttpClient c = new CustomHttpClient();
            par = c.postParser (optimus.URL + "additional/GET_Directions",  jObj.toString());

            token = par.nextToken();


            // A response that is not a JSON object ends the sync without any failure broadcast.
            if (token != JsonToken.START_OBJECT) {
                return;
            }

            // Streams the response; the directions of the current user are replaced in one transaction
            while (token != JsonToken.END_OBJECT) {
                token = par.nextToken();
                if (token != JsonToken.FIELD_NAME)
                    continue;
                FieldName = par.getCurrentName(); par.nextToken();

                if (FieldName.compareToIgnoreCase("status") == 0) {
                    par.getValueAsString("");
                }

                if (FieldName.compareToIgnoreCase("message") == 0) { message = par.getValueAsString(""); }

                if (FieldName.compareToIgnoreCase("status_code") == 0) {
                    StatusCode = par.getValueAsInt(0);
                }

                // The status_code is checked when "result" is reached, so it must appear before
                // "result" in the response; if it doesn't, StatusCode is still 0 and the sync
                // stops as a failure.
                if (FieldName.compareToIgnoreCase("result") == 0) {
                    out.put("status_code", Integer.toString(StatusCode));

                    if (StatusCode != 200) {
                        out.put("message", message);

                        if (SendBroadCast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", out.deepCopy(), null);
                        return;
                    }

                    while (token != JsonToken.END_ARRAY) {
                        token = par.nextToken();
                        if (token != JsonToken.START_OBJECT) continue;

                        while (token != JsonToken.END_OBJECT) {
                            token = par.nextToken();
                            if (token != JsonToken.FIELD_NAME) continue;

                            FieldName = par.getCurrentName(); par.nextToken();

                            if (FieldName.compareToIgnoreCase("count") == 0) {
                                Total = par.getValueAsLong(0);
                                out.put("total", Total);
                            }

                            if (FieldName.compareToIgnoreCase("name") == 0) {
                                RecordName = par.getValueAsString("");
                            }

                            // Rows are imported only if "name" equals "Directions" and comes
                            // before "data" in the same object; otherwise the "data" array is
                            // skipped.
                            if (FieldName.compareToIgnoreCase("data") == 0 && RecordName.equals("Directions")) {
                                db.beginTransactionNonExclusive();

                                // This delete runs inside the transaction, so rows are removed
                                // only for the current user and only once the new data has
                                // arrived.
                                db.delete("direction","user_id = ?",new String[]{Long.toString(optimus.getUser_2().id)});

                                out.put("message", optimus.getInstance().getString(R.string.sync_loading_directions));

                                while (token != JsonToken.END_ARRAY) {
                                    token = par.nextToken();
                                    if (token != JsonToken.START_OBJECT) continue;

                                    // account_id and user_id come from the current user, not from
                                    // the response.
                                    ContentValues dirToAdd = new ContentValues();
                                    dirToAdd.put("account_id",optimus.getUser_2().account_id);
                                    dirToAdd.put("user_id",optimus.getUser_2().id);

                                    while (token != JsonToken.END_OBJECT) {
                                        token = par.nextToken();

                                        if (token != JsonToken.FIELD_NAME) continue;
                                        FieldName = par.getCurrentName(); par.nextToken();


                                        if (FieldName.compareToIgnoreCase("Direction_ID") == 0)    {dirToAdd.put("direction_id",par.getValueAsLong(0));}

                                        if (FieldName.compareToIgnoreCase("Direction_Code") == 0)    { dirToAdd.put("code", par.getValueAsString("")); }
                                        if (FieldName.compareToIgnoreCase("Direction_Name") == 0)   { dirToAdd.put("name", par.getValueAsString(""));}
                                        // A null "data" value is stored as "{}".
                                        if (FieldName.compareToIgnoreCase("data") == 0)   { dirToAdd.put("data", par.getValueAsString("{}"));}
                                    }
                                    db.insert("direction", null, dirToAdd);

                                    // Progress is broadcast at rows 0, 100, 200 and so on; the
                                    // exact final count follows after the commit.
                                    if (i%100 == 0) {
                                        out.put("current", i);
                                        if (SendBroadCast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", out.deepCopy(), null);
                                    }
                                    i++;
                                }

                                db.setTransactionSuccessful();
                                db.endTransaction();
                                out.put("current", i);
                                if (SendBroadCast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", out.deepCopy(), null);

                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is reported as status 400 with the exception message.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            out.put("status_code", 400);
            out.put("message", ex.getMessage());
            if (SendBroadCast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", out.deepCopy(), null);
        }
        // Reached with a transaction still open only when an exception interrupted the import
        // before setTransactionSuccessful, so ending it here rolls back the delete and all partial
        // inserts and leaves the user's previous directions intact.
        if (db.inTransaction()) db.endTransaction();
    }

    /**
     * Downloads tasks and their task logs and upserts them into the local task and task_log
     * tables. Returns the number of task objects read from the "Tasks" data array. Returns 0 if
     * the response does not start with a JSON object or its status_code is not 200. After an
     * exception it returns the count reached so far, even though those writes are rolled back.
     */
    public static Integer Load_Tasks(Boolean ignoreLast_Sync, Boolean notify) {

        Integer       result = 0;
        ObjectNode    results = JsonNodeFactory.instance.objectNode();
        Boolean       hasNewTasks = false;

        try {
            results.put("status_code", 200);

            Application app = optimus.getInstance();
            results.put("message", app.getString(R.string.sync_loading_tasks));

            results.put("total", 0);
            results.put("current", 0);

            // Sends an initial progress state of total 0 and current 0 before the request is made.
            if (notify)
                Common.send_broadcast ("SYNCHRONIZATION_PROGRESS_UPDATE",results.deepCopy(),null);

            methodName = "Load_Tasks";

            JSONObject parameters = new JSONObject();
            // With ignoreLast_Sync set, doe stays 0 and the full task list is requested.
            parameters.put("doe", 0);

            // Incremental sync: only ask for tasks changed after the newest local one
            if(!ignoreLast_Sync){
                // Scoped to the current account, so tasks of other accounts stored locally do not
                // move the cutoff.
                Cursor curMaxSyncDate = db_readonly.rawQuery("SELECT MAX(doe) FROM task WHERE account_id = ?", new String[] {Long.toString(optimus.getUser_2().account_id)});
                // An aggregate query always returns exactly one row. The table being empty gives a
                // NULL maximum rather than no row. The cutoff sent is the newest local doe plus
                // 1000, so a local maximum of 5000 sends 6000.
                if (curMaxSyncDate.moveToFirst())
                    parameters.put("doe", curMaxSyncDate.getLong(0)+1000);
                curMaxSyncDate.close();
            }


            CustomHttpClient wsClient = new CustomHttpClient();
            JsonParser jParser = wsClient.postParser(optimus.URL + "tasks/GET_Tasks", parameters.toString());


            String status = "";
            String message = "";
            Integer statusCode = 0;

            String fieldName = "";
            JsonToken jToken;

            jToken = jParser.nextToken();
            // A body that is not a JSON object ends the sync with no further broadcast.
            if (jToken != JsonToken.START_OBJECT) {
                return result;
            }
            while (jToken != JsonToken.END_OBJECT)
            {
                jToken = jParser.nextToken();
                if(jToken == JsonToken.FIELD_NAME)
                {
                    fieldName = jParser.getCurrentName();
                    jToken = jParser.nextToken();

                    if(fieldName.compareToIgnoreCase("status")==0){
                        status = jParser.getValueAsString("");
                    }

                    if(fieldName.compareToIgnoreCase("message")==0){
                        message = jParser.getValueAsString("");
                    }

                    if(fieldName.compareToIgnoreCase("status_code")==0){
                        statusCode = jParser.getValueAsInt(0);
                    }

                    // Fields are read in stream order, so status_code must come before "obj". If
                    // "obj" comes first, statusCode is still 0 and the method returns without
                    // storing anything.
                    if (fieldName.compareToIgnoreCase("obj")==0) {
                        // From here on, status_code is stored as a string, while the other places
                        // in this method store it as a number.
                        results.put("status_code", Integer.toString(statusCode));
                        if(statusCode != 200){
                            results.put("message", message);
                            if (notify)
                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",results.deepCopy(),null);
                            return result;
                        }

                        String name = "";

                        while (jToken != JsonToken.END_ARRAY) {

                            jToken = jParser.nextToken();
                            if (jToken == JsonToken.START_OBJECT) {

                                while (jToken != JsonToken.END_OBJECT) {
                                    jToken = jParser.nextToken();
                                    if (jToken == JsonToken.FIELD_NAME) {
                                        fieldName = jParser.getCurrentName();
                                        jToken = jParser.nextToken();


                                        // Sets the progress total that the broadcasts report next
                                        // to "current".
                                        if (fieldName.compareToIgnoreCase("count") == 0) {
                                            results.put("total", jParser.getValueAsLong(0));
                                        }

                                        if (fieldName.compareToIgnoreCase("name") == 0) {
                                            name = jParser.getValueAsString("");
                                        }

                                        // The "name" field must come before "data" in the same
                                        // object. Because name is declared outside the array loop,
                                        // it also carries over to later objects that have no name
                                        // of their own.
                                        if ((fieldName.compareToIgnoreCase("data") == 0) && (name.equals("Tasks"))){

                                            // All task and task_log writes from the data array
                                            // share one transaction, so they commit or roll back
                                            // together.
                                            db.beginTransactionNonExclusive();

                                            results.put("message", optimus.getInstance().getString(R.string.sync_loading_tasks));
                                            while (jToken != JsonToken.END_ARRAY) {
                                                jToken = jParser.nextToken();
                                                if (jToken == JsonToken.START_OBJECT) {

                                                    // account_id and user_id start as the current user's
                                                    // values. A c1 field later in the object overwrites
                                                    // account_id.
                                                    ContentValues parent = new ContentValues();
                                                    parent.put("account_id",optimus.getUser_2().account_id);
                                                    parent.put("user_id",optimus.getUser_2().id);

                                                    // Task columns arrive under the short keys c0..c9, task log entries under l0
                                                    while (jToken != JsonToken.END_OBJECT) {

                                                        jToken = jParser.nextToken();
                                                        if (jToken == JsonToken.FIELD_NAME) {
                                                            fieldName = jParser.getCurrentName();
                                                            jToken = jParser.nextToken();

                                                            if (fieldName.compareToIgnoreCase("c0") == 0) {
                                                                parent.put("task_id", jParser.getValueAsLong(0));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                parent.put("account_id", jParser.getValueAsLong(0));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                parent.put("name", jParser.getValueAsString(""));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                parent.put("description", jParser.getValueAsString(""));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                parent.put("data", jParser.getValueAsString(""));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                parent.put("drc", jParser.getValueAsLong(0));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                parent.put("doe", jParser.getValueAsLong(0));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                parent.put("is_deleted", jParser.getValueAsInt(0));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c8") == 0) {
                                                                parent.put("active", jParser.getValueAsInt(0));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("c9") == 0) {
                                                                parent.put("uid", jParser.getValueAsString(""));
                                                            }

                                                            if (fieldName.compareToIgnoreCase("l0") == 0) {
                                                                while (jToken != JsonToken.END_ARRAY) {
                                                                    jToken = jParser.nextToken();
                                                                    if (jToken == JsonToken.START_OBJECT) {

                                                                        ContentValues child = new ContentValues();
                                                                        child.put("account_id",optimus.getUser_2().account_id);
                                                                        child.put("user_id",optimus.getUser_2().id);
                                                                        // Every log row stored from the server gets sync =
                                                                        // 1.
                                                                        child.put("sync",1);

                                                                        while (jToken != JsonToken.END_OBJECT) {
                                                                            jToken = jParser.nextToken();
                                                                            if (jToken == JsonToken.FIELD_NAME) {
                                                                                fieldName = jParser.getCurrentName();
                                                                                jToken = jParser.nextToken();

                                                                                if (fieldName.compareToIgnoreCase("c0") == 0) {
                                                                                    child.put("task_log_id", jParser.getValueAsLong(0));
                                                                                } else if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                                    child.put("task_id", jParser.getValueAsLong(0));
                                                                                } else if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                                    child.put("task_status_id", jParser.getValueAsInt(0));
                                                                                } else if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                                    child.put("note", jParser.getValueAsString(""));
                                                                                } else if (fieldName.compareToIgnoreCase("c4") == 0) {
                                                                                    child.put("latitude", jParser.getValueAsLong(0));
                                                                                } else if (fieldName.compareToIgnoreCase("c5") == 0) {
                                                                                    child.put("longitude", jParser.getValueAsLong(0));
                                                                                } else if (fieldName.compareToIgnoreCase("c6") == 0) {
                                                                                    child.put("data", jParser.getValueAsString(""));
                                                                                } else if (fieldName.compareToIgnoreCase("c7") == 0) {
                                                                                    child.put("doe", jParser.getValueAsLong(0));
                                                                                } else if (fieldName.compareToIgnoreCase("c8") == 0) {
                                                                                    child.put("active", jParser.getValueAsInt(0));
                                                                                }
                                                                            }
                                                                        }

                                                                        // Same update-then-insert upsert, keyed on
                                                                        // task_log_id. These rows are written while the
                                                                        // parent object is still being parsed, so logs are
                                                                        // stored before their task row.
                                                                        if(db.update(
                                                                                "task_log",
                                                                                child,
                                                                                "task_log_id = ?",
                                                                                new String[]{child.getAsString("task_log_id")}
                                                                        ) == 0){
                                                                            db.insert("task_log",null,child);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // Upsert: update by task_id first and insert only
                                                    // when no row matched. Only a newly inserted task
                                                    // can raise the new-task notification; updates to
                                                    // known tasks never do.
                                                    if(db.update(
                                                            "task",
                                                            parent,
                                                            "task_id = ?",
                                                            new String[]{parent.getAsString("task_id")}
                                                    ) == 0){
                                                        db.insert("task",null,parent);
                                                        // The task's "data" column holds a JSON object. A
                                                        // parse error here goes to the catch block and rolls
                                                        // back the whole batch.
                                                        JsonNode dataNode =  optimus.mapperTemp.readTree(parent.getAsString("data"));

                                                        // A newly inserted task without a status for the current user counts as new
                                                        if (dataNode.has("status") &&
                                                                dataNode.get("status").has(String.valueOf(optimus.currentUser.id))){
                                                        }else{
                                                            hasNewTasks = true;
                                                        }
                                                    }

                                                    // Checked before the increment, so progress is
                                                    // broadcast at 0, 100, 200 and so on. A final
                                                    // broadcast after the loop reports the exact total.
                                                    if (result % 100 == 0) {
                                                        results.put("current", result);
                                                        if (notify)
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", results.deepCopy(), null);
                                                    }
                                                    // result counts every task object in the data array,
                                                    // whether it was updated or inserted.
                                                    result++;
                                                }
                                            }

                                            // Raised once per call, after all tasks are written,
                                            // no matter how many new tasks arrived.
                                            if (hasNewTasks) {
                                                NotificationService.setStatusNotification();

                                                NotificationManager notificationManager =
                                                        (NotificationManager) optimus
                                                                .getInstance()
                                                                .getApplicationContext()
                                                                .getSystemService(optimus
                                                                        .getInstance()
                                                                        .getApplicationContext()
                                                                        .NOTIFICATION_SERVICE);

                                                if (notificationManager != null) {
                                                    NotificationCompat.Builder mBuilder = null;

                                                    ObjectNode options = JsonNodeFactory.instance.objectNode();
                                                    options.put("caller_option_id", 62);
                                                    options.put("option_id", 45);

                                                    Intent intent = new Intent(optimus.getInstance().getApplicationContext(), BlankActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.putExtra("data", options.toString());

                                                    PendingIntent contentIntent = PendingIntent.getActivity(optimus.getInstance().getApplicationContext(), 61,
                                                            intent, PendingIntent.FLAG_UPDATE_CURRENT);


                                                    mBuilder = new NotificationCompat.Builder(optimus.getInstance().getApplicationContext())
                                                            .setSmallIcon(R.drawable.ic_notification_tasks)
                                                            .setContentTitle("OPTIMUS")
                                                            .setContentText(optimus.getInstance().getString(R.string.notification_new_tasks))
                                                            .setContentIntent(contentIntent)
                                                            .setAutoCancel(true)
                                                            .setPriority(NotificationCompat.PRIORITY_MAX)
                                                            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                                                            .setSound(Uri.parse("android.resource://ba.optimus/" + R.raw.task_notification));

                                                    if (mBuilder != null)
                                                        notificationManager.notify("MESSAGE",61 , mBuilder.build());
                                                }

                                            }

                                            // Commits only after the notification step. An
                                            // exception while building or posting the notification
                                            // therefore also discards the batch.
                                            db.setTransactionSuccessful();
                                            db.endTransaction();

                                            results.put("current", result);
                                            if (notify)
                                                Common.send_broadcast ("SYNCHRONIZATION_PROGRESS_UPDATE",results.deepCopy(),null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }


        }
        catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            // Sends the exception message as a failure with status_code 400, then falls through to
            // the transaction cleanup below.
            results.put("status_code", 400);
            results.put("message", e.getMessage());

            if (notify)
                Common.send_broadcast ("SYNCHRONIZATION_PROGRESS_UPDATE",results.deepCopy(),null);
        }

        // Reached when an exception skipped setTransactionSuccessful. Ending the transaction
        // without it rolls back every task and task_log write from this call, so a failed sync
        // never leaves a partial batch.
        if(db.inTransaction())
            db.endTransaction();

        return result;
    }

    /**
     * Downloads forms in pages of 2500, upserts each into the local form table and broadcasts
     * progress. A full synchronization requests from modification_date 0; otherwise only records
     * newer than the local maximum are requested. Returns the number of records processed, or 0
     * when the server reports a status_code other than 200.
     */
    public static Integer Load_Forms(Boolean full_synchronization, Boolean allow_send_broadcasts) {
        int current_record = 0;
        ObjectNode msg = JsonNodeFactory.instance.objectNode();
        try {
            msg.put("status_code", 200);
            msg.put("message", optimus.getInstance().getString(R.string.text_loading_records));
            msg.put("total", 0);
            msg.put("current", 0);
            // A copy is sent each time because msg keeps being changed after the broadcast.
            if (allow_send_broadcasts) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);

            // methodName is a static shared field and only feeds the error log in the catch block.
            methodName = "Load_Forms";

            String q = "";
            JSONObject json;
            json = new JSONObject();
            json.put("modification_date", 0);

            //get max modification_date
            if (!full_synchronization) {
                q = "SELECT MAX(modification_date) FROM form";
                Cursor c_max = db_readonly.rawQuery(q, null);
                // Adds 1000 to the newest local modification_date so the request starts past it.
                // An empty table still returns one row from MAX, holding NULL.
                if (c_max.moveToFirst()) json.put("modification_date", (c_max.getLong(0) + 1000));
                c_max.close();
            }

            Integer total_records;
            Integer limitTemp = 2500;
            boolean users_created = false;

            //get count
            String urlFunction = "GET_Forms_Count";

            // get count of forms
            JSONObject jsonObj = new JSONObject(new CustomHttpClient().post(optimus.URL + "forms/" + urlFunction, json.toString()));
            total_records = jsonObj.getInt("obj");
            Integer intLimit = limitTemp;

            // number of loops
            int limits = ((total_records + intLimit - 1) / intLimit);

            msg.put("total", total_records);

            for (int lLoops = 0; lLoops < limits; lLoops++) {

                // offset and limit go into the same object as modification_date, so every page
                // keeps the same date filter.
                json.put("offset", lLoops * intLimit);
                json.put("limit", intLimit);
                // get parser
                urlFunction = "GET_Forms";
                JsonParser json_parse = new CustomHttpClient().postParser(optimus.URL + "forms/" + urlFunction, json.toString());

                JsonToken jsonToken = JsonToken.NOT_AVAILABLE;

                jsonToken = json_parse.nextToken();
                // A page whose body does not start with an object is skipped without any error.
                if (jsonToken == JsonToken.START_OBJECT) {
                    String status = "";
                    String message = "";
                    String result_name = "";
                    Integer result_status_code = 0;

                    while (true) {
                        jsonToken = json_parse.nextToken();
                        if (jsonToken == JsonToken.END_OBJECT) break;

                        if (jsonToken == JsonToken.FIELD_NAME) {
                            String field_name = json_parse.getCurrentName();
                            jsonToken = json_parse.nextToken();
                            if (field_name.compareToIgnoreCase("status") == 0) status = json_parse.getValueAsString("");
                            if (field_name.compareToIgnoreCase("message") == 0) message = json_parse.getValueAsString("");
                            if (field_name.compareToIgnoreCase("status_code") == 0) result_status_code = json_parse.getValueAsInt(0);
                            // status_code and message must come before result in the response,
                            // because they are checked here. If they arrive later,
                            // result_status_code is still 0 and the method returns 0.
                            if (field_name.compareToIgnoreCase("result") == 0) {
                                msg.put("status_code", Integer.toString(result_status_code));
                                if (result_status_code != 200) {
                                    msg.put("message", message);
                                    if (allow_send_broadcasts) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
                                    // Returns 0 even when earlier pages were already committed.
                                    return 0;
                                }
                                while (true) {
                                    jsonToken = json_parse.nextToken();
                                    if (jsonToken == JsonToken.END_ARRAY) break;

                                    if (jsonToken == JsonToken.START_OBJECT) {

                                        while (true) {
                                            jsonToken = json_parse.nextToken();
                                            if (jsonToken == JsonToken.END_OBJECT) break;

                                            if (jsonToken == JsonToken.FIELD_NAME) {
                                                field_name = json_parse.getCurrentName();
                                                jsonToken = json_parse.nextToken();
                                                // name must come before data in each result object.
                                                // result_name is kept across objects, so a data
                                                // block without a name uses the previous one.
                                                if (field_name.compareToIgnoreCase("name") == 0) {
                                                    result_name = json_parse.getValueAsString("");
                                                }

                                                if (field_name.compareToIgnoreCase("data") == 0) {
                                                    if (result_name.equals("Forms")) {

                                                        // One transaction per page's Forms array, committed
                                                        // at its closing bracket. Earlier pages stay
                                                        // committed if a later one fails.
                                                        db.beginTransactionNonExclusive();
                                                        msg.put("message", optimus.getInstance().getString(R.string.text_loading_records));
                                                        while (true) {
                                                            jsonToken = json_parse.nextToken();
                                                            if (jsonToken == JsonToken.END_ARRAY) {
                                                                db.setTransactionSuccessful();
                                                                db.endTransaction();
                                                                msg.put("current", current_record);
                                                                if (allow_send_broadcasts) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
                                                                break;
                                                            }

                                                            if (jsonToken == JsonToken.START_OBJECT) {
                                                                // Every row is stamped with the current user's
                                                                // account and id and marked sync = 1 before the
                                                                // server fields are read.
                                                                ContentValues values = new ContentValues();
                                                                values.put("account_id", optimus.getUser_2().account_id);
                                                                values.put("user_id", optimus.getUser_2().id);
                                                                values.put("sync", 1);

                                                                while (true) {
                                                                    jsonToken = json_parse.nextToken();
                                                                    if (jsonToken == JsonToken.END_OBJECT) break;

                                                                    if (jsonToken == JsonToken.FIELD_NAME) {
                                                                        field_name = json_parse.getCurrentName();
                                                                        jsonToken = json_parse.nextToken();
                                                                        // Only fields present in the record are put. On
                                                                        // update, any column that is absent keeps its stored
                                                                        // value.
                                                                        if (field_name.compareToIgnoreCase("c0") == 0) values.put("doe", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c2") == 0) values.put("active", json_parse.getValueAsInt(1));
                                                                        if (field_name.compareToIgnoreCase("c3") == 0) values.put("data", json_parse.getValueAsString(""));
                                                                        if (field_name.compareToIgnoreCase("c5") == 0) values.put("form_id", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c6") == 0) values.put("option_id", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c8") == 0) values.put("uid", json_parse.getValueAsString(""));
                                                                        if (field_name.compareToIgnoreCase("c9") == 0) values.put("is_deleted", json_parse.getValueAsInt(1));
                                                                        if (field_name.compareToIgnoreCase("c10") == 0) values.put("modification_date", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c11") == 0) values.put("for_item_id", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c12") == 0) values.put("for_option_id", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c13") == 0) values.put("latitude", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c14") == 0) values.put("longitude", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c15") == 0) values.put("note", json_parse.getValueAsString(""));
                                                                    }
                                                                }

                                                                // update the existing record or insert a new one
                                                                long rslt = db.update("form", values, "form_id = ?", new String[]{values.getAsString("form_id")});
                                                                // Upsert keyed on form_id. A form_id that repeats
                                                                // within a page ends up as one row holding the last
                                                                // values.
                                                                if (rslt == 0) db.insert("form", null, values);

                                                                // Checked before the increment, so broadcasts fire
                                                                // at records 0, 100, 200…. Each reports how many
                                                                // records came before the current one, e.g. 100 at
                                                                // the 101st record.
                                                                if (current_record % 100 == 0) {
                                                                    msg.put("current", current_record);
                                                                    if (allow_send_broadcasts) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
                                                                }
                                                                current_record++;

                                                                // Only option 92 records, and only when the user has
                                                                // view permission, can raise a notification.
                                                                // users_created latches, so at most one notification
                                                                // is raised per call.
                                                                if (values.getAsInteger("option_id") == 92 && Common.check_option_permission(92L, "view", "true")) {
                                                                    if (!users_created) {
                                                                        //check for availabilities and displays
                                                                        JsonNode jdata = optimus.mapperTemp.readTree(values.getAsString("data"));
                                                                        // users_created is set when the last availabilities
                                                                        // entry, or failing that the last displays entry,
                                                                        // was made by a user other than the current one.
                                                                        if (jdata.get("availabilities") != null && !users_created)
                                                                            users_created = (jdata.get("availabilities").get(jdata.get("availabilities").size() - 1).get("user_id").asLong() != optimus.getUser_2().id);
                                                                        if (jdata.get("displays") != null && !users_created)
                                                                            users_created = (jdata.get("displays").get(jdata.get("displays").size() - 1).get("user_id").asLong() != optimus.getUser_2().id);

                                                                        if (users_created) {
                                                                            NotificationService.setStatusNotification();
                                                                            NotificationManager systemNotificationManager = (NotificationManager) optimus.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                                                            ObjectNode data = JsonNodeFactory.instance.objectNode();
                                                                            data.put("caller_option_id", 62);
                                                                            data.put("option_id", 92);
                                                                            Intent intent = new Intent(optimus.getInstance().getApplicationContext(), BlankActivity.class);
                                                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                            intent.putExtra("data", data.toString());
                                                                            // Notifying with tag "MESSAGE" and id 61 replaces any
                                                                            // earlier notification instead of stacking.
                                                                            PendingIntent pending_intent = PendingIntent.getActivity(optimus.getInstance().getApplicationContext(), 61, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                                            NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(optimus.getInstance().getApplicationContext())
                                                                                    .setSmallIcon(R.drawable.status_bar_defaultdrawable)
                                                                                    .setContentTitle("OPTIMUS")
                                                                                    .setContentText(optimus.getInstance().getString(R.string.notification_new_record))
                                                                                    .setContentIntent(pending_intent)
                                                                                    .setAutoCancel(true)
                                                                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                                                                    .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                                                                                    .setSound(Uri.parse("android.resource://ba.optimus/" + R.raw.beep));

                                                                            // Issue the notification
                                                                            if (notification_builder != null && systemNotificationManager != null)
                                                                                systemNotificationManager.notify("MESSAGE", 61, notification_builder.build());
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
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and broadcast as status 400 with the exception message. The
            // count of records processed so far is still returned.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            msg.put("status_code", 400);
            msg.put("message", e.getMessage());
            if (allow_send_broadcasts) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
        }

        // Ends a transaction left open by an exception without marking it successful, so the
        // partly written page is rolled back.
        if (db.inTransaction()) db.endTransaction();
        return current_record;
    }

    /**
     * Pulls reference tables from the server through a streaming JSON parser, replaces the local rows
     * inside one transaction and reports progress as SYNCHRONIZATION_PROGRESS_UPDATE broadcasts
     * carrying status_code, message, total and current.
     */
    /**
     * Expects an object holding status_code, message and a result array of table objects, each
     * with count, name and data. status_code must come before result, or statusCode is still 0 and
     * the method returns without writing anything.
     */
    public static void Load_Warehouses(Boolean forceLoad, Boolean sendProgress) {
        Integer rowsCurrent = 0;
        ObjectNode responseJson = JsonNodeFactory.instance.objectNode();

        try {
            responseJson.put("status_code", 200);
            responseJson.put("message", optimus.getInstance().getString(R.string.sync_loading_warehouses));
            responseJson.put("total", 0);
            responseJson.put("current", 0);

            // An initial broadcast with current 0 goes out before any network call, so listeners
            // can show progress at once.
            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
        }
        catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            responseJson.put("status_code", 400);
            responseJson.put("message", e.getMessage());

            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
            // No transaction has been started at this point; this only ends one left open on the
            // shared handle.
            if (db.inTransaction()) db.endTransaction();
            return;
        }

        methodName = "Load_Warehouses";
        JSONObject jsParameters = new JSONObject();

        try {
            JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "additional/GET_Warehouse", jsParameters.toString());

            JsonToken jsonToken = parser.nextToken();
            // A response that does not open with an object is skipped silently, with no error
            // broadcast.
            if (jsonToken == JsonToken.START_OBJECT) {
                String message = "", tableName = "";
                int statusCode = 0;
                while (jsonToken != JsonToken.END_OBJECT) {
                    jsonToken = parser.nextToken();
                    if (jsonToken == JsonToken.FIELD_NAME) {
                        String headerFieldName = parser.getCurrentName();
                        jsonToken = parser.nextToken();
                        if (headerFieldName.compareToIgnoreCase("status") == 0) parser.getValueAsString("");
                        if (headerFieldName.compareToIgnoreCase("message") == 0) message = parser.getValueAsString("");
                        if (headerFieldName.compareToIgnoreCase("status_code") == 0) statusCode = parser.getValueAsInt(0);
                        if (headerFieldName.compareToIgnoreCase("result") == 0) {
                            responseJson.put("status_code", Integer.toString(statusCode));
                            // Any code other than 200 stops before the database is touched and
                            // forwards the server's message.
                            if (statusCode != 200) {
                                responseJson.put("message", message);

                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
                                return;
                            }
                            ContentValues cvValues = null;
                            ContentValues cvWarehouseUser = null;
                            // Inner data arrays are read to their own END_ARRAY by the loop
                            // further in, so only the END_ARRAY of result ends this loop.
                            while (jsonToken != JsonToken.END_ARRAY) {
                                jsonToken = parser.nextToken();
                                if (jsonToken == JsonToken.START_OBJECT) {
                                    while (jsonToken != JsonToken.END_OBJECT) {
                                        jsonToken = parser.nextToken();
                                        if (jsonToken == JsonToken.FIELD_NAME) {
                                            String fieldName = parser.getCurrentName();
                                            jsonToken = parser.nextToken();
                                            if (fieldName.compareToIgnoreCase("count") == 0) {
                                                responseJson.put("total", parser.getValueAsLong(0));
                                            }
                                            if (fieldName.compareToIgnoreCase("name") == 0) {
                                                tableName = parser.getValueAsString("");
                                            }
                                            // Rows are written only when name came before data in
                                            // the same table object; otherwise tableName does not
                                            // match and the rows are not stored.
                                            if (fieldName.compareToIgnoreCase("data") == 0) {
                                                if (tableName.equals("Warehouses")) {
                                                    // Delete and reinsert share one transaction, so an
                                                    // exception before the commit rolls back the delete
                                                    // and the user's old warehouse links survive.
                                                    db.beginTransactionNonExclusive();
                                                    // Only the current user's links are removed;
                                                    // warehouse rows are updated in place, so warehouses
                                                    // no longer sent stay in the table.
                                                    db.delete("warehouse_user", "user_id = ?",new String[]{Long.toString(optimus.getUser_2().id)});
                                                    responseJson.put("message", optimus.getInstance().getString(R.string.sync_loading_warehouses));
                                                    while (jsonToken != JsonToken.END_ARRAY) {
                                                        jsonToken = parser.nextToken();
                                                        if (jsonToken == JsonToken.START_OBJECT) {
                                                            cvWarehouseUser = new ContentValues();
                                                            cvWarehouseUser.put("user_id", optimus.getUser_2().id);
                                                            cvValues = new ContentValues();
                                                            cvValues.put("account_id", optimus.getUser_2().account_id);
                                                            // Defaults are set before the fields are read, so a
                                                            // c14 value in the row replaces this priority.
                                                            cvValues.put("priority", 0);
                                                            cvValues.put("sync", 1);
                                                            while (jsonToken != JsonToken.END_OBJECT) {
                                                                jsonToken = parser.nextToken();
                                                                if (jsonToken == JsonToken.FIELD_NAME) {
                                                                    fieldName = parser.getCurrentName();
                                                                    jsonToken = parser.nextToken();
                                                                    // The same id keys both the warehouse row and the
                                                                    // link row. The link takes its priority from c13 and
                                                                    // the warehouse from c14.
                                                                    if (fieldName.compareToIgnoreCase("c12") == 0) { cvValues.put("warehouse_id", parser.getValueAsLong(0)); cvWarehouseUser.put("warehouse_id", parser.getValueAsLong(0)); }
                                                                    if (fieldName.compareToIgnoreCase("c13") == 0) cvWarehouseUser.put("priority", parser.getValueAsLong(0));
                                                                    if (fieldName.compareToIgnoreCase("c14") == 0) cvValues.put("priority", parser.getValueAsLong(0));
                                                                    if (fieldName.compareToIgnoreCase("c5") == 0) cvValues.put("code", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c9") == 0) cvValues.put("name", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c2") == 0) cvValues.put("address", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c4") == 0) cvValues.put("city", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c10") == 0) cvValues.put("responsible_person", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c11") == 0) cvValues.put("telephone", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c7") == 0) cvValues.put("latitude", parser.getValueAsLong(0));
                                                                    if (fieldName.compareToIgnoreCase("c8") == 0) cvValues.put("longitude", parser.getValueAsLong(0));
                                                                    if (fieldName.compareToIgnoreCase("c1") == 0) cvValues.put("active", parser.getValueAsInt(0));
                                                                    if (fieldName.compareToIgnoreCase("c6") == 0) cvValues.put("doe", parser.getValueAsLong(0));
                                                                }
                                                            }
                                                            // Upsert: insert only when the update matched no row
                                                            // with this warehouse_id.
                                                            if (db.update("warehouse", cvValues, "warehouse_id = ?", new String[]{cvValues.getAsString("warehouse_id")}) == 0) db.insert("warehouse", null, cvValues);
                                                            // Always inserted. The delete above, earlier in the
                                                            // same transaction, keeps links from previous syncs
                                                            // from piling up.
                                                            db.insert("warehouse_user",null, cvWarehouseUser);
                                                            // Checked before the increment, so the first row
                                                            // already broadcasts. With 250 rows the broadcasts
                                                            // show current 0, 100 and 200, and the final one
                                                            // below shows 250.
                                                            if (rowsCurrent % 100 == 0) {
                                                                responseJson.put("current", rowsCurrent);

                                                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
                                                            }
                                                            rowsCurrent++;
                                                        }
                                                    }
                                                    // Committed only after the whole data array has been
                                                    // read.
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    responseJson.put("current", rowsCurrent);

                                                    if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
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
            // Any failure, including a parse error in the middle of the rows, reaches here with
            // the transaction still open; it is ended without success below.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            responseJson.put("status_code", 400);
            responseJson.put("message", e.getMessage());

            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
        }
        // Ends a transaction left open by an exception without marking it successful, so its
        // changes are discarded. After a normal commit nothing is open and this does nothing.
        if (db.inTransaction()) db.endTransaction();
    }


    /**
     * Same response layout and error handling as Load_Warehouses. The difference is that every
     * document type of the account is deleted and the rows are inserted fresh, with no update
     * step.
     */
    public static void Load_DocumentType(Boolean forceLoad, Boolean sendProgress) {
        Integer rowsCurrent = 0;
        ObjectNode responseJson = JsonNodeFactory.instance.objectNode();

        try {
            responseJson.put("status_code", 200);
            responseJson.put("message", optimus.getInstance().getString(R.string.sync_loading_warehouses));
            responseJson.put("total", 0);
            responseJson.put("current", 0);

            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
        }
        catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            responseJson.put("status_code", 400);
            responseJson.put("message", e.getMessage());

            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
            // No transaction has been started at this point; this only ends one left open on the
            // shared handle.
            if (db.inTransaction()) db.endTransaction();
            return;
        }

        methodName = "Load_DocumentType";
        JSONObject jsParameters = new JSONObject();

        try {
            JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "additional/GET_DocumentType", jsParameters.toString());

            JsonToken jsonToken = parser.nextToken();
            if (jsonToken == JsonToken.START_OBJECT) {
                String message = "", tableName = "";
                int statusCode = 0;
                while (jsonToken != JsonToken.END_OBJECT) {
                    jsonToken = parser.nextToken();
                    if (jsonToken == JsonToken.FIELD_NAME) {
                        String headerFieldName = parser.getCurrentName();
                        jsonToken = parser.nextToken();
                        if (headerFieldName.compareToIgnoreCase("status") == 0) parser.getValueAsString("");
                        if (headerFieldName.compareToIgnoreCase("message") == 0) message = parser.getValueAsString("");
                        if (headerFieldName.compareToIgnoreCase("status_code") == 0) statusCode = parser.getValueAsInt(0);
                        if (headerFieldName.compareToIgnoreCase("result") == 0) {
                            responseJson.put("status_code", Integer.toString(statusCode));
                            // Any code other than 200 stops before the database is touched and
                            // forwards the server's message.
                            if (statusCode != 200) {
                                responseJson.put("message", message);

                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
                                return;
                            }
                            ContentValues cvValues = null;
                            while (jsonToken != JsonToken.END_ARRAY) {
                                jsonToken = parser.nextToken();
                                if (jsonToken == JsonToken.START_OBJECT) {
                                    while (jsonToken != JsonToken.END_OBJECT) {
                                        jsonToken = parser.nextToken();
                                        if (jsonToken == JsonToken.FIELD_NAME) {
                                            String fieldName = parser.getCurrentName();
                                            jsonToken = parser.nextToken();
                                            if (fieldName.compareToIgnoreCase("count") == 0) {
                                                responseJson.put("total", parser.getValueAsLong(0));
                                            }
                                            if (fieldName.compareToIgnoreCase("name") == 0) {
                                                tableName = parser.getValueAsString("");
                                            }
                                            if (fieldName.compareToIgnoreCase("data") == 0) {
                                                // Only a table named exactly DocumentType is stored;
                                                // the comparison is case-sensitive, unlike the field
                                                // names.
                                                if (tableName.equals("DocumentType")) {
                                                    db.beginTransactionNonExclusive();
                                                    // Clears the whole account's document types inside
                                                    // the transaction, so a failure before the commit
                                                    // restores them.
                                                    db.delete("document_type", "account_id = ?",new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    responseJson.put("message", optimus.getInstance().getString(R.string.sync_loading_warehouses));
                                                    while (jsonToken != JsonToken.END_ARRAY) {
                                                        jsonToken = parser.nextToken();
                                                        if (jsonToken == JsonToken.START_OBJECT) {
                                                            cvValues = new ContentValues();
                                                            while (jsonToken != JsonToken.END_OBJECT) {
                                                                jsonToken = parser.nextToken();
                                                                if (jsonToken == JsonToken.FIELD_NAME) {
                                                                    fieldName = parser.getCurrentName();
                                                                    jsonToken = parser.nextToken();
                                                                    if (fieldName.compareToIgnoreCase("c1") == 0) cvValues.put("document_type_id", parser.getValueAsLong(0));
                                                                    if (fieldName.compareToIgnoreCase("c2") == 0) cvValues.put("name", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c3") == 0) cvValues.put("description", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c4") == 0) cvValues.put("code", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c5") == 0) cvValues.put("color", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c6") == 0) cvValues.put("data", parser.getValueAsString(""));
                                                                }
                                                            }
                                                            // account_id comes from the current user, not from
                                                            // the response, and is set after the row's fields
                                                            // are read.
                                                            cvValues.put("account_id", optimus.getUser_2().account_id);
                                                            db.insert("document_type", null, cvValues);
                                                            // Broadcasts at rows 0, 250, 500 and so on. With 600
                                                            // rows that gives 0, 250 and 500, then 600 from the
                                                            // final broadcast below.
                                                            if (rowsCurrent % 250 == 0) {
                                                                responseJson.put("current", rowsCurrent);

                                                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
                                                            }
                                                            rowsCurrent++;
                                                        }
                                                    }
                                                    // Committed only after the whole data array has been
                                                    // read.
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    responseJson.put("current", rowsCurrent);

                                                    if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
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
            // Any failure reaches here with the transaction still open; it is ended without
            // success below.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            responseJson.put("status_code", 400);
            responseJson.put("message", e.getMessage());

            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
        }
        // Ends a transaction left open by an exception without marking it successful, so the
        // delete and partial inserts are discarded.
        if (db.inTransaction()) db.endTransaction();
    }

    /**
     * Data loader class for static data synchronization.
     *
     * <p>Pulls data from the API and stores it in the local SQLite database.</p>
     */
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
            data.put("message", optimus.getInstance().getString(R.string.sync_loading_routes));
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
                                                data.put("message", optimus.getInstance().getString(R.string.sync_loading_routes));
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
                    optimus.getInstance().getString(R.string.sync_loading_locations));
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
                                                data.put("message", optimus.getInstance().getString(R.string.sync_loading_locations));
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

    /**
     * Downloads event types and replaces this account's event_type rows with them. When
     * sendProgress is set, progress goes out as SYNCHRONIZATION_PROGRESS_UPDATE broadcasts.
     */
    public static void Load_Event_Types(Boolean forceSync, Boolean sendProgress) {
        Integer current = 0;
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        try {
            progress.put("status_code", 200);
            progress.put("message", optimus.getInstance().getString(R.string.sync_loading_event_types));
            progress.put("total", 0);
            progress.put("current", 0);
            // This sends a copy because progress keeps changing after the broadcast.
            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            methodName = "Load_Event_Types";
            JSONObject jResult = new JSONObject();
            // The request body is always {"doe":0}.
            jResult.put("doe", 0);
            JsonParser jsonParser = new CustomHttpClient().postParser(optimus.URL + "events/GET_Event_Types" , jResult.toString());
            JsonToken token = jsonParser.nextToken();
            // If the response does not start with an object, nothing is written and no further
            // progress is sent.
            if (token == JsonToken.START_OBJECT) {
                String message = "";
                String field_name = "";
                Integer status_code = 0;
                while (token != JsonToken.END_OBJECT) {
                    token = jsonParser.nextToken();
                    if (token == JsonToken.FIELD_NAME) {
                        String current_name = jsonParser.getCurrentName();
                        // the value token is consumed but not kept in "token"
                        jsonParser.nextToken();
                        if (current_name.compareToIgnoreCase("status")==0) jsonParser.getValueAsString("");
                        if (current_name.compareToIgnoreCase("message")==0) message = jsonParser.getValueAsString("");
                        if (current_name.compareToIgnoreCase("status_code")==0) status_code = jsonParser.getValueAsInt(0);
                        // status_code must appear before "result" in the response. Otherwise it is
                        // still 0 and the method returns without writing anything.
                        if (current_name.compareToIgnoreCase("result")==0) {
                            // On this path status_code is sent as text, while the start and the
                            // error path send a number.
                            progress.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                progress.put("message", message);
                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                // No transaction is open yet, so returning here skips nothing that
                                // the final check would need to end.
                                return;
                            }
                            // This is reached with token still FIELD_NAME, because the value token
                            // read above was not stored. So the loop runs, and its first read
                            // gives the first element after the opening bracket.
                            while (token != JsonToken.END_ARRAY) {
                                token = jsonParser.nextToken();
                                if (token == JsonToken.START_OBJECT) {
                                    while (token != JsonToken.END_OBJECT) {
                                        token = jsonParser.nextToken();
                                        if (token == JsonToken.FIELD_NAME) {
                                            current_name = jsonParser.getCurrentName();
                                            jsonParser.nextToken();
                                            // "total" comes from the section's own count field,
                                            // not from the number of rows read.
                                            if (current_name.compareToIgnoreCase("count") == 0) progress.put("total", jsonParser.getValueAsLong(0L));
                                            if (current_name.compareToIgnoreCase("name") == 0) field_name = jsonParser.getValueAsString("");
                                            // Within a section, "name" must come before "data", or
                                            // field_name still holds the previous section's name
                                            // (or ""). Keys match case-insensitively, but the
                                            // section name must match exactly.
                                            if (current_name.compareToIgnoreCase("data") == 0 && field_name.equals("Types")) {
                                                // The delete and the inserts share one transaction,
                                                // so a failure while reading rows rolls back the
                                                // delete and the old rows stay. If the stream ends
                                                // before the data array closes, the exception leaves
                                                // the transaction open until the final check in this
                                                // method ends it without success.
                                                db.beginTransactionNonExclusive();
                                                progress.put("message", optimus.getInstance().getString(R.string.sync_loading_event_types));
                                                // Only rows of the current user's account are
                                                // replaced. Other accounts' rows stay.
                                                db.delete("event_type", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                while (token != JsonToken.END_ARRAY) {
                                                    token = jsonParser.nextToken();
                                                    if (token == JsonToken.START_OBJECT) {
                                                        ContentValues postedValues = new ContentValues();
                                                        // account_id comes from the current user, not from
                                                        // the response.
                                                        postedValues.put("account_id", optimus.getUser_2().account_id);
                                                        // Row values must be scalars. A nested object's
                                                        // END_OBJECT would end this row early.
                                                        while (token != JsonToken.END_OBJECT) {
                                                            token = jsonParser.nextToken();
                                                            if (token == JsonToken.FIELD_NAME) {
                                                                current_name = jsonParser.getCurrentName();
                                                                jsonParser.nextToken();
                                                                // Unknown keys are ignored and missing keys are
                                                                // simply not put. A value that cannot be converted
                                                                // becomes 0 or "".
                                                                if (current_name.compareToIgnoreCase("c7")==0) postedValues.put("type_id", jsonParser.getValueAsLong(0L));
                                                                if (current_name.compareToIgnoreCase("c6")==0) postedValues.put("parent_id", jsonParser.getValueAsLong(0L));
                                                                if (current_name.compareToIgnoreCase("c4")==0) postedValues.put("name", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c3")==0) postedValues.put("code", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c5")==0) postedValues.put("data", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c2")==0) postedValues.put("doe", jsonParser.getValueAsLong(0L));
                                                                if (current_name.compareToIgnoreCase("c1")==0) postedValues.put("active", jsonParser.getValueAsInt(0));
                                                            }
                                                        }
                                                        db.insert("event_type", null, postedValues);
                                                        // This reports the count before the current row, so
                                                        // with 250 rows it broadcasts 0, 100 and 200. The
                                                        // exact total follows after the loop.
                                                        if (current % 100 == 0) { progress.put("current", current); if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null); }
                                                        current = current + 1;
                                                    }
                                                }
                                                db.setTransactionSuccessful();
                                                db.endTransaction();
                                                progress.put("current", current);
                                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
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
            // The exception message may be null, and it is sent as is.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            // Receivers see 400 for any exception, whatever the server sent.
            progress.put("status_code", 400);
            progress.put("message", e.getMessage());
            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
        }
        // This ends only a transaction left open by an exception. It was never marked successful,
        // so its delete and inserts are rolled back. On the normal path the transaction is already
        // ended here.
        if (db.inTransaction()) db.endTransaction();
    }

    /**
     * This parses the same way as Load_Event_Types and has the same ordering rules. It reads the
     * "FreeActionRules" section into product_free_action_rules, replacing only the current
     * account's rows.
     */
    public static void Load_Product_Free_Action_Rules(Boolean forceSync, Boolean sendProgress) {
        Integer current = 0;
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        try {
            progress.put("status_code", 200);
            progress.put("message", optimus.getInstance().getString(R.string.sync_loading_free_action_rules));
            progress.put("total", 0);
            progress.put("current", 0);
            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            methodName = "Load_Product_Free_Action_Rules";
            JSONObject jResult = new JSONObject();
            jResult.put("doe", 0);
            JsonParser jsonParser = new CustomHttpClient().postParser(optimus.URL + "products/GET_Product_Free_Action_Rules" , jResult.toString());
            JsonToken token = jsonParser.nextToken();
            if (token == JsonToken.START_OBJECT) {
                String message = "";
                String field_name = "";
                Integer status_code = 0;
                while (token != JsonToken.END_OBJECT) {
                    token = jsonParser.nextToken();
                    if (token == JsonToken.FIELD_NAME) {
                        String current_name = jsonParser.getCurrentName();
                        // the value token is consumed but not kept in "token"
                        jsonParser.nextToken();
                        if (current_name.compareToIgnoreCase("status")==0) jsonParser.getValueAsString("");
                        if (current_name.compareToIgnoreCase("message")==0) message = jsonParser.getValueAsString("");
                        if (current_name.compareToIgnoreCase("status_code")==0) status_code = jsonParser.getValueAsInt(0);
                        if (current_name.compareToIgnoreCase("result")==0) {
                            progress.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                progress.put("message", message);
                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                return;
                            }
                            while (token != JsonToken.END_ARRAY) {
                                token = jsonParser.nextToken();
                                if (token == JsonToken.START_OBJECT) {
                                    while (token != JsonToken.END_OBJECT) {
                                        token = jsonParser.nextToken();
                                        if (token == JsonToken.FIELD_NAME) {
                                            current_name = jsonParser.getCurrentName();
                                            jsonParser.nextToken();
                                            if (current_name.compareToIgnoreCase("count") == 0) progress.put("total", jsonParser.getValueAsLong(0L));
                                            if (current_name.compareToIgnoreCase("name") == 0) field_name = jsonParser.getValueAsString("");
                                            // The section name must match exactly, and "name" must
                                            // come before "data" in the section.
                                            if (current_name.compareToIgnoreCase("data") == 0 && field_name.equals("FreeActionRules")) {
                                                // The delete and inserts are rolled back together if
                                                // reading fails, through the final check below.
                                                db.beginTransactionNonExclusive();
                                                progress.put("message", optimus.getInstance().getString(R.string.sync_loading_free_action_rules));
                                                db.delete("product_free_action_rules", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                while (token != JsonToken.END_ARRAY) {
                                                    token = jsonParser.nextToken();
                                                    if (token == JsonToken.START_OBJECT) {
                                                        ContentValues postedValues = new ContentValues();
                                                        postedValues.put("account_id", optimus.getUser_2().account_id);
                                                        while (token != JsonToken.END_OBJECT) {
                                                            token = jsonParser.nextToken();
                                                            if (token == JsonToken.FIELD_NAME) {
                                                                current_name = jsonParser.getCurrentName();
                                                                jsonParser.nextToken();
                                                                if (current_name.compareToIgnoreCase("c4")==0) postedValues.put("name", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c3")==0) postedValues.put("code", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c5")==0) postedValues.put("description", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c6")==0) postedValues.put("data", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c2")==0) postedValues.put("doe", jsonParser.getValueAsLong(0L));
                                                                if (current_name.compareToIgnoreCase("c1")==0) postedValues.put("active", jsonParser.getValueAsInt(0));
                                                            }
                                                        }
                                                        db.insert("product_free_action_rules", null, postedValues);
                                                        // This broadcasts at row counts 0, 100, 200 and so
                                                        // on, before the increment.
                                                        if (current % 100 == 0) { progress.put("current", current); if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null); }
                                                        current = current + 1;
                                                    }
                                                }
                                                db.setTransactionSuccessful();
                                                db.endTransaction();
                                                progress.put("current", current);
                                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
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
            progress.put("status_code", 400);
            progress.put("message", e.getMessage());
            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
        }
        // This ends a transaction that an exception left open, without marking it successful.
        if (db.inTransaction()) db.endTransaction();
    }

    /**
     * Synchronizes distributor data from the backend into the local database. The response is read
     * with a streaming JSON parser, so the whole list is never held in memory at once.
     */
    // loads distributors from backend server to the local database, in order to be available offline
    // isSync parameter defines is this complete synchronization (load all items from server)
    // or incremental, when only new or updated items are loaded
    // send_progress_update defines if progress updates are sent through broadcast receivers
    public static void Load_Distributors(Boolean isSync, Boolean send_progress_update)
    {

        // Progress is broadcast when count is a multiple of 100, before the increment. The first
        // report comes after the first record with current 0, the next after the 101st with
        // current 100, and so on. The final count is sent after the commit.
        Integer count = 0;

        // info that is sent to UI through broadcast SYNCHRONIZATION_PROGRESS_UPDATE
        ObjectNode progress = JsonNodeFactory.instance.objectNode();

        // Any network, parse or database exception ends up in the catch below. It is logged and
        // reported with status 400, and an open transaction is rolled back after the catch.
        try
        {
            // prepare progress info for UI update
            progress.put("status_code", 200);                                            // status code shows valid "OK" status to UI
            progress.put("message", optimus.getInstance().getString(R.string.str_initial_load)); // initial message
            progress.put("total", 0);                                                    // total number of records to be processes
            progress.put("current", 0);                                                  // current item being processed

            // send progress update through broadcast
            if(send_progress_update)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);

            // set method name for error handling purposes
            methodName = "Load_Distributors";

            // create parameter object for JSON communication with backend server
            JSONObject parameters = new JSONObject();

            // doe tells backend what was the last sync date, so that only items
            // that were updated after that time are returned (incremental synchronization)
            parameters.put("doe", 0);

            // incremental synchronization
            if(!isSync)
            {
                // query local database for the newest local record date (doe - date of entry)
                Cursor cd = db_readonly.rawQuery("SELECT MAX(doe) FROM distributor WHERE user_id=?", new String[]{Long.toString(optimus.getUser_2().id)});
                // if one record is found, update max date with incremented local doe, so that next sync does not reprocess
                // that same record
                if(cd.moveToFirst())
                    parameters.put("doe", cd.getLong(0)+1000L);
                // A MAX aggregate always returns exactly one row, so moveToFirst succeeds even
                // when the user has no distributors yet. Adding 1000 moves the cutoff past the
                // newest local record: a local maximum of 5000 is sent as doe 6000.
                cd.close();
            }

            String _parameters = parameters.toString();                           // serialize parameters object to string

            // local variables for json parser
            String list_name = "";
            // status_code starts at 0, so unless "status_code" arrives before "result" the
            // response is treated as failed and the method returns with the server message.
            int status_code = 0;
            String message = "";

            // create an instance of http client
            CustomHttpClient http_client = new CustomHttpClient();

            // issue an Http Post Request to GET_Distributors method and return a parser ready to process returned stream
            JsonParser jParser = http_client.postParser(optimus.URL + "distributors/GET_Distributors", _parameters);

            // start parsing json stream
            JsonToken jToken = jParser.nextToken(); // get the first token

            // if received token is not the start of an object, there is nothing to process
            if(jToken != JsonToken.START_OBJECT)
            {
                // This method has not started a transaction yet; this ends one left open on the
                // shared connection. Nothing is broadcast on this path, so the UI keeps the
                // initial message.
                if(db.inTransaction())
                    db.endTransaction();
                return;
            }

            // continue processing document
            // loop until the end of object is reached or error is encountered
            while(jToken != JsonToken.END_OBJECT)
            {
                jToken = jParser.nextToken();     // get next token

                if(jToken == JsonToken.FIELD_NAME)
                {
                        // get field name
                        String currentName = jParser.getCurrentName();
                        // advance to next token (field value)
                        jParser.nextToken();

                        // status info about the response, not needed for processing
                        if(currentName.compareToIgnoreCase("status") == 0)
                            jParser.getValueAsString("");
                        // get message from response
                        if(currentName.compareToIgnoreCase("message") == 0)
                            message = jParser.getValueAsString("");
                        // get status code from response
                        if(currentName.compareToIgnoreCase("status_code") == 0)
                            status_code = jParser.getValueAsInt(0);

                        // result array processing
                        if(currentName.compareToIgnoreCase("result") == 0)
                        {
                            // prepare progress update with status code as text
                            progress.put("status_code", Integer.toString(status_code));

                            // if status code is not 200, report the message and stop
                            if(status_code != 200)
                            {
                                // prepare UI update with status code text
                                progress.put("message", message);

                                // send progress update through broadcast
                                if(send_progress_update)
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);

                                // this is an enforced exit point from the method
                                return;
                            }

                            // process lists in result array
                            while(jToken != JsonToken.END_ARRAY)
                            {
                                jToken = jParser.nextToken();
                                // Within a list object, "name" must come before "data". list_name
                                // is checked when "data" is seen, and otherwise still holds the
                                // previous list's name, or is empty. Only the list named
                                // "Distributors" is stored.
                                if(jToken == JsonToken.START_OBJECT)
                                {
                                    // process list
                                    while(jToken != JsonToken.END_OBJECT)
                                    {
                                        jToken = jParser.nextToken();

                                        if(jToken == JsonToken.FIELD_NAME)
                                        {
                                            currentName = jParser.getCurrentName();
                                            // advance to next token (field value)
                                            jParser.nextToken();

                                            // get record count for processed list
                                            if(currentName.compareToIgnoreCase("count") == 0)
                                                progress.put("total", jParser.getValueAsLong(0L));

                                            // get list name
                                            if(currentName.compareToIgnoreCase("name") == 0)
                                                list_name = jParser.getValueAsString("");

                                            // process items list
                                            if(currentName.compareToIgnoreCase("data") == 0)
                                            {
                                                // process distributor list
                                                if(list_name.equals("Distributors"))
                                                {
                                                    // start database transaction
                                                    db.beginTransactionNonExclusive();

                                                    // prepare progress update with loading message
                                                    progress.put("message", optimus.getInstance().getString(R.string.str_initial_load));

                                                    // create database statement prototypes for distribution_product_association
                                                    SQLiteStatement dpa_insert = db.compileStatement_2("INSERT INTO  distribution_product_association (distributor_id, product_id, priority )  VALUES (?, ?, ?)");

                                                    // One transaction covers the whole Distributors
                                                    // array, so distributors and their associations are
                                                    // committed together at the end. Any exception skips
                                                    // setTransactionSuccessful, and the final
                                                    // inTransaction check rolls back everything written
                                                    // for this list.
                                                    while(jToken != JsonToken.END_ARRAY)
                                                    {
                                                        jToken = jParser.nextToken();
                                                        // Each distributor is written only after all of its
                                                        // fields are read: update by distributor_id first,
                                                        // insert when no row matched. Fields absent from the
                                                        // object are not in cv, so an update leaves those
                                                        // columns unchanged.
                                                        if(jToken == JsonToken.START_OBJECT)
                                                        {
                                                            // create an object to store the record
                                                            ContentValues cv = new ContentValues();
                                                            // Every stored row gets the current user's
                                                            // account_id and sync = 1, whatever the server
                                                            // sends.
                                                            cv.put("account_id", optimus.getUser_2().account_id);
                                                            cv.put("sync", 1);

                                                            // process object
                                                            while(jToken != JsonToken.END_OBJECT)
                                                            {
                                                                jToken = jParser.nextToken();

                                                                if(jToken == JsonToken.FIELD_NAME)
                                                                {
                                                                    currentName = jParser.getCurrentName();

                                                                    // advance to next token (field value)
                                                                    jParser.nextToken();

                                                                    // put values into prepared object
                                                                    if(currentName.compareToIgnoreCase("c12") == 0)
                                                                        cv.put("distributor_id", jParser.getValueAsLong(0L));
                                                                    if(currentName.compareToIgnoreCase("c4") == 0)
                                                                        cv.put("name", jParser.getValueAsString(""));
                                                                    if(currentName.compareToIgnoreCase("c3") == 0)
                                                                        cv.put("code", jParser.getValueAsString(""));
                                                                    if(currentName.compareToIgnoreCase("c13") == 0)
                                                                        cv.put("description", jParser.getValueAsString(""));
                                                                    if(currentName.compareToIgnoreCase("c5") == 0)
                                                                        cv.put("client_id", jParser.getValueAsLong(0L));
                                                                    if(currentName.compareToIgnoreCase("c6") == 0)
                                                                        cv.put("data", jParser.getValueAsString(""));
                                                                    if(currentName.compareToIgnoreCase("c8") == 0)
                                                                        cv.put("latitude", jParser.getValueAsLong(0L));
                                                                    if(currentName.compareToIgnoreCase("c9") == 0)
                                                                        cv.put("longitude", jParser.getValueAsLong(0L));
                                                                    if(currentName.compareToIgnoreCase("c2") == 0)
                                                                        cv.put("doe", jParser.getValueAsLong(0L));
                                                                    if(currentName.compareToIgnoreCase("c1") == 0)
                                                                        cv.put("active", jParser.getValueAsInt(0));
                                                                    if(currentName.compareToIgnoreCase("c7") == 0)
                                                                        cv.put("priority", jParser.getValueAsInt(0));
                                                                    if(currentName.compareToIgnoreCase("c11") == 0)
                                                                        cv.put("user_id", jParser.getValueAsLong(0L));

                                                                    // The delete and every association insert read
                                                                    // distributor_id from cv, so c12 must appear before
                                                                    // l0 in the object, or there is no id to delete or
                                                                    // bind by. The delete makes l0 a full replacement:
                                                                    // an empty l0 array clears the distributor's
                                                                    // associations, while an object without l0 leaves
                                                                    // them untouched.
                                                                    if(currentName.compareToIgnoreCase("l0") == 0)
                                                                    {
                                                                        // first delete all items from this distributor
                                                                        db.delete("distribution_product_association", "distributor_id = ?", new String[]{cv.getAsString("distributor_id")});
                                                                        // then create new ones
                                                                        while(jToken != JsonToken.END_ARRAY)
                                                                        {
                                                                            // jToken is still FIELD_NAME on entry, so the loop
                                                                            // always starts. Non-object tokens such as
                                                                            // START_ARRAY are skipped.
                                                                            jToken = jParser.nextToken();
                                                                            if(jToken == JsonToken.START_OBJECT)
                                                                            {
                                                                                // process object
                                                                                while(jToken != JsonToken.END_OBJECT)
                                                                                {
                                                                                    jToken = jParser.nextToken();

                                                                                    if(jToken == JsonToken.FIELD_NAME)
                                                                                    {
                                                                                        currentName = jParser.getCurrentName();

                                                                                        // advance to next token (field value)
                                                                                        jParser.nextToken();

                                                                                        // get field values from server response
                                                                                        if(currentName.compareToIgnoreCase("c0") == 0)
                                                                                            dpa_insert.bindLong(2, jParser.getValueAsLong(0L));
                                                                                        // Inside an association object c1 is the priority,
                                                                                        // not the active flag it means at distributor level;
                                                                                        // c0 is bound as product_id.
                                                                                        if(currentName.compareToIgnoreCase("c1") == 0)
                                                                                            dpa_insert.bindLong(3, jParser.getValueAsLong(0L));
                                                                                    }
                                                                                }
                                                                                // finally execute insert statement
                                                                                dpa_insert.bindLong(1, cv.getAsLong("distributor_id"));
                                                                                dpa_insert.execute();
                                                                                // Clearing after each row means an association
                                                                                // object missing c0 or c1 inserts NULL for that
                                                                                // column instead of repeating the previous row's
                                                                                // value.
                                                                                dpa_insert.clearBindings();
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // after object is processed save it to database
                                                            // update object in the database
                                                            int rows = db.update("distributor", cv, "distributor_id = ?", new String[]{cv.getAsString("distributor_id")});
                                                            // if no rows were affected, this is a completely new entry
                                                            if(rows == 0)
                                                                // insert object
                                                                db.insert("distributor", null, cv);

                                                            // report progress every 100 records
                                                            if((count % 100) == 0)
                                                            {
                                                                // prepare UI update
                                                                progress.put("current", count);
                                                                // send progress update through broadcast
                                                                if(send_progress_update)
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                                            }
                                                            // increase counter
                                                            count++;
                                                        }
                                                    }
                                                    // Reached only when the whole data array was parsed
                                                    // without an exception.
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();

                                                    // prepare UI update
                                                    progress.put("current", count);
                                                    // send progress update through broadcast
                                                    if(send_progress_update)
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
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
        catch(Exception ex)
        {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);

            // prepare UI update
            progress.put("status_code", 400);
            // getMessage may be null. status_code is a number here and in the initial update, but
            // text once "result" was reached, so receivers must accept both types.
            progress.put("message", ex.getMessage());

            if(send_progress_update)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
        }
        // no matter what happens, if transaction is started, it will be aborted now
        if(db.inTransaction())
            db.endTransaction();
    }

    /**
     * Downloads the process list for the current user and replaces that user's rows in the process
     * table. Returns the number of rows inserted, or 0 if the response is not a JSON object or its
     * status_code is not 200. When showProgress is true, progress is broadcast as it goes.
     */
    public static Integer Load_Processes(Boolean reset, Boolean showProgress){
        Integer counter = 0;

        // Every broadcast sends a deep copy, so later puts on this node do not change a snapshot
        // already sent.
        ObjectNode his_progress = JsonNodeFactory.instance.objectNode();

        try {
            his_progress.put("status_code", 200);
            his_progress.put("message", optimus.getInstance().getString(R.string.sync_loading_processes));
            his_progress.put("total", 0);
            his_progress.put("current", 0);

            if (showProgress)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", his_progress.deepCopy(), null);

            methodName = "Load_Processes";
            // Parameters
            JSONObject json_parameters = new JSONObject();

            // Timestamp (int)
            json_parameters.put("doe", 0);

            try {
                // HTTP
                CustomHttpClient client = new CustomHttpClient();
                JsonParser jParser;

                // Post web method
                jParser = client.postParser(optimus.URL + "process/GET_Process", json_parameters.toString());
                // The body must start with a JSON object; any other first token skips all parsing
                // and returns 0.
                JsonToken jToken = jParser.nextToken();

                // Current values
                Integer status_code = 0;
                String message = "";
                String param_name = "";

                if(jToken == JsonToken.START_OBJECT) {
                    while (jToken != JsonToken.END_OBJECT) {
                        jToken = jParser.nextToken();
                        if (jToken == JsonToken.FIELD_NAME) {
                            String param_key = jParser.getCurrentName();
                            jParser.nextToken();  //Moving to value

                            /* Reading status */
                            if (param_key.compareToIgnoreCase("status") == 0)
                            {
                                jParser.getValueAsString("");
                            }

                            if (param_key.compareToIgnoreCase("message") == 0)
                            {
                                message = jParser.getValueAsString("");
                            }

                            if (param_key.compareToIgnoreCase("status_code") == 0)
                            {
                                status_code = jParser.getValueAsInt(0);
                            }

                            /* Fetch the data result */
                            if (param_key.compareToIgnoreCase("result") == 0)
                            {
                                // status_code and message are only checked when the "result" key
                                // is reached. They must come before "result" in the response, or
                                // status_code is still 0 here and the method returns without
                                // loading anything.
                                his_progress.put("status_code", Integer.toString(status_code));

                                if (status_code != 200) {
                                    his_progress.put("message", message);

                                    if (showProgress)
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", his_progress.deepCopy(), null);

                                    // This exits before any transaction is opened, so the table is
                                    // left unchanged.
                                    return counter;
                                }

                                /* Enumerating array of objects */
                                while (jToken != JsonToken.END_ARRAY) {
                                    jToken = jParser.nextToken();
                                    if(jToken == JsonToken.START_OBJECT) {

                                        /* Fetching result properties */
                                        while (jToken != JsonToken.END_OBJECT) {
                                            jToken = jParser.nextToken();
                                            if (jToken == JsonToken.FIELD_NAME) {
                                                param_key = jParser.getCurrentName();
                                                jParser.nextToken();  //Moving to value

                                                if (param_key.compareToIgnoreCase("count") == 0)
                                                {
                                                    // "total" lets the receiver show progress as current
                                                    // out of total.
                                                    his_progress.put("total", jParser.getValueAsLong(0));
                                                }

                                                if (param_key.compareToIgnoreCase("name") == 0)
                                                {
                                                    param_name = jParser.getValueAsString("");
                                                }


                                                /* Fetching data */
                                                if (param_key.compareToIgnoreCase("data") == 0 && param_name.equals("Process"))
                                                {
                                                    ContentValues row;

                                                    // The DELETE and all inserts share one transaction,
                                                    // so the old rows disappear only if the whole array
                                                    // is stored.
                                                    db.beginTransactionNonExclusive();

                                                    // Resetting process table
                                                    db.execSQL("DELETE FROM process " +
                                                            "WHERE account_id = " + optimus.getUser_2().account_id + " " +
                                                            "AND user_id = " + optimus.getUser_2().id);

                                                    his_progress.put("message", optimus.getInstance().getString(R.string.sync_loading_processes));

                                                    /* Parsing data tokens */
                                                    while (jToken != JsonToken.END_ARRAY) {
                                                        jToken = jParser.nextToken();
                                                        if (jToken == JsonToken.START_OBJECT) {

                                                            /* Fetch row */
                                                            row = new ContentValues();
                                                            row.put("account_id", Long.valueOf(optimus.getUser_2().account_id));
                                                            row.put("user_id", Long.valueOf(optimus.getUser_2().id));
                                                            // Every row loaded here is stored with sync set to
                                                            // 1.
                                                            row.put("sync", 1);

                                                            while (jToken != JsonToken.END_OBJECT) {
                                                                jToken = jParser.nextToken();
                                                                if (jToken == JsonToken.FIELD_NAME) {
                                                                    String field = jParser.getCurrentName();
                                                                    jParser.nextToken();  //Moving to value

                                                                    // Keys absent from an element are left out of the
                                                                    // row. Values that cannot be converted fall back to
                                                                    // the defaults given (active becomes 1, numbers
                                                                    // become 0, text becomes empty).
                                                                    if (field.compareToIgnoreCase("c2") == 0)
                                                                        row.put("doe", jParser.getValueAsLong(0));

                                                                    if (field.compareToIgnoreCase("c1") == 0)
                                                                        row.put("active", jParser.getValueAsInt(1));

                                                                    if (field.compareToIgnoreCase("c3") == 0)
                                                                        row.put("data", jParser.getValueAsString(""));

                                                                    if (field.compareToIgnoreCase("c4") == 0)
                                                                        row.put("process_id", jParser.getValueAsLong(0));

                                                                    if (field.compareToIgnoreCase("c7") == 0)
                                                                        row.put("name", jParser.getValueAsString(""));

                                                                    if (field.compareToIgnoreCase("c5") == 0)
                                                                        row.put("code", jParser.getValueAsString(""));

                                                                    if (field.compareToIgnoreCase("c6") == 0)
                                                                        row.put("description", jParser.getValueAsString(""));
                                                                }
                                                            }

                                                            db.insert("process", null, row);

                                                            // counter is checked before it is incremented, so
                                                            // the first row always broadcasts. For example, 250
                                                            // rows broadcast current 0, 100 and 200, then 250
                                                            // after the commit.
                                                            if (counter % 100 == 0) {
                                                                his_progress.put("current", counter);

                                                                if (showProgress)
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", his_progress.deepCopy(), null);
                                                            }

                                                            counter++;
                                                        }
                                                    }

                                                    /* Let's commit all changes now */
                                                    db.setTransactionSuccessful();
                                                    // After setTransactionSuccessful, this commits, so
                                                    // inTransaction() is false at the end of the method.
                                                    db.endTransaction();

                                                    his_progress.put("current", counter);

                                                    if (showProgress)
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", his_progress.deepCopy(), null);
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
                // Parse, network or database errors are reported with status_code 400 and the
                // exception message.
                optimus.AddError(className + " " + methodName, e.getMessage(), e);
                his_progress.put("status_code", 400);
                his_progress.put("message", e.getMessage());

                if (showProgress)
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", his_progress.deepCopy(), null);
            }
        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            his_progress.put("status_code", 400);
            his_progress.put("message", e.getMessage());

            if (showProgress)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", his_progress.deepCopy(), null);
        }

        // This is reached with a transaction open only if an exception interrupted the inserts.
        // Ending it without setTransactionSuccessful rolls back both the inserts and the DELETE,
        // so the previous process rows survive a failed sync.
        if (db.inTransaction())
            db.endTransaction();

        return counter;
    }

    // Fetches message rows from the server, stores them locally and returns the messages
    // that need to be announced to the user.
    public static ArrayNode Load_Messages(Boolean source_full_sync, Boolean source_status_update)
    {
        ArrayNode messages = JsonNodeFactory.instance.arrayNode();
        Integer count = 0;
        ObjectNode progress_update = JsonNodeFactory.instance.objectNode();
        try
        {
            progress_update.put("status_code", 200);
            progress_update.put("message", optimus.getInstance().getString(R.string.sync_loading_messages));
            progress_update.put("total", 0);
            progress_update.put("current", 0);
            if (source_status_update)
            {
                // A copy is sent because progress_update keeps changing after each broadcast.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress_update.deepCopy(), null);
            }

            // methodName is static and shared; it only labels the error log entry.
            methodName = "Load_Messages";

            JSONObject json=new JSONObject();

            // dou 0 requests every message; the incremental branch below overrides it unless this
            // is a full sync.
            json.put("dou",0L);
            json.put("groups", TextUtils.join(",",optimus.getUser_2().group_list));
            // An empty group list is sent as "-1" so the server always receives a non-empty groups
            // value.
            if (TextUtils.isEmpty(json.getString("groups"))) {json.put("groups","-1");}

            Long _dou = 0L;

            if (!source_full_sync)
            {
                Cursor _cursor = db_readonly.rawQuery("SELECT MAX(dou) FROM message WHERE sync = 1 AND account_id = ? ", new String[]{Long.toString(optimus.getUser_2().account_id)});
                // Only rows with sync = 1 count, so rows changed locally (sync 0) do not move the
                // start point. The request asks for rows after the newest synced one, e.g. a
                // newest dou of 1700 requests dou 1701.
                if (_cursor.moveToFirst())  { _dou = _cursor.getLong(0);json.put("dou",_dou + 1);}
                _cursor.close();
            }

            // Document ids for the account are loaded once before parsing for the type 3 / option
            // 8 check below.
            ArrayList<Long> documents = new ArrayList<Long>();
            Cursor _cursor = db_readonly.rawQuery("SELECT document_id FROM document WHERE account_id = ? ", new String[]{Long.toString(optimus.getUser_2().account_id)});
            while (_cursor.moveToNext()) { documents.add(_cursor.getLong(0)); }
            _cursor.close();

            JsonParser parser = null;
            String url = optimus.URL + "message/GET_Messages";
            CustomHttpClient httpClient = new CustomHttpClient();
            parser = httpClient.postParser(url, json.toString());

            JsonToken _token = parser.nextToken();
            String message = "";
            String name = "";
            int status_code = 0;
            // A response that does not start with an object is ignored, and an empty array is
            // returned.
            if (_token == JsonToken.START_OBJECT)
            {
                while (_token != JsonToken.END_OBJECT)
                {
                    _token = parser.nextToken();
                    if (_token == JsonToken.FIELD_NAME)
                    {
                        String _field_name = parser.getCurrentName();
                        _token = parser.nextToken();
                        // The status value is read but not used; status_code decides success.
                        if (_field_name.compareToIgnoreCase("status") == 0) { parser.getValueAsString(""); }
                        if (_field_name.compareToIgnoreCase("message") == 0) { message = parser.getValueAsString(""); }
                        if (_field_name.compareToIgnoreCase("status_code") == 0) { status_code = parser.getValueAsInt(0); }
                        if (_field_name.compareToIgnoreCase("result") == 0)
                        {
                            // status_code must come before "result" in the response; if it comes
                            // later, status_code is still 0 and the whole result is treated as an
                            // error.
                            progress_update.put("status_code", Integer.toString(status_code));
                            if (status_code == 200)
                            {
                                // Each element of the result array is a block with count, name and
                                // data fields.
                                while (_token != JsonToken.END_ARRAY)
                                {
                                    _token = parser.nextToken();

                                    if (_token == JsonToken.START_OBJECT)
                                    {
                                        while (_token != JsonToken.END_OBJECT)
                                        {
                                            _token = parser.nextToken();
                                            if (_token == JsonToken.FIELD_NAME)
                                            {
                                                _field_name = parser.getCurrentName();
                                                _token = parser.nextToken();
                                                // The block's count becomes the total for progress
                                                // broadcasts.
                                                if (_field_name.compareToIgnoreCase("count") == 0) { progress_update.put("total", parser.getValueAsLong(0L)); }
                                                if (_field_name.compareToIgnoreCase("name") == 0) { name = parser.getValueAsString(""); }

                                                // "name" must precede "data" within the same block.
                                                // Only the block named "Messages" is stored; other
                                                // blocks are skipped.
                                                if ((_field_name.compareToIgnoreCase("data") == 0) && (name.equals("Messages")))
                                                {
                                                    // All rows of the block are written inside batched
                                                    // transactions, committed every 250 rows and at the
                                                    // end.
                                                    db.beginTransactionNonExclusive();
                                                    progress_update.put("message", optimus.getInstance().getString(R.string.sync_loading_messages));
                                                    while (_token != JsonToken.END_ARRAY)
                                                    {
                                                        _token = parser.nextToken();
                                                        if (_token == JsonToken.START_OBJECT)
                                                        {
                                                            ContentValues cv = new ContentValues();
                                                            cv.put("account_id", optimus.getUser_2().account_id);
                                                            // New rows start as synced with the server; the
                                                            // delivery branch below resets this to 0 when the
                                                            // row is changed locally.
                                                            cv.put("sync", 1);
                                                            while (_token != JsonToken.END_OBJECT)
                                                            {
                                                                _token = parser.nextToken();
                                                                if (_token == JsonToken.FIELD_NAME)
                                                                {
                                                                    _field_name = parser.getCurrentName();
                                                                    _token = parser.nextToken();

                                                                    if (_field_name.compareToIgnoreCase("c0") == 0) { cv.put("message_id", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c1") == 0) { cv.put("option_id", parser.getValueAsInt(0)); }
                                                                    if (_field_name.compareToIgnoreCase("c2") == 0) { cv.put("data", parser.getValueAsString("")); }
                                                                    if (_field_name.compareToIgnoreCase("c3") == 0) { cv.put("type_id", parser.getValueAsInt(0)); }
                                                                    if (_field_name.compareToIgnoreCase("c4") == 0) { cv.put("sender_id", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c5") == 0) { cv.put("receiver_id", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c6") == 0) { cv.put("group_id", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c8") == 0) { cv.put("doe", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c9") == 0) { cv.put("dos", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c10") == 0) { cv.put("active", parser.getValueAsInt(0)); }
                                                                    if (_field_name.compareToIgnoreCase("c11") == 0) { cv.put("dou", parser.getValueAsLong(0L)); }
                                                                    if (_field_name.compareToIgnoreCase("c12") == 0) { cv.put("uid", parser.getValueAsString("")); }
                                                                }
                                                            }
//---------------------------------------------------------------------------------------------------------------------------
                                                            if ((cv.getAsLong("sender_id").longValue() != optimus.getUser_2().id))
                                                            {
                                                                // Only messages from other users reach this branch.
                                                                // The current user's own messages are stored as
                                                                // received, with no delivery receipt and no
                                                                // notification.
                                                                JsonNode json_data = optimus.mapperTemp.readTree(cv.getAsString("data"));

                                                                Boolean delivered = false;
                                                                Boolean read = false;
                                                                // The message's active flag decides whether an
                                                                // unread message may be announced.
                                                                boolean notify = cv.getAsBoolean("active");

                                                                // delivered and read hold receipt entries keyed by
                                                                // user_id_d and user_id_r. A match for the current
                                                                // user means that step already happened on some
                                                                // device.
                                                                Iterator<JsonNode> iterator = json_data.get("delivered").iterator();
                                                                while (iterator.hasNext())
                                                                {
                                                                    JsonNode _element = iterator.next();
                                                                    if (_element.get("user_id_d").asLong() == optimus.getUser_2().id)
                                                                    {
                                                                        delivered = true;
                                                                        break;
                                                                    }
                                                                }

                                                                iterator = json_data.get("read").iterator();
                                                                while (iterator.hasNext())
                                                                {
                                                                    JsonNode _element = iterator.next();
                                                                    if (_element.get("user_id_r").asLong() == optimus.getUser_2().id)
                                                                    {
                                                                        read = true;
                                                                        break;
                                                                    }
                                                                }

                                                                // For type 3 with option 8, receiver_id refers to a
                                                                // document. If that document is not stored for this
                                                                // account, the message counts as read and is never
                                                                // announced.
                                                                if ((cv.getAsInteger("type_id") == 3) && (cv.getAsInteger("option_id") == 8))
                                                                {
                                                                    if (!documents.contains(cv.getAsLong("receiver_id")))
                                                                    {
                                                                        read = true;
                                                                    }
                                                                }

                                                                // On the first sighting for this user, a delivery
                                                                // receipt is appended. Setting sync to 0 and doe to
                                                                // now marks the row as changed locally. This also
                                                                // keeps it out of the MAX(dou) start point.
                                                                if (!delivered)
                                                                {
                                                                    ObjectNode _recipient = JsonNodeFactory.instance.objectNode();
                                                                    _recipient.put("user_id_d", optimus.getUser_2().id);
                                                                    _recipient.put("user_name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);
                                                                    _recipient.put("dt", System.currentTimeMillis());
                                                                    // Coordinates are stored as integer degrees times
                                                                    // 1E7, e.g. 43.8563 becomes 438563000.
                                                                    _recipient.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1E7));
                                                                    _recipient.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1E7));

                                                                    ((ArrayNode) json_data.get("delivered")).add(_recipient);
                                                                    cv.put("data", json_data.toString());
                                                                    cv.put("sync", 0);
                                                                    cv.put("doe", System.currentTimeMillis());
                                                                }

                                                                // Only messages that are neither read nor inactive
                                                                // go into the returned list.
                                                                if (!read && notify)
                                                                {
                                                                    ObjectNode _message = JsonNodeFactory.instance.objectNode();
                                                                    _message.put("user_name", json_data.get("created").get("user_name").asText());
                                                                    _message.put("user_id", cv.getAsLong("sender_id"));
                                                                    _message.put("receiver_id", cv.getAsLong("receiver_id"));
                                                                    _message.put("dt", json_data.get("created").get("dt").asLong());
                                                                    _message.put("message", json_data.get("message").asText());
                                                                    _message.put("message_id", cv.getAsLong("message_id"));
                                                                    _message.put("group_id", cv.getAsLong("group_id"));
                                                                    _message.put("type_id", cv.getAsInteger("type_id"));
                                                                    _message.put("option_id", cv.getAsInteger("option_id"));

                                                                    messages.add(_message);
                                                                }
                                                            }
//---------------------------------------------------------------------------------------------------------------------------
                                                            // Update the row, insert it when it does not exist yet
                                                            int recordCount = db.update("message", cv, "message_id = ? ", new String[]{cv.getAsString("message_id")});
                                                            // An update that touched no row means the message is
                                                            // new, so it is inserted with the same values.
                                                            if (recordCount == 0) { db.insert("message", null, cv); }

                                                            // count starts at 0, so the first stored row is
                                                            // committed on its own and then every 250th (rows 0,
                                                            // 250, 500, ...). Each commit closes the batch and
                                                            // opens a new transaction, so rows already committed
                                                            // stay if a later row fails, and a progress
                                                            // broadcast goes out per batch.
                                                            if (count % 250 == 0)
                                                            {
                                                                db.setTransactionSuccessful();     // Transaction is successful and should be committed
                                                                db.endTransaction();

                                                                db.beginTransactionNonExclusive();

                                                                progress_update.put("current", count);
                                                                if (source_status_update)
                                                                {
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress_update.deepCopy(), null);
                                                                }
                                                            }
                                                            // count includes every stored row, including the
                                                            // user's own messages, so progress matches the
                                                            // server's total.
                                                            count++;
                                                        }
                                                    }

                                                    // Commits the last partial batch; a block with no
                                                    // rows commits an empty transaction.
                                                    db.setTransactionSuccessful();     // Transaction is successful and should be committed
                                                    db.endTransaction();

                                                    progress_update.put("current", count);
                                                    if (source_status_update)
                                                    {
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress_update.deepCopy(), null);
                                                    }

                                                    // DL_Messages.Sync runs only when at least one
                                                    // message is to be announced.
                                                    if (messages.size() > 0)
                                                    {
                                                        DL_Messages.Sync();
                                                        // A full sync stores messages but does not broadcast
                                                        // MESSAGE_RECEIVED; only incremental syncs do.
                                                        if (!source_full_sync)
                                                        {
                                                            Common.send_broadcast("MESSAGE_RECEIVED", null, messages);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // A non-200 status stops parsing. The server's message is
                                // broadcast and nothing from the result is stored.
                                progress_update.put("message", message);
                                if (source_status_update)
                                {
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress_update.deepCopy(), null);
                                }
                                return messages;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and reported as status 400. Messages collected before the
            // failure are still returned.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            progress_update.put("status_code", 400);
            progress_update.put("message", e.getMessage());
            if (source_status_update)
            {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress_update.deepCopy(), null);
            }
        }

        // After an exception the batch transaction can still be open. Ending it without
        // setTransactionSuccessful rolls back only the rows since the last batch commit.
        if (db.inTransaction())
        {
            db.endTransaction();
        }
        return messages;
    }

    /**
     * Streams synchronization responses from the server and writes them into the local database
     * through one shared handle. Progress and errors go out as SYNCHRONIZATION_PROGRESS_UPDATE
     * broadcasts.
     */
    /**
     * Posts to attributes/GET_Attributes and rebuilds the current account's attributes, their
     * values and the value logs from the reply. The reply is expected to be an object with status,
     * message, status_code and obj, where obj is an array of items holding count, name and data.
     */
    public static void Load_Attributes(Boolean isAsync, Boolean is_broadcast_enabled){

        Integer current = 0;

        ObjectNode jsonObj = JsonNodeFactory.instance.objectNode();

        try{

            jsonObj.put("status_code", 200);
            jsonObj.put("message", optimus.getInstance().getString(R.string.sync_loading_attributes));
            jsonObj.put("total", 0);
            jsonObj.put("current", 0);

            if(is_broadcast_enabled) {
                // Every broadcast sends a deep copy, so later puts on jsonObj cannot change a
                // payload that was already sent.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
            }

            methodName = "Load_Attributes";

            JSONObject params = new JSONObject();
            // Sent as 0 on every call.
            params.put("dt", 0);

            try {

                CustomHttpClient client = new CustomHttpClient();
                JsonParser p = client.postParser(optimus.URL + "attributes/GET_Attributes", params.toString());

                String message = "", itemName = "";
                Integer status_code = 0;
                SQLiteStatement s, sv, svl;
                long attribute_id = 0, attribute_value_id = 0;

                // The reply is read token by token, and rows are written as they arrive rather
                // than after the whole body is parsed.
                JsonToken obj = p.nextToken();
                if (obj == JsonToken.START_OBJECT) {

                    // Start the Loop
                    while (obj != JsonToken.END_OBJECT) {

                        obj = p.nextToken();
                        if (obj == JsonToken.FIELD_NAME) {

                            String key = p.getCurrentName();
                            p.nextToken();
                            if (key.compareToIgnoreCase("status")==0){
                                // The status value is read and ignored; only status_code decides
                                // whether the data is used.
                                p.getValueAsString("");
                            }
                            if (key.compareToIgnoreCase("message")==0){
                                message = p.getValueAsString("");
                            }
                            if (key.compareToIgnoreCase("status_code")==0){
                                status_code = p.getValueAsInt(0);
                            }

                            // The status check runs when obj is reached, so status_code must come
                            // before obj in the reply. If obj comes first, status_code is still 0
                            // and the method returns without storing anything.
                            if (key.compareToIgnoreCase("obj")==0){

                                // From here the status_code field is text. The first broadcast and
                                // the error broadcasts carry it as a number.
                                jsonObj.put("status_code",Integer.toString(status_code));

                                if (status_code != 200) {
                                    jsonObj.put("message", message);

                                    if(is_broadcast_enabled) {
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
                                    }

                                    // No transaction has been opened at this point, so returning
                                    // here leaves the stored attributes untouched.
                                    return;
                                }

                                // Start the inner Loop
                                while (obj != JsonToken.END_ARRAY) {

                                    obj = p.nextToken();
                                    if (obj == JsonToken.START_OBJECT) {

                                        while (obj != JsonToken.END_OBJECT) {

                                            obj = p.nextToken();
                                            if (obj == JsonToken.FIELD_NAME) {

                                                key = p.getCurrentName();
                                                p.nextToken();

                                                if (key.compareToIgnoreCase("count")==0) {

                                                    jsonObj.put("total", p.getValueAsLong(0L));

                                                }

                                                // Within an item, name must come before data.
                                                // Otherwise itemName still holds the previous item's
                                                // name, or is empty, and the data is not stored.
                                                if (key.compareToIgnoreCase("name")==0) {

                                                    itemName = p.getValueAsString("");

                                                }

                                                if (key.compareToIgnoreCase("data")==0) {

                                                    if (itemName.equals("Attributes")) {

                                                        // All attributes of the current account are deleted
                                                        // and then reinserted inside one transaction. If
                                                        // anything fails before commit, the delete is undone
                                                        // at the end of the method and the old rows stay.
                                                        // Rows with other account ids are never touched.
                                                        db.beginTransactionNonExclusive();
                                                        db.delete("attribute","account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                        // Each statement is compiled once and reused for
                                                        // every row. clearBindings after each execute
                                                        // ensures that a column missing from the next row is
                                                        // bound as NULL instead of keeping the previous
                                                        // row's value.
                                                        s = db.compileStatement_2("INSERT INTO attribute (attribute_id, name, account_id, description, active, option_id, data, doe, sync) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
                                                        sv = db.compileStatement_2("INSERT INTO attribute_value (attribute_value_id, attribute_id, name, description, data, active, doe, sync) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
                                                        svl = db.compileStatement_2("INSERT INTO attribute_value_log (attribute_value_log_id, attribute_value_id, attribute_id, item_id, data, active, doe, sync) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

                                                        jsonObj.put("message", optimus.getInstance().getString(R.string.sync_saving_attribute_values));
                                                        // Resets the ids so that values and logs are tied
                                                        // only to ids read in this run.
                                                        attribute_id = 0;
                                                        attribute_value_id = 0;

                                                        while (obj != JsonToken.END_ARRAY) {
                                                            obj = p.nextToken();
                                                            if (obj == JsonToken.START_OBJECT) {
                                                                // Get the columns
                                                                String column = "";

                                                                while (obj != JsonToken.END_OBJECT) {
                                                                    obj = p.nextToken();
                                                                    if (obj == JsonToken.FIELD_NAME) {
                                                                        column = p.getCurrentName();
                                                                        p.nextToken();
                                                                        // Attribute fields are positional. c0 is
                                                                        // attribute_id, c1 name, c2 account_id, c3
                                                                        // description, c4 active, c5 option_id, c6 data and
                                                                        // c7 doe. These letters do not mean the same columns
                                                                        // as in Load_Tags.
                                                                        if (column.compareToIgnoreCase("c0")==0){
                                                                            s.bindLong(1, p.getValueAsLong(0L));
                                                                            // attribute_id is kept so that the nested values and
                                                                            // logs can be bound to it.
                                                                            attribute_id = p.getValueAsLong(0L);
                                                                        }
                                                                        if (column.compareToIgnoreCase("c1")==0){
                                                                            s.bindString(2, p.getValueAsString(""));
                                                                        }
                                                                        if (column.compareToIgnoreCase("c2")==0){
                                                                            s.bindLong(3, p.getValueAsLong(0L));
                                                                        }
                                                                        if (column.compareToIgnoreCase("c3")==0){
                                                                            s.bindString(4, p.getValueAsString(""));
                                                                        }
                                                                        if (column.compareToIgnoreCase("c4")==0){
                                                                            s.bindLong(5, p.getValueAsInt(0));
                                                                        }
                                                                        if (column.compareToIgnoreCase("c5")==0){
                                                                            s.bindLong(6, p.getValueAsLong(0L));
                                                                        }
                                                                        if (column.compareToIgnoreCase("c6")==0){
                                                                            s.bindString(7, p.getValueAsString(""));
                                                                        }
                                                                        if (column.compareToIgnoreCase("c7")==0){
                                                                            s.bindLong(8, p.getValueAsLong(0L));
                                                                        }
                                                                        // The attribute row is executed only when l0 is
                                                                        // reached, so l0 must be its last field. An
                                                                        // attribute without l0 is never inserted. A field
                                                                        // after l0 would bind into the next attribute's row.
                                                                        if (column.compareToIgnoreCase("l0")==0){
                                                                            s.bindLong(9, 1L);
                                                                            s.execute();
                                                                            s.clearBindings();
                                                                            // Only values of attribute ids present in the reply
                                                                            // are cleared before their fresh copies are
                                                                            // inserted.
                                                                            db.delete("attribute_value","attribute_id = ?", new String[]{Long.toString(attribute_id)});
                                                                            // Get the attribute values
                                                                            while (obj != JsonToken.END_ARRAY) {
                                                                                obj = p.nextToken();
                                                                                if (obj == JsonToken.START_OBJECT) {

                                                                                    while (obj != JsonToken.END_OBJECT) {
                                                                                        obj = p.nextToken();
                                                                                        if (obj == JsonToken.FIELD_NAME) {
                                                                                            column = p.getCurrentName();
                                                                                            p.nextToken();
                                                                                            // getValueAsLong does not advance the parser, so
                                                                                            // reading the same token twice returns the same id.
                                                                                            if (column.compareToIgnoreCase("c0") == 0) {
                                                                                                sv.bindLong(1, p.getValueAsLong(0L));
                                                                                                attribute_value_id = p.getValueAsLong(0L);
                                                                                            }
                                                                                            // Value fields are c1 name, c2 description, c3 data,
                                                                                            // c4 active and c5 doe. Parameter 2 is left for the
                                                                                            // enclosing attribute_id.
                                                                                            if (column.compareToIgnoreCase("c1") == 0) {
                                                                                                sv.bindString(3, p.getValueAsString(""));
                                                                                            }
                                                                                            if (column.compareToIgnoreCase("c2") == 0) {
                                                                                                sv.bindString(4, p.getValueAsString(""));
                                                                                            }
                                                                                            if (column.compareToIgnoreCase("c3") == 0) {
                                                                                                sv.bindString(5, p.getValueAsString(""));
                                                                                            }
                                                                                            if (column.compareToIgnoreCase("c4") == 0) {
                                                                                                sv.bindLong(6, p.getValueAsInt(0));
                                                                                            }
                                                                                            if (column.compareToIgnoreCase("c5") == 0) {
                                                                                                sv.bindLong(7, p.getValueAsLong(0L));
                                                                                            }
                                                                                            // As with attributes, a value row is written only
                                                                                            // when its l0 arrives, so l0 must be the value's
                                                                                            // last field.
                                                                                            if (column.compareToIgnoreCase("l0") == 0) {
                                                                                                sv.bindLong(2, attribute_id);
                                                                                                sv.bindLong(8, 1L);
                                                                                                sv.execute();
                                                                                                sv.clearBindings();
                                                                                                // Log rows of this value are cleared before the new
                                                                                                // ones are inserted.
                                                                                                db.delete("attribute_value_log","attribute_value_id = ?", new String[]{Long.toString(attribute_value_id)});
                                                                                                // Get the attribute values logs
                                                                                                while (obj != JsonToken.END_ARRAY) {
                                                                                                    obj = p.nextToken();
                                                                                                    if (obj == JsonToken.START_OBJECT) {

                                                                                                        while (obj != JsonToken.END_OBJECT) {
                                                                                                            obj = p.nextToken();
                                                                                                            if (obj == JsonToken.FIELD_NAME) {
                                                                                                                column = p.getCurrentName();
                                                                                                                p.nextToken();
                                                                                                                // Log fields are c0 id, c2 item_id, c3 data, c4
                                                                                                                // active and c5 doe. A c1 field is ignored, and the
                                                                                                                // value id comes from the enclosing value instead.
                                                                                                                if (column.compareToIgnoreCase("c0") == 0) {
                                                                                                                    svl.bindLong(1, p.getValueAsLong(0L));
                                                                                                                }
                                                                                                                if (column.compareToIgnoreCase("c2") == 0) {
                                                                                                                    svl.bindLong(4, p.getValueAsLong(0L));
                                                                                                                }
                                                                                                                if (column.compareToIgnoreCase("c3") == 0) {
                                                                                                                    svl.bindString(5, p.getValueAsString(""));
                                                                                                                }
                                                                                                                if (column.compareToIgnoreCase("c4") == 0) {
                                                                                                                    svl.bindLong(6, p.getValueAsInt(0));
                                                                                                                }
                                                                                                                if (column.compareToIgnoreCase("c5") == 0) {
                                                                                                                    svl.bindLong(7, p.getValueAsLong(0L));
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                        // Unlike attributes and values, a log row is written
                                                                                                        // when its object closes, so it needs no l0 marker.
                                                                                                        svl.bindLong(2, attribute_value_id);
                                                                                                        svl.bindLong(3, attribute_id);
                                                                                                        svl.bindLong(8, 1L);
                                                                                                        svl.execute();
                                                                                                        svl.clearBindings();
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
                                                                // Only attributes are counted, not values or logs. A
                                                                // broadcast goes out at 0, 100, 200 and so on,
                                                                // before the increment. For example, 250 attributes
                                                                // give broadcasts at 0, 100 and 200, plus the final
                                                                // one with 250.
                                                                if (current % 100 == 0){
                                                                    jsonObj.put("current", current);

                                                                    if(is_broadcast_enabled) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
                                                                    }

                                                                }
                                                                current++;
                                                            }
                                                        }

                                                        // The commit happens only after the whole data array
                                                        // was read. An item named other than Attributes
                                                        // never opens a transaction.
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();

                                                        jsonObj.put("current", current);

                                                        if(is_broadcast_enabled) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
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

                }

            } catch (Exception e) {

                // The transaction is not ended here. The check at the end of the method ends it
                // without success, which rolls back the delete and any inserted rows.
                optimus.AddError(className + " " + methodName, e.getMessage(), e);

                jsonObj.put("status_code", 400);
                jsonObj.put("message", e.getMessage());

                if(is_broadcast_enabled) {
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
                }

            }

        } catch (Exception e) {

            optimus.AddError(className + " " + methodName, e.getMessage(), e);

            jsonObj.put("status_code", 400);
            jsonObj.put("message", e.getMessage());

            if(is_broadcast_enabled) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
            }

        }

        // Ends a transaction left open by an exception. Because setTransactionSuccessful was never
        // reached, all changes since beginTransactionNonExclusive are discarded.
        if (db.inTransaction()){
            db.endTransaction();
        }

    }

    /**
     * Posts to attributes/GET_Tags and merges the tags from the reply into the tag table. Unlike
     * attributes, nothing is deleted first, so tags missing from the reply stay in the table.
     */
    public static void Load_Tags(Boolean isAsync, Boolean is_broadcast_enabled){

        Integer current = 0;

        ObjectNode jsonObj = JsonNodeFactory.instance.objectNode();

        try{

            jsonObj.put("status_code", 200);
            jsonObj.put("message", optimus.getInstance().getString(R.string.sync_loading_tags));
            jsonObj.put("total", 0);
            jsonObj.put("current", 0);

            if(is_broadcast_enabled) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
            }

            // Set after the first broadcast, so an error thrown before this line is logged under
            // the name held before.
            methodName = "Load_Tags";

            JSONObject params = new JSONObject();
            params.put("dt", 0);

            try {

                CustomHttpClient client = new CustomHttpClient();
                JsonParser p = client.postParser(optimus.URL + "attributes/GET_Tags", params.toString());

                String message = "", itemName = "";
                Integer status_code = 0;
                ContentValues v;

                JsonToken obj = p.nextToken();
                if (obj == JsonToken.START_OBJECT) {

                    // Start the Loop
                    while (obj != JsonToken.END_OBJECT) {

                        obj = p.nextToken();
                        if (obj == JsonToken.FIELD_NAME) {

                            String key = p.getCurrentName();
                            p.nextToken();
                            if (key.compareToIgnoreCase("status")==0){
                                p.getValueAsString("");
                            }
                            if (key.compareToIgnoreCase("message")==0){
                                message = p.getValueAsString("");
                            }
                            if (key.compareToIgnoreCase("status_code")==0){
                                status_code = p.getValueAsInt(0);
                            }

                            // As in Load_Attributes, status_code must come before obj, or the
                            // method returns with status 0 and stores nothing.
                            if (key.compareToIgnoreCase("obj")==0){

                                jsonObj.put("status_code",Integer.toString(status_code));

                                if (status_code != 200) {
                                    jsonObj.put("message", message);

                                    if(is_broadcast_enabled) {
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
                                    }

                                    // Returns before any transaction is opened, so no tag rows
                                    // change.
                                    return;
                                }

                                // Start the inner Loop
                                while (obj != JsonToken.END_ARRAY) {

                                    obj = p.nextToken();
                                    if (obj == JsonToken.START_OBJECT) {

                                        while (obj != JsonToken.END_OBJECT) {

                                            obj = p.nextToken();
                                            if (obj == JsonToken.FIELD_NAME) {

                                                key = p.getCurrentName();
                                                p.nextToken();

                                                if (key.compareToIgnoreCase("count")==0) {

                                                    jsonObj.put("total", p.getValueAsLong(0L));

                                                }

                                                if (key.compareToIgnoreCase("name")==0) {

                                                    itemName = p.getValueAsString("");

                                                }

                                                if (key.compareToIgnoreCase("data")==0) {

                                                    if (itemName.equals("Tags")) {

                                                        // All tag writes of this reply share one
                                                        // transaction, which commits only after the last
                                                        // row.
                                                        db.beginTransactionNonExclusive();

                                                        jsonObj.put("message", optimus.getInstance().getString(R.string.sync_loading_tags));

                                                        while (obj != JsonToken.END_ARRAY) {
                                                            obj = p.nextToken();
                                                            if (obj == JsonToken.START_OBJECT) {
                                                                // Get the columns
                                                                String column = "";
                                                                // A fresh ContentValues for each tag means no field
                                                                // leaks from the previous row. sync is always 1 for
                                                                // rows written here.
                                                                v = new ContentValues();
                                                                v.put("sync", 1);

                                                                while (obj != JsonToken.END_OBJECT) {
                                                                    obj = p.nextToken();
                                                                    if (obj == JsonToken.FIELD_NAME) {
                                                                        column = p.getCurrentName();
                                                                        p.nextToken();
                                                                        // Tag fields are c0 tag_id, c1 name, c2 account_id,
                                                                        // c3 description, c4 active, c5 data, c6 doe and c7
                                                                        // option_id. In attributes, c5 and c7 mean different
                                                                        // columns.
                                                                        if (column.compareToIgnoreCase("c0")==0){
                                                                            v.put("tag_id", p.getValueAsLong(0L));
                                                                        }
                                                                        if (column.compareToIgnoreCase("c1")==0){
                                                                            v.put("name", p.getValueAsString(""));
                                                                        }
                                                                        if (column.compareToIgnoreCase("c2")==0){
                                                                            v.put("account_id", p.getValueAsLong(0L));
                                                                        }
                                                                        if (column.compareToIgnoreCase("c3")==0){
                                                                            v.put("description", p.getValueAsString(""));
                                                                        }
                                                                        if (column.compareToIgnoreCase("c4")==0){
                                                                            v.put("active", p.getValueAsInt(0));
                                                                        }
                                                                        if (column.compareToIgnoreCase("c5")==0){
                                                                            v.put("data", p.getValueAsString(""));
                                                                        }
                                                                        if (column.compareToIgnoreCase("c6")==0){
                                                                            v.put("doe", p.getValueAsLong(0L));
                                                                        }
                                                                        if (column.compareToIgnoreCase("c7")==0){
                                                                            v.put("option_id", p.getValueAsLong(0L));
                                                                        }
                                                                    }
                                                                }

                                                                // update returns the number of changed rows. Zero
                                                                // means no tag with this id exists yet, so the row
                                                                // is inserted instead. A tag received twice ends as
                                                                // one row holding the later values.
                                                                if (db.update("tag", v, "tag_id = ?", new String[]{v.getAsString("tag_id")}) == 0){

                                                                    db.insert("tag", null, v);

                                                                }

                                                                // Progress is sent at tag 0, 100, 200 and so on,
                                                                // before the increment. The final count follows
                                                                // after commit.
                                                                if (current % 100 == 0){
                                                                    jsonObj.put("current", current);

                                                                    if(is_broadcast_enabled) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
                                                                    }

                                                                }

                                                                current++;

                                                            }
                                                        }

                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();

                                                        jsonObj.put("current", current);

                                                        if(is_broadcast_enabled) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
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

                }

            } catch (Exception e) {

                // Errors after the request leave the transaction open. It is ended without success
                // at the end of the method, so none of this reply's tags are kept.
                optimus.AddError(className + " " + methodName, e.getMessage(), e);

                jsonObj.put("status_code", 400);
                jsonObj.put("message", e.getMessage());

                if(is_broadcast_enabled) {
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
                }

            }

        } catch (Exception e) {

            optimus.AddError(className + " " + methodName, e.getMessage(), e);

            jsonObj.put("status_code", 400);
            jsonObj.put("message", e.getMessage());

            if(is_broadcast_enabled) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
            }

        }

        // Ends without commit a transaction left open by an exception, so a failed run changes no
        // tag rows.
        if (db.inTransaction()){
            db.endTransaction();
        }

    }

    /**
     * Downloads reference tables from the server and upserts them into the local database while the
     * JSON response is still streaming. Progress goes out as "SYNCHRONIZATION_PROGRESS_UPDATE"
     * broadcasts carrying status_code, message, total and current.
     */
    /**
     * Fetches the promotion list and writes each row into the "promotion" table. Progress and
     * failure are reported only by broadcast, and only when sendBroadcast is true. The method
     * returns nothing and never rethrows.
     */
    public static void Load_Promotions(Boolean doe, Boolean sendBroadcast){
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        try {

            node.put("status_code", 200);
            node.put("message", optimus.getInstance().getString(R.string.sync_loading_promotions));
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
                                                    node.put("message", optimus.getInstance().getString(R.string.sync_loading_contacts));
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
            node.put("message", optimus.getInstance().getString(R.string.sync_loading_planograms));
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
                                                    node.put("message", optimus.getInstance().getString(R.string.sync_loading_planograms));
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

    /**
     * Downloads tables from the server, writes them to the local SQLite database and reports progress
     * through "SYNCHRONIZATION_PROGRESS_UPDATE" broadcasts.
     */
    /**
     * Upserts the server's rows into retail_product_activity. The response is streamed token by
     * token, so rows are written while they are being read.
     */
    public static void Load_RetailProductActivity(Boolean force, Boolean broadcast) {
        Integer i = 0;
        ObjectNode msg = JsonNodeFactory.instance.objectNode();
        try {
            msg.put("status_code", 200);
            msg.put("message", optimus.getInstance().getString(R.string.sync_loading_planograms));
            msg.put("total", 0);
            msg.put("current", i);
            // deepCopy hands out a snapshot, because msg keeps changing after each broadcast.
            if (broadcast)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);

            methodName = "Load_RetailProductActivity";
            JSONObject json = new JSONObject();
            json.put("doe", 0);

            JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "RetailProductActivity/GET_RetailProductActivity", json.toString());

            JsonToken token =  parser.nextToken();
            // A response that does not open with a JSON object ends the method with no error
            // broadcast.
            if (token != JsonToken.START_OBJECT)
                return;
            int s = 0;
            String message = "";
            String table = "";
            String fname = "";
            while (token != JsonToken.END_OBJECT) {
                token =  parser.nextToken();
                if (token == JsonToken.FIELD_NAME) {
                    fname = parser.getCurrentName();
                    parser.nextToken();
                    if (fname.compareToIgnoreCase("status") == 0)
                        parser.getValueAsString("");
                    if (fname.compareToIgnoreCase("message") == 0)
                        message = parser.getValueAsString("");
                    if (fname.compareToIgnoreCase("status_code") == 0)
                        s = parser.getValueAsInt(0);
                    if (fname.compareToIgnoreCase("result") == 0) {
                        // s is read only when "result" is reached, so "status_code" must come
                        // before "result" in the response. Otherwise s is still 0 and the method
                        // stops here. From this point the code stored as a string replaces the
                        // integer set at the start.
                        msg.put("status_code", Integer.toString(s));
                        if (s != 200) {
                            msg.put("message", message);
                            if (broadcast)
                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
                            // Non-200 status: the server message is broadcast and nothing is
                            // written to the database.
                            return;
                        }
                        // "result" is an array of tables, each with a count, a name and its data rows
                        while (token != JsonToken.END_ARRAY) {
                            token =  parser.nextToken();
                            if (token == JsonToken.START_OBJECT) {
                                while (token != JsonToken.END_OBJECT) {
                                    token =  parser.nextToken();
                                    if (token == JsonToken.FIELD_NAME) {
                                        fname = parser.getCurrentName();
                                        parser.nextToken();
                                        if (fname.compareToIgnoreCase("count") == 0)
                                            msg.put("total", parser.getValueAsLong(0));
                                        if (fname.compareToIgnoreCase("name") == 0)
                                            table = parser.getValueAsString("");
                                        // Rows are loaded only when this table's "name" came
                                        // before its "data" in the same object, since table still
                                        // holds the previous value until "name" is read.
                                        if (fname.compareToIgnoreCase("data") == 0 && table.equals("RetailProductActivity")) {
                                            // All rows go into one transaction, so nothing is
                                            // committed until the whole data array has been read.
                                            db.beginTransactionNonExclusive();
                                            msg.put("message", optimus.getInstance().getString(R.string.sync_loading_retail_product_activities));
                                            while (token != JsonToken.END_ARRAY) {
                                                token =  parser.nextToken();
                                                if (token == JsonToken.START_OBJECT) {
                                                    ContentValues values = new ContentValues();
                                                    // Each row is stamped with the current user's
                                                    // account and sync = 1.
                                                    User user = optimus.getUser_2();
                                                    values.put("account_id", user.account_id);
                                                    values.put("sync", 1);
                                                    while (token != JsonToken.END_OBJECT) {
                                                        token =  parser.nextToken();
                                                        if (token == JsonToken.FIELD_NAME) {
                                                            fname = parser.getCurrentName();
                                                            parser.nextToken();
                                                            if (fname.compareToIgnoreCase("c0") == 0)
                                                                values.put("id", parser.getValueAsLong(0));
                                                            if (fname.compareToIgnoreCase("c1") == 0)
                                                                values.put("name", parser.getValueAsString(""));
                                                            if (fname.compareToIgnoreCase("c2") == 0)
                                                                values.put("code", parser.getValueAsString(""));
                                                            if (fname.compareToIgnoreCase("c3") == 0)
                                                                values.put("description", parser.getValueAsString(""));
                                                            if (fname.compareToIgnoreCase("c4") == 0)
                                                                values.put("priority", parser.getValueAsLong(0));
                                                            if (fname.compareToIgnoreCase("c5") == 0)
                                                                values.put("end_point", parser.getValueAsString(""));
                                                            if (fname.compareToIgnoreCase("c6") == 0)
                                                                values.put("select_all", parser.getValueAsLong(0));
                                                            if (fname.compareToIgnoreCase("c7") == 0)
                                                                values.put("data", parser.getValueAsString(""));
                                                            if (fname.compareToIgnoreCase("c9") == 0)
                                                                values.put("doe", parser.getValueAsLong(0));
                                                            if (fname.compareToIgnoreCase("c10") == 0)
                                                                values.put("active", parser.getValueAsInt(0));
                                                            if (fname.compareToIgnoreCase("c11") == 0)
                                                                values.put("uid", parser.getValueAsString(""));
                                                        }
                                                    }
                                                    // Upsert keyed on "id": an existing row is
                                                    // overwritten with these values, otherwise a new row
                                                    // is inserted. Rows the server no longer sends are
                                                    // left in place.
                                                    if (db.update("retail_product_activity", values,"id = ?", new String[] { values.getAsString("id") }) == 0)
                                                        db.insert("retail_product_activity", null, values);
                                                    // Progress goes out with the first row and then
                                                    // every 100 rows. The broadcast after the loop
                                                    // reports the final count.
                                                    if (i % 100 == 0) {
                                                        msg.put("current", i);
                                                        if (broadcast)
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
                                                    }
                                                    i++;
                                                }
                                            }
                                            db.setTransactionSuccessful();
                                            db.endTransaction();
                                            msg.put("current", i);
                                            if (broadcast)
                                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and broadcast with status_code 400 and the exception message.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            msg.put("status_code", 400);
            msg.put("message", ex.getMessage());
            if (broadcast)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
        }
        // Ends a transaction left open by an exception inside the data loop. With no
        // setTransactionSuccessful, the uncommitted rows roll back.
        if (db.inTransaction())
            db.endTransaction();
    }

    /**
     * Replaces the current account's purchase_price_list with the server's rows, committing in
     * batches of 250.
     */
    public static void Load_Purchase_Price_List(Boolean force, Boolean broadcast) {
        Integer i = 0;
        ObjectNode msg = JsonNodeFactory.instance.objectNode();
        try {
            msg.put("status_code", 200);
            msg.put("message", optimus.getInstance().getString(R.string.sync_loading_purchase_prices));
            msg.put("total", 0);
            msg.put("current", i);
            if (broadcast)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);

            methodName = "Load_Purchase_Price_List";
            JSONObject json = new JSONObject();
            json.put("doe", 0);

            JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "pricelist/GET_Purchase_Price", json.toString());

            JsonToken token =  parser.nextToken();
            if (token != JsonToken.START_OBJECT)
                return;
            int s = 0;
            String message = "";
            String fname = "";
            while (token != JsonToken.END_OBJECT) {
                token =  parser.nextToken();
                if (token == JsonToken.FIELD_NAME) {
                    fname = parser.getCurrentName();
                    parser.nextToken();
                    if (fname.compareToIgnoreCase("status") == 0)
                        parser.getValueAsString("");
                    if (fname.compareToIgnoreCase("message") == 0)
                        message = parser.getValueAsString("");
                    if (fname.compareToIgnoreCase("status_code") == 0)
                        s = parser.getValueAsInt(0);
                    if (fname.compareToIgnoreCase("result") == 0) {
                        // As above, "status_code" must precede "result"; from here the status is
                        // stored as a string.
                        msg.put("status_code", Integer.toString(s));
                        if (s != 200) {
                            msg.put("message", message);
                            if (broadcast)
                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
                            return;
                        }
                        String table = "";
                        // "result" is an array of tables, each with a count, a name and its data rows
                        while (token != JsonToken.END_ARRAY) {
                            token =  parser.nextToken();
                            if (token == JsonToken.START_OBJECT) {
                                while (token != JsonToken.END_OBJECT) {
                                    token =  parser.nextToken();
                                    if (token == JsonToken.FIELD_NAME) {
                                        fname = parser.getCurrentName();
                                        parser.nextToken();
                                        if (fname.compareToIgnoreCase("count") == 0)
                                            msg.put("total", parser.getValueAsLong(0));
                                        if (fname.compareToIgnoreCase("name") == 0)
                                            table = parser.getValueAsString("");
                                        // "name" must precede "data" for the match to see this
                                        // table's name.
                                        if (fname.compareToIgnoreCase("data") == 0 && table.equals("PurchasePrice")) {
                                            msg.put("message", optimus.getInstance().getString(R.string.sync_loading_purchase_prices));
                                            db.beginTransactionNonExclusive();
                                            // Replaces the whole price list of the current
                                            // account. Even an empty data array ends with the
                                            // table emptied for this account, committed at the
                                            // final setTransactionSuccessful.
                                            db.delete("purchase_price_list", "account_id = ?", new String[] { Long.toString(optimus.getUser_2().account_id)});
                                            SQLiteStatement stmt = db.compileStatement_2("INSERT INTO  purchase_price_list (product_id, account_id, price_date, price, price_base, price_tax_id, price_tax_value, warehouse_id, data, doe) " +
                                                     " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                                            // The row counter starts again for this table, so
                                            // "current" counts rows against the "total" taken from
                                            // "count".
                                            i = 0;
                                            while (token != JsonToken.END_ARRAY) {
                                                token =  parser.nextToken();
                                                if (token == JsonToken.START_OBJECT) {
                                                    // Account and timestamp are bound again for each row
                                                    // because clearBindings after every execute drops
                                                    // them.
                                                    stmt.bindLong(2, optimus.getUser_2().account_id);
                                                    stmt.bindLong(10, System.currentTimeMillis());
                                                    while (token != JsonToken.END_OBJECT) {
                                                        token = parser.nextToken();
                                                        if (token == JsonToken.FIELD_NAME) {
                                                            fname = parser.getCurrentName();
                                                            parser.nextToken();
                                                            if (fname.compareToIgnoreCase("c0") == 0)
                                                                stmt.bindLong(3, parser.getValueAsLong(0));
                                                            if (fname.compareToIgnoreCase("c1") == 0)
                                                                stmt.bindLong(1, parser.getValueAsLong(0));
                                                            if (fname.compareToIgnoreCase("c2") == 0)
                                                                stmt.bindDouble(4, parser.getValueAsDouble(0));
                                                            if (fname.compareToIgnoreCase("c3") == 0)
                                                                stmt.bindDouble(5, parser.getValueAsDouble(0));
                                                            if (fname.compareToIgnoreCase("c4") == 0)
                                                                stmt.bindDouble(6, parser.getValueAsInt(0));
                                                            if (fname.compareToIgnoreCase("c5") == 0)
                                                                stmt.bindDouble(7, parser.getValueAsDouble(0));
                                                            if (fname.compareToIgnoreCase("c6") == 0)
                                                                stmt.bindDouble(8, parser.getValueAsLong(0));
                                                            if (fname.compareToIgnoreCase("c7") == 0)
                                                                stmt.bindString(9, parser.getValueAsString(""));
                                                        }
                                                    }
                                                    stmt.execute();
                                                    // The statement is reused for every row. Clearing
                                                    // the bindings stops a field missing from one row
                                                    // from keeping the previous row's value; after
                                                    // clearing, an unbound parameter is written as NULL.
                                                    stmt.clearBindings();

                                                    // commit in batches so the transaction does not grow too large
                                                    if (i % 250 == 0) {
                                                        // The first row (i = 0) commits at once, together
                                                        // with the delete above, and then every 250 rows,
                                                        // e.g. at 0, 250 and 500. Batches already committed
                                                        // stay in the table if a later row throws. Only the
                                                        // batch still open is ended by the check after the
                                                        // catch.
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        db.beginTransactionNonExclusive();
                                                        msg.put("current", i);
                                                        if (broadcast)
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
                                                    }
                                                    i++;
                                                }
                                            }
                                            db.setTransactionSuccessful();
                                            db.endTransaction();
                                            msg.put("current", i);
                                            if (broadcast)
                                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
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
            msg.put("status_code", 400);
            msg.put("message", ex.getMessage());
            if (broadcast)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
        }
        // Ends a batch left open by an exception. Only rows since the last commit roll back.
        if (db.inTransaction())
            db.endTransaction();
    }

    /**
     * Pulls reference tables from the server and upserts them into the local database. Progress goes
     * out as SYNCHRONIZATION_PROGRESS_UPDATE broadcasts whose payload holds status_code, message,
     * total and current.
     */
    /**
     * Posts to additional/GET_Suppliers and streams the reply. The reply is a top-level object
     * with status, message, status_code and result, where result is an array of blocks holding
     * count, name and data. Only a block named "Suppliers" is written. Errors are logged and
     * broadcast with status_code 400, never thrown to the caller.
     */
    public static void Load_Suppliers(Boolean refresh, Boolean broadcast)
    {
        Exception Ex = null;
        String token = "";
        JsonParser jp = null;
        ContentValues cv = null;
        optimus application = null;
        Integer total = 0, current = 0;
        JsonToken jsonToken = null;
        int status_code = 200;
        String status = "", message = "", name = "";
        ObjectNode response_node = JsonNodeFactory.instance.objectNode();
        JSONObject params = null;

        try
        {
            application = optimus.getInstance();
            // The first broadcast carries total and current as zero so a listener can reset before
            // the request starts.
            response_node.put("status_code", 200);
            response_node.put("message", application.getString(R.string.sync_loading_purchase_data));
            response_node.put("total", total);
            response_node.put("current", current);

            if (broadcast) {
                // Each broadcast sends a deep copy because response_node keeps changing, and a
                // receiver must see the values as they were when sent.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
            }

            methodName = "Load_Suppliers";
            params = new JSONObject();
        }
        catch (Exception e)
        {
            // a failure before the request is reported only once
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            response_node.put("status_code", 400);
            response_node.put("message", e.getMessage());
            if (broadcast) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
            }
            // No transaction is begun above, so this only ends one already open on db.
            if (db.inTransaction())
            {
                db.endTransaction();
            }
            return;
        }

        Boolean error = false;
        try
        {
            // params is empty at this point, so the request body is "{}".
            jp = new CustomHttpClient().postParser(optimus.URL + "additional/GET_Suppliers", params.toString());

            jsonToken = jp.nextToken();
            if (jsonToken == JsonToken.START_OBJECT)
            {
                // status_code starts at 0, so a reply without a status_code field fails the 200
                // check when result is reached.
                name = ""; status_code = 0;
                // while not the end of the JSON
                while (jsonToken != JsonToken.END_OBJECT)
                {
                    // get the next token
                    jsonToken = jp.nextToken();
                    if (jsonToken == JsonToken.FIELD_NAME)
                    {
                        token = jp.getCurrentName();
                        jp.nextToken();

                        // Field order matters: status_code and message must come before result,
                        // because result is handled as soon as it is met.
                        if (token.compareToIgnoreCase("status") == 0) { status = jp.getValueAsString(""); }
                        if (token.compareToIgnoreCase("message") == 0) { message = jp.getValueAsString(""); }
                        if (token.compareToIgnoreCase("status_code") == 0) { status_code = jp.getValueAsInt(0); }

                        if (token.compareToIgnoreCase("result") == 0)
                        {
                            // Stored as text here, for example "200", while the other paths put
                            // the numbers 200 and 400.
                            response_node.put("status_code", Integer.toString(status_code));
                            if (status_code == 200)
                            {
                                // Reads tokens until an END_ARRAY is met at this level.
                                while (jsonToken != JsonToken.END_ARRAY)
                                {
                                    jsonToken = jp.nextToken();

                                    if (jsonToken == JsonToken.START_OBJECT)
                                    {
                                        // while not the end of the JSON result
                                        while (jsonToken != JsonToken.END_OBJECT)
                                        {
                                            // get the next token
                                            jsonToken = jp.nextToken();

                                            if (jsonToken == JsonToken.FIELD_NAME)
                                            {
                                                token = jp.getCurrentName();
                                                jp.nextToken();

                                                // count becomes the total shown to listeners and
                                                // should come before data so the total is set before
                                                // rows are counted.
                                                if (token.compareToIgnoreCase("count") == 0) { response_node.put("total", jp.getValueAsLong(0)); }
                                                if (token.compareToIgnoreCase("name") == 0) { name = jp.getValueAsString(""); }
                                                if (token.compareToIgnoreCase("data") == 0)
                                                {
                                                    // The name check is case-sensitive, unlike the field
                                                    // names, and name must be read before data in the
                                                    // same block. name is not reset between blocks, so a
                                                    // block without one keeps the previous block's name.
                                                    if (name.equals("Suppliers"))
                                                    {
                                                        // One transaction wraps every row of the block so
                                                        // the upserts commit together. If an exception comes
                                                        // before setTransactionSuccessful, the
                                                        // endTransaction at the end of the method rolls the
                                                        // rows back.
                                                        db.beginTransactionNonExclusive();
                                                        response_node.put("message", optimus.getInstance().getString(R.string.sync_loading_purchase_data));
                                                        while (jsonToken != JsonToken.END_ARRAY)
                                                        {
                                                            jsonToken = jp.nextToken();

                                                            if (jsonToken == JsonToken.START_OBJECT)
                                                            {
                                                                // A new ContentValues for each row keeps columns
                                                                // from the previous row from carrying over.
                                                                // account_id, user_id and sync=1 are set on every
                                                                // row before the server fields.
                                                                cv = new ContentValues();
                                                                cv.put("account_id", optimus.getUser_2().account_id);
                                                                cv.put("user_id", optimus.getUser_2().id);
                                                                cv.put("sync", 1);

                                                                // while not the end of the JSON result
                                                                while (jsonToken != JsonToken.END_OBJECT)
                                                                {
                                                                    // get the next token
                                                                    jsonToken = jp.nextToken();
                                                                    if (jsonToken == JsonToken.FIELD_NAME)
                                                                    {
                                                                        token = jp.getCurrentName();
                                                                        jp.nextToken();

                                                                        // Server columns arrive as the keys c0 to c15, and
                                                                        // c15 is the supplier_id used as the match key.
                                                                        // Unknown keys are ignored, and a key that is
                                                                        // missing leaves its column out, so an update keeps
                                                                        // the stored value for that column.
                                                                        if (token.compareToIgnoreCase("c0") == 0) { cv.put("name", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c1") == 0) { cv.put("active", jp.getValueAsInt(0)); }
                                                                        if (token.compareToIgnoreCase("c2") == 0) { cv.put("description", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c3") == 0) { cv.put("email_address", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c4") == 0) { cv.put("website", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c5") == 0) { cv.put("address", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c6") == 0) { cv.put("pobox", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c7") == 0) { cv.put("postal_code", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c8") == 0) { cv.put("telephone", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c9") == 0) { cv.put("fax", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c10") == 0) { cv.put("mobile", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c11") == 0) { cv.put("city", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c12") == 0) { cv.put("region", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c13") == 0) { cv.put("area", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c14") == 0) { cv.put("country_id", jp.getValueAsInt(0)); }
                                                                        if (token.compareToIgnoreCase("c15") == 0) { cv.put("supplier_id", jp.getValueAsLong(0)); }
                                                                    }
                                                                }
                                                                // update, or insert when no row matched
                                                                if (db.update("supplier", cv, "supplier_id = ?", new String[]{ cv.getAsString("supplier_id") }) == 0) {
                                                                    // Runs only when no stored row has this supplier_id,
                                                                    // so repeated syncs update rows instead of
                                                                    // duplicating them.
                                                                    db.insert("supplier", null, cv);
                                                                }

                                                                // count thru
                                                                if (current % 100 == 0) {
                                                                    response_node.put("current", current);
                                                                    if (broadcast) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
                                                                    }
                                                                }
                                                                current++;
                                                            }
                                                        }
                                                        // Marked successful only after the whole data array
                                                        // has been read.
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        // The final count is always sent, because the modulo
                                                        // check alone misses the last partial hundred.
                                                        response_node.put("current", current);
                                                        if (broadcast) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // For a reply other than 200, the server's message replaces the
                                // progress text and the database is left untouched. status_code
                                // was already put as text just above.
                                response_node.put("message", message);
                                if (broadcast) {
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
                                }
                                // No transaction has been begun in this call on this path, so
                                // returning before the closing endTransaction leaves none open.
                                return;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The exception is kept so that logging and the 400 broadcast happen outside the
            // parsing try.
            error = true;
            Ex = e;
        }

        // This try guards the reporting itself: if logging or broadcasting throws, the handler
        // below makes one more report with that new exception.
        try
        {
            if (error)
            {
                optimus.AddError(className + " " + methodName, Ex.getMessage(), Ex);
                response_node.put("status_code", 400);
                response_node.put("message", Ex.getMessage());
                if (broadcast) {
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
                }
            }
        }
        catch (Exception e10)
        {
            optimus.AddError(className + " " + methodName, e10.getMessage(), e10);
            response_node.put("status_code", 400);
            response_node.put("message", e10.getMessage());
            if (broadcast) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
            }
        }

        // Reached after success, after an error, or after a parse that ended early. It ends any
        // transaction still open, which rolls back an unfinished block because
        // setTransactionSuccessful was not called for it.
        if (db.inTransaction())
        {
            db.endTransaction();
        }
    }

    /**
     * Same flow as Load_Suppliers, but against additional/GET_Currency. Only a block named
     * "Currency" is stored, matched on currency_id.
     */
    public static void Load_Currency(Boolean refresh, Boolean broadcast)
    {
        Exception Ex = null;
        String token = "";
        JsonParser jp = null;
        ContentValues cv = null;
        optimus application = null;
        Integer total = 0, current = 0;
        JsonToken jsonToken = null;
        int status_code = 200;
        String status = "", message = "", name = "";
        ObjectNode response_node = JsonNodeFactory.instance.objectNode();
        JSONObject params = null;

        try
        {
            application = optimus.getInstance();
            response_node.put("status_code", 200);
            response_node.put("message", application.getString(R.string.sync_loading_purchase_data));
            response_node.put("total", total);
            response_node.put("current", current);

            if (broadcast) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
            }

            methodName = "Load_Currency";
            params = new JSONObject();
        }
        catch (Exception e)
        {
            // a failure before the request is reported only once
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            response_node.put("status_code", 400);
            response_node.put("message", e.getMessage());
            if (broadcast) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
            }
            if (db.inTransaction())
            {
                db.endTransaction();
            }
            return;
        }

        Boolean error = false;
        try
        {
            jp = new CustomHttpClient().postParser(optimus.URL + "additional/GET_Currency", params.toString());

            jsonToken = jp.nextToken();
            if (jsonToken == JsonToken.START_OBJECT)
            {
                name = ""; status_code = 0;
                // while not the end of the JSON
                while (jsonToken != JsonToken.END_OBJECT)
                {
                    // get the next token
                    jsonToken = jp.nextToken();
                    if (jsonToken == JsonToken.FIELD_NAME)
                    {
                        token = jp.getCurrentName();
                        jp.nextToken();
                        if (token.compareToIgnoreCase("status") == 0) { status = jp.getValueAsString(""); }
                        if (token.compareToIgnoreCase("message") == 0) { message = jp.getValueAsString(""); }
                        if (token.compareToIgnoreCase("status_code") == 0) { status_code = jp.getValueAsInt(0); }

                        if (token.compareToIgnoreCase("result") == 0)
                        {
                            response_node.put("status_code", Integer.toString(status_code));
                            if (status_code == 200)
                            {
                                while (jsonToken != JsonToken.END_ARRAY)
                                {
                                    jsonToken = jp.nextToken();

                                    if (jsonToken == JsonToken.START_OBJECT)
                                    {
                                        // while not the end of the JSON result
                                        while (jsonToken != JsonToken.END_OBJECT)
                                        {
                                            // get the next token
                                            jsonToken = jp.nextToken();

                                            if (jsonToken == JsonToken.FIELD_NAME)
                                            {
                                                token = jp.getCurrentName();
                                                jp.nextToken();

                                                if (token.compareToIgnoreCase("count") == 0) { response_node.put("total", jp.getValueAsLong(0)); }
                                                if (token.compareToIgnoreCase("name") == 0) { name = jp.getValueAsString(""); }
                                                if (token.compareToIgnoreCase("data") == 0)
                                                {
                                                    if (name.equals("Currency"))
                                                    {
                                                        db.beginTransactionNonExclusive();
                                                        // Uses a different string resource from the initial
                                                        // broadcast, so the progress text changes once
                                                        // currency rows begin.
                                                        response_node.put("message", optimus.getInstance().getString(R.string.sync_loading_currencies));
                                                        while (jsonToken != JsonToken.END_ARRAY)
                                                        {
                                                            jsonToken = jp.nextToken();

                                                            if (jsonToken == JsonToken.START_OBJECT)
                                                            {
                                                                cv = new ContentValues();
                                                                // Every currency row is stored with active=1 and
                                                                // sync=1. The server supplies only c0, the
                                                                // currency_id, and c1, the name.
                                                                cv.put("sync", 1);
                                                                cv.put("active", 1);

                                                                // while not the end of the JSON result
                                                                while (jsonToken != JsonToken.END_OBJECT)
                                                                {
                                                                    // get the next token
                                                                    jsonToken = jp.nextToken();
                                                                    if (jsonToken == JsonToken.FIELD_NAME)
                                                                    {
                                                                        token = jp.getCurrentName();
                                                                        jp.nextToken();

                                                                        // currency_id is read as a string, while supplier_id
                                                                        // is read as a long.
                                                                        if (token.compareToIgnoreCase("c0") == 0) { cv.put("currency_id", jp.getValueAsString("")); }
                                                                        if (token.compareToIgnoreCase("c1") == 0) { cv.put("name", jp.getValueAsString("")); }
                                                                    }
                                                                }

                                                                // update, or insert when no row matched
                                                                if (db.update("currency", cv, "currency_id = ?", new String[]{ cv.getAsString("currency_id") }) == 0) {
                                                                    // Runs only when no stored row has this currency_id,
                                                                    // so repeated syncs update rows instead of
                                                                    // duplicating them.
                                                                    db.insert("currency", null, cv);
                                                                }

                                                                // count thru
                                                                if (current % 100 == 0) {
                                                                    response_node.put("current", current);
                                                                    if (broadcast) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
                                                                    }
                                                                }
                                                                current++;
                                                            }
                                                        }
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        response_node.put("current", current);
                                                        if (broadcast) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                response_node.put("message", message);
                                if (broadcast) {
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            error = true;
            Ex = e;
        }

        try
        {
            if (error)
            {
                optimus.AddError(className + " " + methodName, Ex.getMessage(), Ex);
                response_node.put("status_code", 400);
                response_node.put("message", Ex.getMessage());
                if (broadcast) {
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
                }
            }
        }
        catch (Exception e10)
        {
            optimus.AddError(className + " " + methodName, e10.getMessage(), e10);
            response_node.put("status_code", 400);
            response_node.put("message", e10.getMessage());
            if (broadcast) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", response_node.deepCopy(), null);
            }
        }

        if (db.inTransaction())
        {
            db.endTransaction();
        }
    }

    /**
     * Pulls reference data from the server and writes it to the local database. Each load streams the
     * JSON response with Jackson, so rows are written as they are parsed rather than after the whole
     * document is built. Progress and failures go out as SYNCHRONIZATION_PROGRESS_UPDATE broadcasts
     * carrying status_code, message, total and current. The expected response has status, message,
     * status_code and result. Result is an array of entries with count, name and data, and data is an
     * array of rows whose fields are c0, c1 and so on.
     */
    /**
     * Refreshes expense_type from additional/GET_ExpenseType. showProgress only controls the
     * broadcasts; the database work is the same either way.
     */
    public static void Load_ExpenseType(final Boolean resetAll, final Boolean showProgress){
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        try {
            progress.put("status_code", 200);
            progress.put("message", optimus.getInstance().getString(R.string.sync_loading_types));
            progress.put("total", 0);
            progress.put("current", 0);
            if(showProgress){
                // Each broadcast gets a deep copy because progress keeps changing after the call
                // returns.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            }

            methodName = "Load_ExpenseType";

            // The request body is always an empty JSON object, "{}".
            JSONObject jo = new JSONObject();

            CustomHttpClient http = new CustomHttpClient();

            JsonParser jp = http.postParser(optimus.URL + "additional/GET_ExpenseType", jo.toString());
            Integer intRecordCounter = 0;
            JsonToken current = jp.nextToken();
            if (current == JsonToken.START_OBJECT) {
                String message = "";
                String result_data = "";
                int status_code = 0;
                while (current != JsonToken.END_OBJECT) {
                    current = jp.nextToken();
                    if (current == JsonToken.FIELD_NAME) {
                        String fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                        if (fieldName.compareToIgnoreCase("status") == 0) {
                            jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("message") == 0) {
                            message = jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("status_code") == 0) {
                            status_code = jp.getValueAsInt(0);
                        }
                        // The status check runs as soon as the result field is reached, so
                        // status_code and message must come before result in the response. If they
                        // come after it, status_code is still 0 and the load ends as a failure
                        // with an empty message.
                        if (fieldName.compareToIgnoreCase("result") == 0) {
                            // From here status_code is held as text, while the initial value and
                            // the error value are numbers.
                            progress.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                progress.put("message", message);
                                if(showProgress){
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                }
                                // No transaction has begun in this call yet, so returning before
                                // the cleanup below leaves nothing open.
                                return;
                            }
                            // current is shared by every nesting level. When the row loop stops on
                            // the data array's END_ARRAY, the entry loop reads on to the entry's
                            // END_OBJECT. This loop then moves to the next entry, or stops at the
                            // END_ARRAY that closes result.
                            while (current != JsonToken.END_ARRAY) {
                                current = jp.nextToken();
                                if (current == JsonToken.START_OBJECT) {
                                    while (current != JsonToken.END_OBJECT) {
                                        current = jp.nextToken();
                                        if (current == JsonToken.FIELD_NAME) {
                                            String field = jp.getCurrentName();
                                            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                                            if (field.compareToIgnoreCase("count") == 0) {
                                                // total is the count the server sends, while current
                                                // is counted locally as rows are written, so the two
                                                // can differ.
                                                progress.put("total", jp.getValueAsLong(0));
                                            }
                                            if (field.compareToIgnoreCase("name") == 0) {
                                                result_data = jp.getValueAsString("");
                                            }
                                            // Rows load only if this entry's name came before its
                                            // data field and equals ExpenseType. result_data is
                                            // not reset between entries, so an entry without a
                                            // name reuses the previous entry's name.
                                            if (field.compareToIgnoreCase("data") == 0) {
                                                if (result_data.equals("ExpenseType")) {
                                                    // All rows of this entry commit together at
                                                    // setTransactionSuccessful below; nothing is kept if
                                                    // parsing fails midway.
                                                    db.beginTransactionNonExclusive();
                                                    progress.put("message", optimus.getInstance().getString(R.string.sync_loading_types));
                                                    while (current != JsonToken.END_ARRAY) {
                                                        current = jp.nextToken();
                                                        if (current == JsonToken.START_OBJECT) {
                                                            // Every row carries the signed-in user's account_id
                                                            // and user_id, and sync 1, whatever the server
                                                            // sends.
                                                            ContentValues values = new ContentValues();
                                                            values.put("account_id", optimus.getUser_2().account_id);
                                                            values.put("user_id", optimus.getUser_2().id);
                                                            values.put("sync", 1);
                                                            while (current != JsonToken.END_OBJECT) {
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME) {
                                                                    String fld = jp.getCurrentName();
                                                                    jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                                                                    if (fld.compareToIgnoreCase("c0") == 0) {
                                                                        values.put("name", jp.getValueAsString(""));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c1") == 0) {
                                                                        values.put("active", jp.getValueAsInt(0));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c2") == 0) {
                                                                        values.put("description", jp.getValueAsString(""));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c3") == 0) {
                                                                        values.put("parent_id", jp.getValueAsInt(0));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c4") == 0) {
                                                                        values.put("code", jp.getValueAsString(""));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c5") == 0) {
                                                                        values.put("expense_type_id", jp.getValueAsLong(0));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c6") == 0) {
                                                                        values.put("data", jp.getValueAsString(""));
                                                                    }
                                                                }
                                                            }
                                                            // This is an upsert keyed on expense_type_id from
                                                            // c5. Matching rows are updated in place and only
                                                            // unmatched ones are inserted. Rows absent from the
                                                            // response are never removed.
                                                            int update = db.update("expense_type", values, "expense_type_id = ?", new String[]{values.getAsString("expense_type_id")});
                                                            if(update == 0){
                                                                db.insert("expense_type", null, values);
                                                            }
                                                            // This is checked before the increment, so an update
                                                            // goes out at rows 1, 101, 201 and so on, with
                                                            // current 0, 100, 200. With 250 rows, the final
                                                            // update after the loop reports 250.
                                                            if(intRecordCounter % 100 == 0){
                                                                progress.put("current", intRecordCounter);
                                                                if(showProgress){
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                                                }
                                                            }
                                                            intRecordCounter++;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    progress.put("current", intRecordCounter);
                                                    if(showProgress){
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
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
            }
        } catch (Exception ex) {
            // Any network, parse or database error ends here. The status becomes 400 with the
            // exception's message, and the transaction cleanup below still runs.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            progress.put("status_code", 400);
            progress.put("message", ex.getMessage());
            if(showProgress){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            }
        }
        // A failure after beginTransactionNonExclusive leaves the transaction open without
        // setTransactionSuccessful, so ending it here rolls back every row written by this call.
        if(db.inTransaction()){
            db.endTransaction();
        }
    }

    /**
     * Replaces this user's rows in item_user_association with the list from User/GET_Associations.
     * Each row holds option_id from c0 and item_id from c1.
     */
    public static void Load_User_Associations(final Boolean resetAll, final Boolean showProgress){
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        try {
            progress.put("status_code", 200);
            progress.put("message", optimus.getInstance().getString(R.string.sync_loading_user_associations));
            progress.put("total", 0);
            progress.put("current", 0);
            if(showProgress){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            }

            methodName = "Load_User_Associations";

            JSONObject jo = new JSONObject();

            CustomHttpClient http = new CustomHttpClient();

            JsonParser jp = http.postParser(optimus.URL + "User/GET_Associations", jo.toString());
            Integer intRecordCounter = 0;
            JsonToken current = jp.nextToken();
            if (current == JsonToken.START_OBJECT) {
                String message = "";
                String result_data = "";
                int status_code = 0;
                while (current != JsonToken.END_OBJECT) {
                    current = jp.nextToken();
                    if (current == JsonToken.FIELD_NAME) {
                        String fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                        if (fieldName.compareToIgnoreCase("status") == 0) {
                            jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("message") == 0) {
                            message = jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("status_code") == 0) {
                            status_code = jp.getValueAsInt(0);
                        }
                        if (fieldName.compareToIgnoreCase("result") == 0) {
                            progress.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                progress.put("message", message);
                                if(showProgress){
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                }
                                return;
                            }
                            while (current != JsonToken.END_ARRAY) {
                                current = jp.nextToken();
                                if (current == JsonToken.START_OBJECT) {
                                    while (current != JsonToken.END_OBJECT) {
                                        current = jp.nextToken();
                                        if (current == JsonToken.FIELD_NAME) {
                                            String field = jp.getCurrentName();
                                            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                                            if (field.compareToIgnoreCase("count") == 0) {
                                                progress.put("total", jp.getValueAsLong(0));
                                            }
                                            if (field.compareToIgnoreCase("name") == 0) {
                                                result_data = jp.getValueAsString("");
                                            }
                                            if (field.compareToIgnoreCase("data") == 0) {
                                                if (result_data.equals("Associations")) {
                                                    db.beginTransactionNonExclusive();
                                                    // The old rows are cleared inside the same
                                                    // transaction as the inserts, so the delete only
                                                    // takes effect together with the new rows.
                                                    db.delete("item_user_association", "user_id = ?", new String[]{Long.toString(optimus.getUser_2().id)});
                                                    progress.put("message", optimus.getInstance().getString(R.string.title_objects));
                                                    while (current != JsonToken.END_ARRAY) {
                                                        current = jp.nextToken();
                                                        if (current == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            // Only user_id is preset here; unlike the other
                                                            // loads, no account_id or sync value is written.
                                                            values.put("user_id", optimus.getUser_2().id);
                                                            while (current != JsonToken.END_OBJECT) {
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME) {
                                                                    String fld = jp.getCurrentName();
                                                                    jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                                                                    if (fld.compareToIgnoreCase("c0") == 0) {
                                                                        values.put("option_id", jp.getValueAsLong(0));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c1") == 0) {
                                                                        values.put("item_id", jp.getValueAsLong(0));
                                                                    }
                                                                }
                                                            }
                                                            db.insert("item_user_association", null, values);
                                                            // The same rule as the other loads applies: updates
                                                            // go out before rows 1, 101, 201 and so on, plus one
                                                            // final update after the loop.
                                                            if(intRecordCounter % 100 == 0){
                                                                progress.put("current", intRecordCounter);
                                                                if(showProgress){
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                                                }
                                                            }
                                                            intRecordCounter++;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    progress.put("current", intRecordCounter);
                                                    if(showProgress){
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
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
            }
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            progress.put("status_code", 400);
            progress.put("message", ex.getMessage());
            if(showProgress){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            }
        }
        // Ending here without success undoes the delete of this user's associations together with
        // any rows inserted after it, so a failed load keeps the old associations.
        if(db.inTransaction()){
            db.endTransaction();
        }
    }

    /**
     * Replaces every record_type row of the signed-in account with the list from
     * additional/GET_RecordType.
     */
    public static void Load_RecordType(final Boolean resetAll, final Boolean showProgress){
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        try {
            progress.put("status_code", 200);
            progress.put("message", optimus.getInstance().getString(R.string.sync_loading_record_types));
            progress.put("total", 0);
            progress.put("current", 0);
            if(showProgress){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            }

            methodName = "Load_RecordType";

            JSONObject jo = new JSONObject();

            CustomHttpClient http = new CustomHttpClient();

            JsonParser jp = http.postParser(optimus.URL + "additional/GET_RecordType", jo.toString());
            Integer intRecordCounter = 0;
            JsonToken current = jp.nextToken();
            if (current == JsonToken.START_OBJECT) {
                String message = "";
                String result_data = "";
                int status_code = 0;
                while (current != JsonToken.END_OBJECT) {
                    current = jp.nextToken();
                    if (current == JsonToken.FIELD_NAME) {
                        String fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                        if (fieldName.compareToIgnoreCase("status") == 0) {
                            jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("message") == 0) {
                            message = jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("status_code") == 0) {
                            status_code = jp.getValueAsInt(0);
                        }
                        if (fieldName.compareToIgnoreCase("result") == 0) {
                            progress.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                progress.put("message", message);
                                if(showProgress){
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                }
                                return;
                            }
                            while (current != JsonToken.END_ARRAY) {
                                current = jp.nextToken();
                                if (current == JsonToken.START_OBJECT) {
                                    while (current != JsonToken.END_OBJECT) {
                                        current = jp.nextToken();
                                        if (current == JsonToken.FIELD_NAME) {
                                            String field = jp.getCurrentName();
                                            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                                            if (field.compareToIgnoreCase("count") == 0) {
                                                progress.put("total", jp.getValueAsLong(0));
                                            }
                                            if (field.compareToIgnoreCase("name") == 0) {
                                                result_data = jp.getValueAsString("");
                                            }
                                            if (field.compareToIgnoreCase("data") == 0) {
                                                if (result_data.equals("RecordType")) {
                                                    db.beginTransactionNonExclusive();
                                                    // The delete filters by account_id only, so record
                                                    // types are replaced for the whole account, not per
                                                    // user.
                                                    db.execSQL("DELETE FROM record_type WHERE account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    progress.put("message", optimus.getInstance().getString(R.string.sync_loading_types));
                                                    while (current != JsonToken.END_ARRAY) {
                                                        current = jp.nextToken();
                                                        if (current == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            values.put("account_id", optimus.getUser_2().account_id);
                                                            values.put("sync", 1);
                                                            while (current != JsonToken.END_OBJECT) {
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME) {
                                                                    String fld = jp.getCurrentName();
                                                                    jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                                                                    if (fld.compareToIgnoreCase("c0") == 0) {
                                                                        values.put("name", jp.getValueAsString(""));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c1") == 0) {
                                                                        values.put("active", jp.getValueAsInt(0));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c2") == 0) {
                                                                        values.put("description", jp.getValueAsString(""));
                                                                    }
                                                                    // c3 is not read for record types; only c0, c1, c2,
                                                                    // c4, c5 and c6 are stored.
                                                                    if (fld.compareToIgnoreCase("c4") == 0) {
                                                                        values.put("code", jp.getValueAsString(""));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c5") == 0) {
                                                                        values.put("record_type_id", jp.getValueAsLong(0));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c6") == 0) {
                                                                        values.put("data", jp.getValueAsString(""));
                                                                    }
                                                                }
                                                            }
                                                            // This is a plain insert with no update step, so it
                                                            // relies on the delete above to avoid keeping
                                                            // earlier copies.
                                                            db.insert("record_type", null, values);
                                                            if(intRecordCounter % 100 == 0){
                                                                progress.put("current", intRecordCounter);
                                                                if(showProgress){
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                                                }
                                                            }
                                                            intRecordCounter++;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    progress.put("current", intRecordCounter);
                                                    if(showProgress){
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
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
            }
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            progress.put("status_code", 400);
            progress.put("message", ex.getMessage());
            if(showProgress){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            }
        }
        // Ending here without success undoes the account-wide delete together with the partial
        // inserts, so a failed load leaves the previous record types in place.
        if(db.inTransaction()){
            db.endTransaction();
        }
    }

    /**
     * Downloads record causes and replaces the current account's record_cause rows with them.
     * Progress is broadcast only when onSysncUpdate is true. The expected response is an object
     * with status_code, message and a result array of objects holding count, name and data.
     */
    public static void Load_RecordCause(Boolean onSysncStart, Boolean onSysncUpdate) {
        ObjectNode progressMSG = JsonNodeFactory.instance.objectNode();
        // This stays null only when setup failed, and then no request is made.
        JSONObject reqObj = null;
        // set when the preparation or the error report itself fails
        Exception error = null;
        try {
            progressMSG.put("status_code", 200);
            progressMSG.put("message", optimus.getInstance().getString(R.string.sync_loading_record_types));
            progressMSG.put("total", 0);
            progressMSG.put("current", 0);
            if (onSysncUpdate) {
                // A copy is sent because progressMSG keeps changing after this call.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
            }

            methodName = "Load_RecordCause";
            reqObj = new JSONObject();
        } catch (Exception e) {
            error = e;
        }

        if (error == null) {
            try {
                CustomHttpClient httpClient = new CustomHttpClient();
                // The request body is an empty JSON object, "{}".
                JsonParser jp = httpClient.postParser(optimus.URL + "additional/GET_RecordCause", reqObj.toString());
                String name = "";
                int status_code = 0;
                int result_number_of_rows = 0;
                String message = "";

                // A response that is not a JSON object is ignored. No rows change and no further
                // broadcast is sent.
                if (jp.nextToken() == JsonToken.START_OBJECT) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                            String fieldname = jp.getCurrentName();
                            jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY

                            if (fieldname.compareToIgnoreCase("status") == 0) {
                                jp.getValueAsString("");
                            }

                            if (fieldname.compareToIgnoreCase("message") == 0) {
                                message = jp.getValueAsString("");
                            }
                            if (fieldname.compareToIgnoreCase("status_code") == 0) {
                                status_code = jp.getValueAsInt(0);
                            }


                            // status_code is read only when "result" is reached, so the response
                            // must send status_code before result. If it comes later or not at
                            // all, the value is still 0, and the method broadcasts the message and
                            // returns without loading anything.
                            if (fieldname.compareToIgnoreCase("result") == 0) {
                                progressMSG.put("status_code", Integer.toString(status_code));
                                if (status_code != 200) {
                                    progressMSG.put("message", message);
                                    if (onSysncUpdate) {
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                                    }
                                    // No transaction has been started yet, so returning here
                                    // leaves nothing open for the cleanup at the end.
                                    return;
                                }

                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                                                String field_in_result = jp.getCurrentName();
                                                jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY
                                                if (field_in_result.compareToIgnoreCase("count") == 0) {
                                                    // This sets the total for every later progress
                                                    // broadcast, so it only helps if count arrives
                                                    // before data.
                                                    progressMSG.put("total", jp.getValueAsLong(0));
                                                }

                                                if (field_in_result.compareToIgnoreCase("name") == 0) {
                                                    name = jp.getValueAsString("");
                                                }

                                                // "name" must come before "data" within a result
                                                // object. Otherwise name still holds "" or the
                                                // previous object's name, and this data array is not
                                                // loaded.
                                                if (field_in_result.compareToIgnoreCase("data") == 0) {

                                                    // This is an exact, case-sensitive match, unlike the
                                                    // field names, which are compared ignoring case.
                                                    if(name.equals("RecordCause")) {

                                                        // The DELETE and all inserts share one transaction,
                                                        // which is committed only after the whole data array
                                                        // has been read.
                                                        db.beginTransactionNonExclusive();
                                                        // Only the current account's rows are replaced; rows
                                                        // of other accounts are kept.
                                                        db.execSQL("DELETE FROM record_cause WHERE account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});

                                                        progressMSG.put("message", optimus.getInstance().getString(R.string.sync_loading_types));

                                                        while(jp.nextToken() != JsonToken.END_ARRAY) {
                                                            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                                // A fresh ContentValues per row means keys missing
                                                                // from a row are left out of the insert. Those
                                                                // columns take their defaults instead of the
                                                                // previous row's values.
                                                                ContentValues cv = new ContentValues();
                                                                cv.put("account_id", optimus.getUser_2().account_id);
                                                                cv.put("sync", 1);

                                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                                    if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                                                                        String field_name = jp.getCurrentName();
                                                                        jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY

                                                                        // Keys c0 to c6 map to columns; c3 and any other key
                                                                        // are ignored. A null value becomes "", and a null
                                                                        // or non-numeric value becomes 0.
                                                                        if (field_name.compareToIgnoreCase("c0") == 0) {
                                                                            cv.put("name", jp.getValueAsString(""));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c1") == 0) {
                                                                            cv.put("active", jp.getValueAsInt(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c2") == 0) {
                                                                            cv.put("description", jp.getValueAsString(""));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c4") == 0) {
                                                                            cv.put("code", jp.getValueAsString(""));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c5") == 0) {
                                                                            cv.put("record_cause_id", jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c6") == 0) {
                                                                            cv.put("data", jp.getValueAsString(""));
                                                                        }
                                                                    }
                                                                }

                                                                db.insert("record_cause", null, cv);

                                                                // This is checked before the increment, so
                                                                // broadcasts go out after the 1st, 101st and 201st
                                                                // inserts, reporting 0, 100 and 200.
                                                                if (result_number_of_rows % 100 == 0) {
                                                                    progressMSG.put("current", result_number_of_rows);
                                                                    if (onSysncUpdate) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                                                                    }
                                                                }
                                                                result_number_of_rows++;
                                                            }
                                                        }

                                                        // This is reached only after the whole data array
                                                        // has been read, and it commits the DELETE together
                                                        // with the inserts.
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();

                                                        // The final count is exact: for example, 257
                                                        // inserted rows report current 257.
                                                        progressMSG.put("current", result_number_of_rows);
                                                        if (onSysncUpdate) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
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
                }
            } catch (Exception e) {
                // This reports the failure with status 400. If reporting itself throws, that
                // exception is kept and reported once more below.
                try {
                    optimus.AddError(className + " " + methodName, e.getMessage(), e);

                    progressMSG.put("status_code", 400);
                    progressMSG.put("message", e.getMessage());
                    if (onSysncUpdate) {
                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                    }

                } catch (Exception e1) {
                    error = e1;
                }
            }
        }

        // This is reached when setup failed, in which case no request was sent, or when the report
        // in the catch above failed.
        if (error != null) {
            optimus.AddError(className + " " + methodName, error.getMessage(), error);

            progressMSG.put("status_code", 400);
            progressMSG.put("message", error.getMessage());
            if (onSysncUpdate) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
            }
        }

        // An exception inside the data loop leaves the transaction open without
        // setTransactionSuccessful. Ending it here rolls back the DELETE and every insert, so the
        // account keeps its previous record_cause rows.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * Same flow as Load_RecordCause, writing approvement_type rows from the "ApprovementType"
     * result and storing c5 as approvement_type_id.
     */
    public static void Load_ApprovementType(Boolean onSysncStart, Boolean onSysncUpdate) {
        ObjectNode progressMSG = JsonNodeFactory.instance.objectNode();
        JSONObject reqObj = null;
        // set when the preparation or the error report itself fails
        Exception error = null;
        try {
            progressMSG.put("status_code", 200);
            progressMSG.put("message", optimus.getInstance().getString(R.string.sync_loading_record_types));
            progressMSG.put("total", 0);
            progressMSG.put("current", 0);
            if (onSysncUpdate) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
            }

            methodName = "Load_ApprovementType";
            reqObj = new JSONObject();
        } catch (Exception e) {
            error = e;
        }

        if (error == null) {
            try {
                CustomHttpClient httpClient = new CustomHttpClient();
                JsonParser jp = httpClient.postParser(optimus.URL + "additional/GET_ApprovementType", reqObj.toString());
                String name = "";
                int status_code = 0;
                int result_number_of_rows = 0;
                String message = "";

                if (jp.nextToken() == JsonToken.START_OBJECT) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                            String fieldname = jp.getCurrentName();
                            jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY

                            if (fieldname.compareToIgnoreCase("status") == 0) {
                                jp.getValueAsString("");
                            }

                            if (fieldname.compareToIgnoreCase("message") == 0) {
                                message = jp.getValueAsString("");
                            }
                            if (fieldname.compareToIgnoreCase("status_code") == 0) {
                                status_code = jp.getValueAsInt(0);
                            }


                            if (fieldname.compareToIgnoreCase("result") == 0) {
                                progressMSG.put("status_code", Integer.toString(status_code));
                                if (status_code != 200) {
                                    progressMSG.put("message", message);
                                    if (onSysncUpdate) {
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                                    }
                                    return;
                                }

                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                                                String field_in_result = jp.getCurrentName();
                                                jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY
                                                if (field_in_result.compareToIgnoreCase("count") == 0) {
                                                    progressMSG.put("total", jp.getValueAsLong(0));
                                                }

                                                if (field_in_result.compareToIgnoreCase("name") == 0) {
                                                    name = jp.getValueAsString("");
                                                }

                                                if (field_in_result.compareToIgnoreCase("data") == 0) {

                                                    if(name.equals("ApprovementType")) {

                                                        db.beginTransactionNonExclusive();
                                                        db.execSQL("DELETE FROM approvement_type WHERE account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});

                                                        progressMSG.put("message", optimus.getInstance().getString(R.string.sync_loading_types));

                                                        while(jp.nextToken() != JsonToken.END_ARRAY) {
                                                            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                                ContentValues cv = new ContentValues();
                                                                cv.put("account_id", optimus.getUser_2().account_id);
                                                                cv.put("sync", 1);

                                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                                    if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                                                                        String field_name = jp.getCurrentName();
                                                                        jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY

                                                                        if (field_name.compareToIgnoreCase("c0") == 0) {
                                                                            cv.put("name", jp.getValueAsString(""));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c1") == 0) {
                                                                            cv.put("active", jp.getValueAsInt(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c2") == 0) {
                                                                            cv.put("description", jp.getValueAsString(""));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c4") == 0) {
                                                                            cv.put("code", jp.getValueAsString(""));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c5") == 0) {
                                                                            cv.put("approvement_type_id", jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c6") == 0) {
                                                                            cv.put("data", jp.getValueAsString(""));
                                                                        }
                                                                    }
                                                                }

                                                                db.insert("approvement_type", null, cv);

                                                                if (result_number_of_rows % 100 == 0) {
                                                                    progressMSG.put("current", result_number_of_rows);
                                                                    if (onSysncUpdate) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                                                                    }
                                                                }
                                                                result_number_of_rows++;
                                                            }
                                                        }

                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();

                                                        progressMSG.put("current", result_number_of_rows);
                                                        if (onSysncUpdate) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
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
                }
            } catch (Exception e) {
                try {
                    optimus.AddError(className + " " + methodName, e.getMessage(), e);

                    progressMSG.put("status_code", 400);
                    progressMSG.put("message", e.getMessage());
                    if (onSysncUpdate) {
                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                    }

                } catch (Exception e1) {
                    error = e1;
                }
            }
        }

        if (error != null) {
            optimus.AddError(className + " " + methodName, error.getMessage(), error);

            progressMSG.put("status_code", 400);
            progressMSG.put("message", error.getMessage());
            if (onSysncUpdate) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
            }
        }

        // Same rollback as in Load_RecordCause: on failure the account keeps its previous
        // approvement_type rows.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * Downloads credit limits into credit_limit through one prepared statement. It commits in
     * batches of 250 rows rather than once at the end.
     */
    public static void Load_Credit_Limits(Boolean onSysncStart, Boolean onSysncUpdate) {
        ObjectNode progressMSG = JsonNodeFactory.instance.objectNode();
        JSONObject reqObj = null;
        // set when the preparation or the error report itself fails
        Exception error = null;
        try {
            progressMSG.put("status_code", 200);
            progressMSG.put("message", optimus.getInstance().getString(R.string.sync_loading_credit_limits));
            progressMSG.put("total", 0);
            progressMSG.put("current", 0);
            if (onSysncUpdate) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
            }

            methodName = "Load_Credit_Limits";
            reqObj = new JSONObject();
        } catch (Exception e) {
            error = e;
        }

        if (error == null) {
            try {
                CustomHttpClient httpClient = new CustomHttpClient();
                JsonParser jp = httpClient.postParser(optimus.URL + "Finance/GET_Credit_Limits", reqObj.toString());
                String name = "";
                int status_code = 0;
                int result_number_of_rows = 0;
                String message = "";

                if (jp.nextToken() == JsonToken.START_OBJECT) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                            String fieldname = jp.getCurrentName();
                            jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY

                            if (fieldname.compareToIgnoreCase("status") == 0) {
                                jp.getValueAsString("");
                            }

                            if (fieldname.compareToIgnoreCase("message") == 0) {
                                message = jp.getValueAsString("");
                            }
                            if (fieldname.compareToIgnoreCase("status_code") == 0) {
                                status_code = jp.getValueAsInt(0);
                            }


                            if (fieldname.compareToIgnoreCase("result") == 0) {
                                progressMSG.put("status_code", Integer.toString(status_code));
                                if (status_code != 200) {
                                    progressMSG.put("message", message);
                                    if (onSysncUpdate) {
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                                    }
                                    return;
                                }

                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                                                String field_in_result = jp.getCurrentName();
                                                jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY
                                                if (field_in_result.compareToIgnoreCase("count") == 0) {
                                                    progressMSG.put("total", jp.getValueAsLong(0));
                                                }

                                                if (field_in_result.compareToIgnoreCase("name") == 0) {
                                                    name = jp.getValueAsString("");
                                                }

                                                if (field_in_result.compareToIgnoreCase("data") == 0) {

                                                    if (name.equals("CreditLimits")) {
                                                        db.beginTransactionNonExclusive();

                                                        // Compiled once and reused for every row. Parameter
                                                        // order is 1 credit_limit_id, 2 account_id, 3
                                                        // option_id, 4 item_id, 5 for_option_id, 6
                                                        // for_item_id, 7 total, 8 data, 9 doe, 10 sync, and
                                                        // the c-key bindings below must keep to it.
                                                        SQLiteStatement strixStatement = db.compileStatement_2("INSERT INTO  credit_limit (credit_limit_id, account_id, " +
                                                                "option_id, item_id, for_option_id, for_item_id, total, data, doe, sync) " +
                                                                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                                                        // The DELETE sits in the first batch, so it is
                                                        // committed together with the first inserted row.
                                                        // From then on a failure leaves the account with
                                                        // only the rows of batches already committed.
                                                        db.execSQL("DELETE FROM credit_limit WHERE account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});

                                                        progressMSG.put("message", optimus.getInstance().getString(R.string.sync_loading_credit_limits));

                                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                                // These are rebound on every row because
                                                                // clearBindings also clears the account and sync
                                                                // parameters.
                                                                strixStatement.bindLong(2, optimus.getUser_2().account_id);
                                                                strixStatement.bindLong(10, 1);

                                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                                    if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                                                                        String field_name = jp.getCurrentName();
                                                                        jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY

                                                                        if (field_name.compareToIgnoreCase("c0") == 0) {
                                                                            // The JSON keys do not follow the column order: c0
                                                                            // goes to parameter 1, but c1 goes to doe at
                                                                            // parameter 9.
                                                                            strixStatement.bindLong(1, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c1") == 0) {
                                                                            strixStatement.bindLong(9, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c2") == 0) {
                                                                            strixStatement.bindLong(3, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c3") == 0) {
                                                                            strixStatement.bindLong(4, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c4") == 0) {
                                                                            strixStatement.bindLong(5, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c5") == 0) {
                                                                            strixStatement.bindLong(6, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c6") == 0) {
                                                                            strixStatement.bindLong(7, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c7") == 0) {
                                                                            // c7 holds JSON text. It is parsed and written back
                                                                            // out, so an invalid value throws and stops the
                                                                            // load, and a null value is stored as {}.
                                                                            strixStatement.bindString(8, optimus.mapperTemp.readTree(jp.getValueAsString("{}")).toString());
                                                                        }
                                                                    }
                                                                }

                                                                strixStatement.execute();
                                                                // Clearing after each execute means a key missing
                                                                // from the next row is inserted as NULL rather than
                                                                // repeating this row's value.
                                                                strixStatement.clearBindings();
                                                                // commit in batches so the transaction does not grow too large
                                                                if (result_number_of_rows % 250 == 0) {
                                                                    // The check runs before the increment, so the first
                                                                    // commit comes right after the very first row, then
                                                                    // after rows 251, 501 and so on. At those points
                                                                    // progress reports 0, 250 and 500.
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();
                                                                    db.beginTransactionNonExclusive();

                                                                    progressMSG.put("current", result_number_of_rows);
                                                                    if (onSysncUpdate) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                                                                    }
                                                                }
                                                                result_number_of_rows++;
                                                            }
                                                        }

                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();

                                                        progressMSG.put("current", result_number_of_rows);
                                                        if (onSysncUpdate) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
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
                }
            } catch (Exception e) {
                try {
                    optimus.AddError(className + " " + methodName, e.getMessage(), e);

                    progressMSG.put("status_code", 400);
                    progressMSG.put("message", e.getMessage());
                    if (onSysncUpdate) {
                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                    }

                } catch (Exception e1) {
                    error = e1;
                }
            }
        }

        if (error != null) {
            optimus.AddError(className + " " + methodName, error.getMessage(), error);

            progressMSG.put("status_code", 400);
            progressMSG.put("message", error.getMessage());
            if (onSysncUpdate) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
            }
        }

        // This ends a transaction left open by an exception without marking it successful. Only
        // the batch open at the failure is rolled back; earlier batches and the DELETE stay
        // committed.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * Returns the stored time for this option and user, or 0 when no row exists or the query
     * fails. Callers cannot tell those two cases apart.
     */
    public static long get_sync_datetime(int option_id, long user_id) {
        long dt = 0;
        try {

            Cursor cursor = db_readonly.rawQuery("SELECT dt FROM sync_register WHERE option_id = ? AND user_id = ? ", new String[] { Long.toString(option_id), Long.toString(user_id) });

            if ( cursor.moveToFirst() ) {
                dt = cursor.getLong(0);
            }

            cursor.close();
        }
        catch (Exception e) {
            optimus.AddError("get_sync_datetime", e.getMessage(), e);
        }
        return dt;
    }

    /**
     * Updates the matching row and inserts a new one only when none matched. Errors are logged and
     * not passed to the caller.
     */
    public static void set_sync_datetime(int option_id, long user_id, long date_time) {
        try {

            ContentValues cv = new ContentValues();
            cv.put("dt", date_time);

            int affected = db.update("sync_register",  cv,  "option_id = ? AND user_id = ? ",  new String[] { Long.toString(option_id),  Long.toString(user_id) } );
            if(affected == 0) {

                db.execSQL("INSERT INTO sync_register (dt, option_id, user_id) VALUES (?,?,?)", new String[] { Long.toString(date_time), Long.toString(option_id),  Long.toString(user_id)});
            }
        }
        catch (Exception e) {
            optimus.AddError("set_sync_datetime", e.getMessage(), e);
        }
    }
}
