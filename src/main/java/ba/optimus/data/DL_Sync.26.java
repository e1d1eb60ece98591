package ba.optimus.data;
import android.content.ContentValues;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteStatement;
import org.json.JSONObject;

/**
 * Streams synchronization responses from the server and writes them into the local database
 * through one shared handle. Progress and errors go out as SYNCHRONIZATION_PROGRESS_UPDATE
 * broadcasts.
 */
public class DL_Sync {

    private static String className = "DL_Sync";
    /**
     * Shared by every method in the class. Each method sets it before its request so that errors
     * are logged under its own name.
     */
    private static String methodName = "";

    /**
     * Fetched once when the class loads, so both methods and any transaction they open use this
     * same connection.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();

    /**
     * Posts to attributes/GET_Attributes and rebuilds the current account's attributes, their
     * values and the value logs from the reply. The reply is expected to be an object with status,
     * message, status_code and obj, where obj is an array of items holding count, name and data.
     */
    public static void Load_Attributes(Boolean isAsync, Boolean is_broadcast_enabled){

        Integer current = 0;

        ObjectNode jsonObj = JsonNodeFactory.instance.objectNode();

        try{

            ((ObjectNode)jsonObj).put("status_code", 200);
            ((ObjectNode)jsonObj).put("message", optimus.getInstance().getString(2131820639));
            ((ObjectNode)jsonObj).put("total", 0);
            ((ObjectNode)jsonObj).put("current", 0);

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

                                                        ((ObjectNode)jsonObj).put("message", optimus.getInstance().getString(2131820640));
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
                                                                    ((ObjectNode)jsonObj).put("current", current);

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

                                                        ((ObjectNode)jsonObj).put("current", current);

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

                ((ObjectNode)jsonObj).put("status_code", 400);
                ((ObjectNode)jsonObj).put("message", e.getMessage());

                if(is_broadcast_enabled) {
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
                }

            }

        } catch (Exception e) {

            optimus.AddError(className + " " + methodName, e.getMessage(), e);

            ((ObjectNode)jsonObj).put("status_code", 400);
            ((ObjectNode)jsonObj).put("message", e.getMessage());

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

            ((ObjectNode)jsonObj).put("status_code", 200);
            ((ObjectNode)jsonObj).put("message", optimus.getInstance().getString(2131821660));
            ((ObjectNode)jsonObj).put("total", 0);
            ((ObjectNode)jsonObj).put("current", 0);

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

                                                        ((ObjectNode)jsonObj).put("message", optimus.getInstance().getString(2131821660));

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
                                                                    ((ObjectNode)jsonObj).put("current", current);

                                                                    if(is_broadcast_enabled) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
                                                                    }

                                                                }

                                                                current++;

                                                            }
                                                        }

                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();

                                                        ((ObjectNode)jsonObj).put("current", current);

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

                ((ObjectNode)jsonObj).put("status_code", 400);
                ((ObjectNode)jsonObj).put("message", e.getMessage());

                if(is_broadcast_enabled) {
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", jsonObj.deepCopy(), null);
                }

            }

        } catch (Exception e) {

            optimus.AddError(className + " " + methodName, e.getMessage(), e);

            ((ObjectNode)jsonObj).put("status_code", 400);
            ((ObjectNode)jsonObj).put("message", e.getMessage());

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
}
