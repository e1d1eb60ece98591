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

public class DL_Sync {
    /**
     * className and methodName form the prefix of the error log entry.
     */
    private static String className="DL_Sync";
    private static String methodName="";

    /**
     * Both handles are taken once, when the class is first loaded, and shared by every call.
     * Writes go through db, and the modification_date lookup goes through db_readonly.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();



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
            bj_orders.put("message", optimus.getInstance().getString(2131821297));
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
            int forCount=(int)(count_rows+limitRec-1)/limitRec;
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
                                                    bj_orders.put("message", optimus.getInstance().getString(2131821297));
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

}
