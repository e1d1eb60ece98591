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

import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Downloads the additional reference data in one request and writes it table by table into the
 * local database. Each table's replacement runs in its own transaction, and progress goes out as
 * "SYNCHRONIZATION_PROGRESS_UPDATE" broadcasts.
 */
public class DL_Sync {

    private static String className = "DL_Sync";
    /**
     * Static and shared across calls. It is set before parsing so that both catch blocks can tag
     * their logged errors with the method name.
     */
    private static String methodName = "";
    /**
     * Captured once when the class is initialised, so every call shares the same database handle.
     * Every table block opens and closes its own transaction on it.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();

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
            objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                            objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131821401));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820815));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                                                        if (tn.compareToIgnoreCase("c6") == 0) insertCompetition_Item.bindLong(6, jp.getValueAsLong(0));
                                                                                        item_id = jp.getValueAsString("");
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
                                                                                        // (12).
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
                                                                                        if (tn.compareToIgnoreCase("c12") == 0) insertCompetitionItems_Value.bindString(13, jp.getValueAsString(""));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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
                                                    objProgress.put("message", optimus.getInstance().getString(2131820573));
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

}
