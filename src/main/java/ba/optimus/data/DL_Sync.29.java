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
import org.json.JSONObject;

/**
 * Pulls reference tables from the server and upserts them into the local database. Progress goes
 * out as SYNCHRONIZATION_PROGRESS_UPDATE broadcasts whose payload holds status_code, message,
 * total and current.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    /**
     * Shared by both loaders and set inside each before the request, so an error thrown earlier is
     * logged with whatever value the last call left here.
     */
    private static String methodName = "";
    /**
     * Taken once when the class is first loaded and shared by both loaders, so optimus.dbHelper
     * must be ready before DL_Sync is first used.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();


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
            response_node.put("message", application.getString(2131821443));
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
                                                        response_node.put("message", optimus.getInstance().getString(2131821443));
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
            response_node.put("message", application.getString(2131821443));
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
                                                        response_node.put("message", optimus.getInstance().getString(2131820763));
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

}
