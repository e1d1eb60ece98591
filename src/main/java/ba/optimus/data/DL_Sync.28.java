package ba.optimus.data;
import android.content.ContentValues;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.models.User;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteStatement;
import org.json.JSONObject;

/**
 * Downloads tables from the server, writes them to the local SQLite database and reports progress
 * through "SYNCHRONIZATION_PROGRESS_UPDATE" broadcasts.
 */
public class DL_Sync {

    private static String className = "DL_Sync";
    /**
     * Shared between methods so the error log names the sync that failed last.
     */
    private static String methodName = "";
    /**
     * The database handle is fetched once, when the class loads, and shared by all methods.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();

    /**
     * Upserts the server's rows into retail_product_activity. The response is streamed token by
     * token, so rows are written while they are being read.
     */
    public static void Load_RetailProductActivity(Boolean force, Boolean broadcast) {
        Integer i = 0;
        ObjectNode msg = JsonNodeFactory.instance.objectNode();
        try {
            msg.put("status_code", 200);
            msg.put("message", optimus.getInstance().getString(2131821360));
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
                                            msg.put("message", optimus.getInstance().getString(2131821504));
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
            msg.put("message", optimus.getInstance().getString(2131821445));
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
                                            msg.put("message", optimus.getInstance().getString(2131821445));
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
                                                    stmt.bindLong(2, (long)optimus.getUser_2().account_id);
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
}
