package ba.optimus.data;
import android.content.ContentValues;
import android.database.Cursor;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;
import org.json.JSONObject;

/**
 * Streams the client list from the server and writes clients and their delivery places into the
 * local tables, inserting or updating each row. Both database handles are static and are read from
 * optimus.dbHelper when the class loads, so the helper must be ready before DL_Sync is first used.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";

    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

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
            responseMessage.put("message", optimus.getInstance().getString(2131820715));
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
                                                responseMessage.put("message", optimus.getInstance().getString(2131820715));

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

}
