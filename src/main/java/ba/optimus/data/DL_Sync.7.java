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
import io.requery.android.database.sqlite.SQLiteStatement;
import org.json.JSONObject;

/**
 * Downloads server data for the current user's account and stores it in the local database,
 * reporting progress through SYNCHRONIZATION_PROGRESS_UPDATE broadcasts. Each broadcast sends a
 * deep copy, so later changes to the progress node do not alter a payload already sent.
 */
public class DL_Sync {

    private static String className = "DL_Sync";
    private static String methodName = "";

    /**
     * Both handles are taken once, when the class loads. Writes go through db, and the read-only
     * handle is used only for the MAX(doe) lookup.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * Replaces the whole local price list for the account with the server's copy. The delete and
     * all inserts share one transaction, so the old rows stay in place unless the full load
     * commits.
     */
    public static void Load_Pricelist(Boolean all_data, Boolean show_progress) {
        ObjectNode on = JsonNodeFactory.instance.objectNode();
        try {
            on.put("status_code", 200);
            on.put("message", optimus.getInstance().getString(2131821386));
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
                                                    on.put("message", optimus.getInstance().getString(2131821386));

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
            on.put("message", optimus.getInstance().getString(2131820636));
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
                                                    on.put("message", optimus.getInstance().getString(2131820636));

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
}
