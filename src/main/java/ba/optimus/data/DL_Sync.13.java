package ba.optimus.data;
import android.content.ContentValues;
import ba.optimus.R;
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
 * Pulls stock data from the server into the local database through the one connection held in db.
 * Responses are read token by token, so field order in the JSON matters, as noted below.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    private static SQLiteDatabase db = optimus.dbHelper.getDB();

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

}
