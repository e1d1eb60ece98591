/*
 * Keeps sales orders and their lines in the local SQLite database and uploads them to the server.
 * The list screens query through GET, GET_POS and GET_false_order_count, which share one column
 * list and one WHERE builder. GET(long) loads a single order with its lines, client and delivery
 * place. AddOrUpdate and SplitOrder write orders, and the small updaters change status, activity
 * and sync state. Sync later picks up each active row with sync = 0, posts it, and writes back the
 * server's id or a negative marker. Every method catches its own errors, logs them through
 * optimus.AddError tagged with the shared methodName, and returns a neutral value.
 */
package ba.optimus.data;

import android.content.ContentValues;
import android.database.Cursor;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Local storage of orders (table orders) and their lines (table order_item, linked by _order_id
 * to orders._id and by order_id to the server id), and their upload. Reads use db_readonly,
 * writes db. Cursors returned here are closed by the caller.
 */
public class DL_Orders {
    /**
     * Both handles are fetched once, when the class loads; writes and transactions go through db
     * and queries go through db_readonly.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();
    private static String className = "Orders";
    /**
     * Most methods reassign this at their start so the error log names the method that failed; the
     * private helpers keep whatever name their caller set.
     */
    private static String methodName = "Orders";

    /**
     * Columns of the order lists. ClientName is the client's name, directly or through the
     * delivery place, DeliveryPlace the delivery place's name.
     */
    private static final String LIST_COLUMNS = "SELECT orders._id, orders.order_id, orders.user_id, orders.option_id, orders.item_id, " +
            " orders.order_date, orders.order_status_id, orders.total, orders.grand_total, orders.doe, orders.sync, " +
            " IFNULL(orders.server_attempts, 0) AS server_attempts, IFNULL(orders.source, '{}') AS source, " +
            " COALESCE(client.name, c2.name) AS ClientName, delivery_place.name AS DeliveryPlace " +
            " FROM orders " +
            " LEFT JOIN client ON orders.item_id = client.client_id AND orders.option_id = 38 " +
            " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 " +
            " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id ";

    /**
     * The WHERE part shared by the order lists: active orders of the account whose client or
     * delivery place name matches the filter, and the optional client, delivery place, status
     * and day filters (0 turns them off). args receives the values of the ?.
     */
    private static String where(String filter, long client_id, long delivery_place_id, int order_status_id, long date, ArrayList<String> args) {
        // A null filter becomes the empty string, so each LIKE '%' || '' || '%' matches any name
        // and the name filter is effectively off.
        String like = filter == null ? "" : filter;
        // The name tests use IFNULL because LIKE on a NULL name gives NULL, which would drop the
        // row even with an empty filter; this way an order whose client or place is missing still
        // shows.
        String sql = " WHERE orders.account_id = ? AND orders.active " +
                " AND (IFNULL(client.name, '') LIKE '%' || ? || '%' OR IFNULL(c2.name, '') LIKE '%' || ? || '%' OR IFNULL(delivery_place.name, '') LIKE '%' || ? || '%') ";
        // Values must be added in the same order as the ? marks: the account id first, then the
        // filter three times, once for each of the three names.
        args.addAll(Arrays.asList(Long.toString(optimus.getUser_2().account_id), like, like, like));
        // The client filter matches a client order directly, or a delivery place order through the
        // place's owner (c2), so the id is bound twice.
        if (client_id > 0) {
            sql += " AND (client.client_id = ? OR c2.client_id = ?) ";
            args.add(Long.toString(client_id));
            args.add(Long.toString(client_id));
        }
        if (delivery_place_id > 0) {
            sql += " AND delivery_place.delivery_place_id = ?";
            args.add(Long.toString(delivery_place_id));
        }
        if (order_status_id > 0) {
            sql += " AND orders.order_status_id = ?";
            args.add(Integer.toString(order_status_id));
        }
        // date is taken as the start of a day in milliseconds and the window is [date, date +
        // 86400000); for example, date 1000 keeps orders from 1000 up to 86400999.
        if (date > 0) {
            sql += " AND orders.order_date >= ? AND orders.order_date < ?";
            args.add(Long.toString(date));
            args.add(Long.toString(date + 86400000));
        }
        return sql;
    }

    /**
     * The order with local _id, with its lines, client and delivery place, or null.
     */
    public static Order GET(long _id) {
        methodName = "GET";
        Order item = null;
        try {
            Cursor cur = db_readonly.rawQuery("SELECT orders.*, " +
                    " (SELECT name FROM payment_method WHERE payment_method.payment_method_id = orders.payment_method_id LIMIT 1) AS payment_method_name, " +
                    " (SELECT name FROM order_status WHERE order_status.order_status_id = orders.order_status_id LIMIT 1) AS order_status_name " +
                    " FROM orders WHERE _id = ?", new String[]{Long.toString(_id)});
            // Only the first row is read; _id is the row key, so there is at most one.
            if (cur.moveToFirst()) {
                item = new Order();
                item._id = cur.getLong(cur.getColumnIndex("_id"));
                item.OrderID = cur.getLong(cur.getColumnIndex("order_id"));
                item.OptionID = cur.getInt(cur.getColumnIndex("option_id"));
                item.ItemID = cur.getLong(cur.getColumnIndex("item_id"));
                item.UserID = cur.getLong(cur.getColumnIndex("user_id"));
                item.AccountID = cur.getLong(cur.getColumnIndex("account_id"));
                item.OrderDate = cur.getLong(cur.getColumnIndex("order_date"));
                item.DeliveryDate = cur.getLong(cur.getColumnIndex("deliver_date"));
                item.PaymentDate = cur.getLong(cur.getColumnIndex("payment_date"));
                item.PaymentMethodID = cur.getInt(cur.getColumnIndex("payment_method_id"));
                item.PaymentMethodName = cur.isNull(cur.getColumnIndex("payment_method_name")) ? "" : cur.getString(cur.getColumnIndex("payment_method_name"));
                item.OrderStatusID = cur.getInt(cur.getColumnIndex("order_status_id"));
                item.OrderStatusName = cur.isNull(cur.getColumnIndex("order_status_name")) ? "" : cur.getString(cur.getColumnIndex("order_status_name"));
                item.OrderReference = cur.isNull(cur.getColumnIndex("order_reference")) ? "" : cur.getString(cur.getColumnIndex("order_reference"));
                item.Note = cur.isNull(cur.getColumnIndex("note")) ? "" : cur.getString(cur.getColumnIndex("note"));
                item.Total = cur.getDouble(cur.getColumnIndex("total"));
                item.TaxTotal = cur.getDouble(cur.getColumnIndex("tax_total"));
                item.DiscountPercentage = cur.getDouble(cur.getColumnIndex("discount_percentage"));
                item.DiscountTotal = cur.getDouble(cur.getColumnIndex("discount_total"));
                item.GrandTotal = cur.getDouble(cur.getColumnIndex("grand_total"));
                item.Latitude = cur.getLong(cur.getColumnIndex("latitude"));
                item.Longitude = cur.getLong(cur.getColumnIndex("longitude"));
                // Relations falls back to "{}" so the JSON parse below always gets an object to
                // read.
                item.Relations = cur.isNull(cur.getColumnIndex("relation")) ? "{}" : cur.getString(cur.getColumnIndex("relation"));
                item.DOE = cur.getLong(cur.getColumnIndex("doe"));
                item.modification_date = cur.getLong(cur.getColumnIndex("modification_date"));
                if (!cur.isNull(cur.getColumnIndex("uid")))
                    item.uid = cur.getString(cur.getColumnIndex("uid"));
                // A NULL active column is treated as true here.
                item.active = cur.isNull(cur.getColumnIndex("active")) || cur.getInt(cur.getColumnIndex("active")) == 1;
                item.is_deleted = cur.getInt(cur.getColumnIndex("is_deleted")) == 1;
                item.Sync = cur.getInt(cur.getColumnIndex("sync"));
            }
            cur.close();

            // With no order row, the lines, client and delivery place are not looked up at all.
            if (item == null)
                return null;

            // The item data written by Order.calculate_totals into Relations.items, by ProductID.
            HashMap<Long, JsonNode> items_data = new HashMap<>();
            try {
                // A malformed Relations string throws inside this inner try, which leaves
                // items_data empty; each line then falls back to the node built from its own row.
                JsonNode relations = optimus.mapperTemp.readTree(item.Relations);
                if (relations != null && relations.has("items")) {
                    for (JsonNode element : relations.get("items")) {
                        // Entries without ProductID are skipped, and when two entries share a
                        // ProductID the later one wins.
                        if (element.has("ProductID"))
                            items_data.put(element.get("ProductID").asLong(), element);
                    }
                }
            } catch (Exception e) {
            }

            // Lines come back in _id order, and AddOrUpdate rewrites them on every save, so they
            // follow the order of item.items at the last save. Code and barcode come from the
            // product table at read time, not from the stored line.
            Cursor c = db_readonly.rawQuery("SELECT order_item.*, " +
                    " (SELECT code FROM product WHERE product.product_id = order_item.product_id LIMIT 1) AS product_code, " +
                    " (SELECT barcode FROM product WHERE product.product_id = order_item.product_id LIMIT 1) AS product_barcode " +
                    " FROM order_item WHERE _order_id = ? ORDER BY _id ASC", new String[]{Long.toString(item._id)});
            while (c.moveToNext()) {
                OrderItem oi = new OrderItem();
                oi.ProductID = c.getLong(c.getColumnIndex("product_id"));
                oi.ProductName = c.isNull(c.getColumnIndex("product_name")) ? "" : c.getString(c.getColumnIndex("product_name"));
                oi.Code = c.isNull(c.getColumnIndex("product_code")) ? "" : c.getString(c.getColumnIndex("product_code"));
                oi.Barcode = c.isNull(c.getColumnIndex("product_barcode")) ? "" : c.getString(c.getColumnIndex("product_barcode"));
                oi.Quantity = c.getDouble(c.getColumnIndex("quantity"));
                oi.Price_WS = c.getDouble(c.getColumnIndex("price_ws"));
                oi.Price_RT = c.getDouble(c.getColumnIndex("price_rt"));
                oi.Tax = c.getDouble(c.getColumnIndex("tax"));
                oi.DiscountPercentage = c.getDouble(c.getColumnIndex("discount_percentage"));
                oi.ClientDiscountPercentage = c.getDouble(c.getColumnIndex("client_discount_percentage"));
                oi.UserDiscountPercentage = c.getDouble(c.getColumnIndex("user_discount_percentage"));
                oi.DiscountProductPercentage = c.getDouble(c.getColumnIndex("discount_product_percentage"));
                oi.Total = c.getDouble(c.getColumnIndex("total"));
                oi.TaxTotal = c.getDouble(c.getColumnIndex("tax_total"));
                oi.DiscountTotal = c.getDouble(c.getColumnIndex("discount_total"));
                oi.GrandTotal = c.getDouble(c.getColumnIndex("grand_total"));
                oi.Note = c.isNull(c.getColumnIndex("note")) ? "" : c.getString(c.getColumnIndex("note"));

                // A line found in Relations keeps that JSON whole as oi.data and takes custom from
                // it; other lines get a node rebuilt from the stored columns with custom false.
                JsonNode data = items_data.get(oi.ProductID);
                if (data != null) {
                    oi.custom = data.has("custom") && data.get("custom").asBoolean();
                    oi.data = data.toString();
                } else {
                    // the same keys Order.addItem reads
                    ObjectNode node = JsonNodeFactory.instance.objectNode();
                    node.put("ProductID", oi.ProductID);
                    node.put("Quantity", oi.Quantity);
                    node.put("UserDiscountPercentage", oi.UserDiscountPercentage);
                    node.put("ClientDiscountPercentage", oi.ClientDiscountPercentage);
                    node.put("Price_WS", oi.Price_WS);
                    node.put("Note", oi.Note);
                    node.put("custom", false);
                    oi.data = node.toString();
                }
                item.items.add(oi);
            }
            c.close();

            // option_id 38 means item_id is a client id, and 18 means it is a delivery place id
            // whose client is then loaded; any other value leaves both client and delivery_place
            // null.
            if (item.OptionID == 38) {
                item.client = DL_Clients.GetByClientID(item.ItemID);
            }
            if (item.OptionID == 18) {
                item.delivery_place = DL_Clients.GetByDeliveryPlaceID(item.ItemID);
                // If the delivery place is not found, client stays null as well.
                if (item.delivery_place != null)
                    item.client = DL_Clients.GetByClientID(item.delivery_place.ClientID);
            }
        } catch (Exception ex) {
            // Any failure while reading returns null, so callers never receive a half-filled
            // order.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            return null;
        }
        return item;
    }

    /**
     * The account's active orders, newest first. With false_order only the orders the server
     * refused (negative order_id) are listed.
     */
    public static Cursor GET(String filter, long client_id, long delivery_place_id, int order_status_id, long date, boolean false_order) {
        methodName = "GET";
        Cursor cur = null;
        try {
            ArrayList<String> args = new ArrayList<>();
            // false_order adds order_id < 0, which selects the rows where Sync stored its marker
            // ids for refused uploads.
            String sql = LIST_COLUMNS + where(filter, client_id, delivery_place_id, order_status_id, date, args) +
                    (false_order ? " AND orders.order_id < 0 " : "") +
                    " ORDER BY orders.order_date DESC";
            cur = db_readonly.rawQuery(sql, args.toArray(new String[0]));
            // getCount makes the query run now, so an error in the SQL is caught and logged here;
            // if rawQuery itself fails, the method returns null and callers must check for it.
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * Like GET, for the point-of-sale orders (order type 4 in Relations, as PosEditFragment
     * saves them).
     */
    public static Cursor GET_POS(String filter, long client_id, long delivery_place_id, int order_status_id, long date) {
        methodName = "GET_POS";
        Cursor cur = null;
        try {
            ArrayList<String> args = new ArrayList<>();
            String sql = LIST_COLUMNS + where(filter, client_id, delivery_place_id, order_status_id, date, args) +
                    " AND json_extract(orders.relation, '$.OrderTypeID') = 4 " +
                    " ORDER BY orders.order_date DESC";
            cur = db_readonly.rawQuery(sql, args.toArray(new String[0]));
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * How many orders under the same filters the server refused (negative order_id).
     */
    public static int GET_false_order_count(String filter, long client_id, long delivery_place_id, int order_status_id, long date) {
        methodName = "GET_false_order_count";
        int count = 0;
        try {
            ArrayList<String> args = new ArrayList<>();
            // The list query is wrapped in COUNT(*) so the count uses exactly the same joins,
            // filters and arguments as GET with false_order.
            String sql = "SELECT COUNT(*) FROM (" + LIST_COLUMNS + where(filter, client_id, delivery_place_id, order_status_id, date, args) +
                    " AND orders.order_id < 0)";
            Cursor cur = db_readonly.rawQuery(sql, args.toArray(new String[0]));
            if (cur.moveToFirst())
                count = cur.getInt(0);
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return count;
    }

    /**
     * The local _id of the order with this uid, 0 when there is none.
     */
    public static long GET_id(String uid) {
        // When several rows share the uid, the first row SQLite returns is used.
        return GET_local_id("SELECT _id FROM orders WHERE uid = ?", uid);
    }

    /**
     * The local _id of the order with server id order_id, 0 when there is none.
     */
    public static long GET_id(long order_id) {
        // order_id 0 is shared by every order the server has not yet accepted, so a lookup with 0
        // returns just one of them.
        return GET_local_id("SELECT _id FROM orders WHERE order_id = ?", Long.toString(order_id));
    }

    private static long GET_local_id(String sql, String arg) {
        methodName = "GET_id";
        long ID = 0;
        try {
            // String.valueOf turns a null uid into the text "null", so the query only matches a
            // uid stored as that text instead of failing to bind.
            Cursor cur = db_readonly.rawQuery(sql, new String[]{String.valueOf(arg)});
            if (cur.moveToFirst()) {
                // 0 works as the not-found value because SQLite row ids start at 1.
                ID = cur.getLong(0);
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return ID;
    }

    /**
     * Stores the order and replaces its lines. The row with the order's _id is updated, or a new
     * one inserted, whose _id is then set on the order. account_id is the current user's. With
     * completed true the order is finished: the current order of optimus is cleared and
     * ORDER_SAVED is broadcast. Returns the local _id, or -1 on error.
     */
    public static int AddOrUpdate(Order item, boolean completed) {
        methodName = "AddOrUpdate";
        try {
            ContentValues values = new ContentValues();
            values.put("order_id", item.OrderID);
            // The account always comes from the logged-in user, whatever item.AccountID holds.
            values.put("account_id", optimus.getUser_2().account_id);
            values.put("user_id", item.UserID);
            values.put("option_id", item.OptionID);
            values.put("item_id", item.ItemID);
            // client_id and delivery_place_id are taken only from the loaded objects; an order
            // without a loaded client stores 0 here even when ItemID names one.
            values.put("client_id", item.client != null ? item.client.ClientID : 0L);
            values.put("delivery_place_id", item.delivery_place != null ? item.delivery_place.DeliveryPlaceID : 0L);
            values.put("order_date", item.OrderDate);
            values.put("deliver_date", item.DeliveryDate);
            values.put("payment_date", item.PaymentDate);
            values.put("payment_method_id", item.PaymentMethodID);
            values.put("order_status_id", item.OrderStatusID);
            // status mirrors order_status_id, and UpdateOrderStatus writes both as well, keeping
            // them in step.
            values.put("status", item.OrderStatusID);
            values.put("order_reference", item.OrderReference);
            values.put("note", item.Note);
            values.put("relation", item.Relations);
            values.put("total", item.Total);
            values.put("tax_total", item.TaxTotal);
            values.put("discount_percentage", item.DiscountPercentage);
            values.put("discount_total", item.DiscountTotal);
            values.put("grand_total", item.GrandTotal);
            values.put("latitude", item.Latitude);
            values.put("longitude", item.Longitude);
            values.put("doe", item.DOE);
            values.put("uid", item.uid);
            values.put("active", item.active ? 1 : 0);
            values.put("is_deleted", item.is_deleted ? 1 : 0);
            values.put("sync", item.Sync);

            long _id = item._id;
            // The order row and all its lines are written in one transaction, so a failure leaves
            // the previous row and lines as they were.
            db.beginTransaction();
            try {
                // A new order (_id 0), or an _id whose row is gone (the update touches no row), is
                // inserted instead; insert returns -1 on failure.
                if (_id <= 0 || db.update("orders", values, "_id = ?", new String[]{Long.toString(_id)}) == 0) {
                    _id = db.insert("orders", null, values);
                }

                // With _id -1, setTransactionSuccessful is never called, so endTransaction rolls
                // everything back.
                if (_id > 0) {
                    // Old lines are deleted and all current ones re-inserted, so removed lines
                    // disappear and every line gets a new _id on each save.
                    db.delete("order_item", "_order_id = ?", new String[]{Long.toString(_id)});
                    for (OrderItem oi : item.items) {
                        ContentValues cv = new ContentValues();
                        cv.put("_order_id", _id);
                        // Lines carry the server id too, so Sync and Reset can change it in both
                        // tables.
                        cv.put("order_id", item.OrderID);
                        cv.put("product_id", oi.ProductID);
                        cv.put("product_name", oi.ProductName);
                        cv.put("quantity", oi.Quantity);
                        cv.put("price_ws", oi.Price_WS);
                        cv.put("price_rt", oi.Price_RT);
                        cv.put("tax", oi.Tax);
                        cv.put("discount_percentage", oi.DiscountPercentage);
                        cv.put("client_discount_percentage", oi.ClientDiscountPercentage);
                        cv.put("user_discount_percentage", oi.UserDiscountPercentage);
                        cv.put("discount_product_percentage", oi.DiscountProductPercentage);
                        cv.put("total", oi.Total);
                        cv.put("tax_total", oi.TaxTotal);
                        cv.put("discount_total", oi.DiscountTotal);
                        cv.put("grand_total", oi.GrandTotal);
                        cv.put("note", oi.Note);
                        db.insert("order_item", null, cv);
                    }
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }

            if (_id <= 0)
                return -1;

            // The caller's object receives the new _id, so saving the same object again updates
            // the row instead of inserting another.
            item._id = _id;

            if (completed) {
                // The current order is cleared before the broadcast, so listeners of ORDER_SAVED
                // no longer see it as the one being edited.
                optimus.setOrder(null);
                ObjectNode data = JsonNodeFactory.instance.objectNode();
                data.put("_id", _id);
                data.put("option_id", item.OptionID);
                data.put("item_id", item.ItemID);
                Common.send_broadcast("ORDER_SAVED", data, null);
            }

            // The long row id is narrowed to int for the caller.
            return (int) _id;
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return -1;
    }

    /**
     * Removes an order that was never sent, with its lines.
     */
    public static void Delete(long _id) {
        methodName = "Delete";
        try {
            // Lines are removed by their local _order_id first, then the order row itself.
            db.delete("order_item", "_order_id = ?", new String[]{Long.toString(_id)});
            db.delete("orders", "_id = ?", new String[]{Long.toString(_id)});
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
    }

    /**
     * Takes an order out of the lists and out of the upload (active = 0).
     */
    public static void Deactivate(long _id) {
        // The row stays in the table; the list WHERE and Sync both test active, so the order is
        // hidden from both.
        methodName = "Deactivate";
        try {
            ContentValues values = new ContentValues();
            values.put("active", 0);
            db.update("orders", values, "_id = ?", new String[]{Long.toString(_id)});
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
    }

    /**
     * Queues an order the server refused for another upload: order_id back to 0, sync = 0 and
     * the attempts counted from zero.
     */
    public static void Reset(long _id) {
        methodName = "Reset";
        try {
            ContentValues values = new ContentValues();
            // order_id 0 takes the order out of the negative-id lists, and sync 0 puts it back
            // into Sync's query.
            values.put("order_id", 0);
            values.put("server_attempts", 0);
            values.put("sync", 0);
            db.update("orders", values, "_id = ?", new String[]{Long.toString(_id)});

            values = new ContentValues();
            // The lines' copy of the server id is cleared as well, so it matches the order row.
            values.put("order_id", 0);
            db.update("order_item", values, "_order_id = ?", new String[]{Long.toString(_id)});
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
    }

    /**
     * Sets the status of the order with local _id and queues it for upload.
     */
    public static void UpdateOrderStatus(long _id, int order_status_id) {
        methodName = "UpdateOrderStatus";
        try {
            ContentValues values = new ContentValues();
            values.put("order_status_id", order_status_id);
            values.put("status", order_status_id);
            // sync 0 makes the next Sync send the order again with the new status.
            values.put("sync", 0);
            db.update("orders", values, "_id = ?", new String[]{Long.toString(_id)});
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
    }

    /**
     * For joined users: stores the current order as one order per account of its lines (the
     * AccountID that Order.sort_items set), each with its own uid and totals, the account in
     * Relations (AccountID, AccountName). The current order is then cleared and ORDER_SAVED
     * broadcast.
     */
    public static void SplitOrder() {
        methodName = "SplitOrder";
        try {
            Order order = optimus.getOrder();
            if (order == null)
                return;

            // This must run before the grouping below, which reads the AccountID it sets on each
            // line.
            order.sort_items();

            // LinkedHashMap keeps the accounts in the order their first line appears after
            // sorting, so the parts are saved in that order.
            LinkedHashMap<Long, ArrayList<OrderItem>> accounts = new LinkedHashMap<>();
            for (OrderItem oi : order.items) {
                if (!accounts.containsKey(oi.AccountID))
                    accounts.put(oi.AccountID, new ArrayList<OrderItem>());
                accounts.get(oi.AccountID).add(oi);
            }

            // With one account, or no lines at all, the order is saved whole as completed, which
            // also clears it and sends the broadcast.
            if (accounts.size() <= 1) {
                AddOrUpdate(order, true);
                return;
            }

            // Writing the order to JSON once and reading it back for each account gives every part
            // its own copy, so changing one part's fields or items leaves the others untouched.
            String source = optimus.mapperTemp.writeValueAsString(order);
            for (Long account_id : accounts.keySet()) {
                Order part = optimus.mapperTemp.readValue(source, Order.class);
                // _id 0 makes AddOrUpdate insert a new row, OrderID 0 marks the part as unsent,
                // and a fresh uid tells the parts apart.
                part._id = 0;
                part.OrderID = 0;
                part.uid = UUID.randomUUID().toString();
                part.items = accounts.get(account_id);

                part.Total = 0;
                part.TaxTotal = 0;
                part.DiscountTotal = 0;
                part.GrandTotal = 0;
                // Totals are summed from the part's lines. A line's DiscountTotal is per unit, so
                // it is multiplied by quantity, as in GET_Order_Discount. Example: lines with
                // Total 40 and 50 and a discount of 2 per unit on 3 and 4 units give Total 90 and
                // DiscountTotal 14.
                for (OrderItem oi : part.items) {
                    part.Total += oi.Total;
                    part.TaxTotal += oi.TaxTotal;
                    part.DiscountTotal += oi.DiscountTotal * oi.Quantity;
                    part.GrandTotal += oi.GrandTotal;
                }
                // The percentage is the discount's share of the price before discount: Total 90
                // and DiscountTotal 10 give 10 / 100 * 100 = 10. A Total of 0 gives 0.
                part.DiscountPercentage = part.Total > 0 ? (part.DiscountTotal / (part.DiscountTotal + part.Total)) * 100 : 0;

                // The cast requires Relations to hold a JSON object. The part's account is written
                // into it, with the name taken from the first line, which every group has.
                ObjectNode relations = (ObjectNode) optimus.mapperTemp.readTree(part.Relations);
                relations.put("AccountID", account_id);
                relations.put("AccountName", part.items.get(0).AccountName);
                part.Relations = relations.toString();

                // Parts are saved with completed false, so only the single broadcast below is
                // sent, without data, after all parts are stored.
                AddOrUpdate(part, false);
            }

            optimus.setOrder(null);
            Common.send_broadcast("ORDER_SAVED", null, null);
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
    }

    /**
     * The average grand total of the active orders for the delivery place, or for the client
     * when no delivery place is given. 0 when there are none.
     */
    public static double GET_Average_Target(long client_id, long delivery_place_id) {
        methodName = "GET_Average_Target";
        double target = 0;
        try {
            // The delivery_place join applies only to delivery place orders and supplies the
            // owning client for the client case.
            String sql = "SELECT AVG(orders.grand_total) FROM orders " +
                    " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 " +
                    " WHERE orders.account_id = ? AND orders.active ";
            String[] args;
            if (delivery_place_id > 0) {
                // With a delivery place given, only that place's orders count.
                sql += " AND orders.option_id = 18 AND orders.item_id = ?";
                args = new String[]{Long.toString(optimus.getUser_2().account_id), Long.toString(delivery_place_id)};
            } else {
                // Without one, the client's own orders and the orders of all its delivery places
                // count together, so client_id is bound twice.
                sql += " AND ((orders.option_id = 38 AND orders.item_id = ?) OR delivery_place.client_id = ?)";
                args = new String[]{Long.toString(optimus.getUser_2().account_id), Long.toString(client_id), Long.toString(client_id)};
            }
            Cursor cur = db_readonly.rawQuery(sql, args);
            // AVG over no rows returns one NULL row, so NULL is checked and 0 is kept.
            if (cur.moveToFirst() && !cur.isNull(0))
                target = cur.getDouble(0);
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return target;
    }

    /**
     * The discount amount of the stored order: the per-unit discount of each line times its
     * quantity, summed.
     */
    public static double GET_Order_Discount(Order order) {
        methodName = "GET_Order_Discount";
        double discount = 0;
        try {
            // Example: a line of 3 units with discount_total 2 and a line of 1 unit with 5 give
            // 3*2 + 1*5 = 11. Only stored lines count, so an order that was never saved (_id 0)
            // sums nothing.
            Cursor cur = db_readonly.rawQuery("SELECT SUM(quantity * discount_total) FROM order_item WHERE _order_id = ?",
                    new String[]{Long.toString(order._id)});
            // SUM over no lines is NULL, which leaves 0.
            if (cur.moveToFirst() && !cur.isNull(0))
                discount = cur.getDouble(0);
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return discount;
    }

    /**
     * A value of the Relations of the user's newest order, "" when there is none.
     */
    private static String GET_last_relation(String path) {
        String result = "";
        try {
            // The path is bound twice: once to read the value and once to skip orders whose
            // relation lacks it. The result is the newest order that has the key, searched only
            // among the current user's orders in the current account.
            Cursor cur = db_readonly.rawQuery("SELECT json_extract(relation, ?) FROM orders " +
                            " WHERE account_id = ? AND user_id = ? AND json_extract(relation, ?) IS NOT NULL " +
                            " ORDER BY order_date DESC LIMIT 1",
                    new String[]{path, Long.toString(optimus.getUser_2().account_id), Long.toString(optimus.getUser_2().id), path});
            if (cur.moveToFirst() && !cur.isNull(0))
                result = cur.getString(0);
            cur.close();
        } catch (Exception ex) {
            // methodName here is whatever the calling GET_last_ method set.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Each of these four wrappers sets its own name for the error log and reads one key from the
     * newest order that has it.
     */
    public static String GET_last_direction_code() {
        methodName = "GET_last_direction_code";
        return GET_last_relation("$.Direction_Code");
    }

    public static String GET_last_warehouse() {
        methodName = "GET_last_warehouse";
        return GET_last_relation("$.Warehouse_Code");
    }

    public static String GET_last_order_type() {
        methodName = "GET_last_order_type";
        return GET_last_relation("$.OrderTypeName");
    }

    public static String GET_last_payment_method() {
        methodName = "GET_last_payment_method";
        return GET_last_relation("$.PaymentMethodName");
    }

    /**
     * Uploads the account's active orders with sync = 0, oldest first, one per request to
     * orders/POST_Order as {"AccountID", "UserID", "item": "<order row as JSON text>",
     * "items": "<its order_item rows as a JSON array text>"}. 200 and 208 store obj.id as
     * order_id of the order and its lines; 400 and 206 store a negative marker id; every answer
     * with a status_code (but 423) marks the order synced. An upload without an answer counts
     * one more server attempt and is retried on the next run.
     */
    public static int Sync() {
        methodName = "Sync";
        try {
            // The outer cursor holds only ids; each row is read again in full, so the post carries
            // its current columns.
            Cursor cur = db_readonly.rawQuery("SELECT _id FROM orders WHERE sync = ? AND account_id = ? AND active ORDER BY doe ASC",
                    new String[]{"0", Long.toString(optimus.getUser_2().account_id)});
            while (cur.moveToNext()) {
                String _id = cur.getString(0);
                Cursor u = db_readonly.rawQuery("SELECT * FROM orders WHERE _id = ? LIMIT 1", new String[]{_id});
                if (u.moveToFirst()) {
                    Cursor items = db_readonly.rawQuery("SELECT * FROM order_item WHERE _order_id = ? ORDER BY _id ASC", new String[]{_id});

                    JSONObject post_data = new JSONObject();
                    post_data.put("AccountID", optimus.getUser_2().account_id);
                    post_data.put("UserID", optimus.getUser_2().id);
                    // The order row and its lines are sent as JSON text strings inside the outer
                    // object, not as nested objects.
                    post_data.put("item", Common.cur2JsonObject(u).toString());
                    post_data.put("items", Common.cur2JsonArray(items).toString());
                    items.close();

                    String resp = new CustomHttpClient().post(optimus.URL + "orders/POST_Order", post_data.toString());
                    JSONObject json = null;
                    try {
                        // An answer that is not JSON leaves json null, which is then handled like
                        // no answer at all.
                        json = new JSONObject(resp);
                    } catch (Exception e) {
                    }

                    // A missing answer or status_code counts as a failed attempt: server_attempts
                    // grows by one and sync stays 0, so the next Sync tries again.
                    if (json == null || json.isNull("status_code")) {
                        ContentValues attempts = new ContentValues();
                        attempts.put("server_attempts", u.getInt(u.getColumnIndex("server_attempts")) + 1);
                        db.update("orders", attempts, "_id = ?", new String[]{_id});
                    } else {
                        ContentValues val = new ContentValues();
                        boolean retry = false;
                        // A status_code not listed here puts nothing into val, so the order is
                        // still marked synced with its order_id left as it was.
                        switch (json.getInt("status_code")) {
                            case 200:
                            case 208:
                                // 200 and 208 carry the server's id in obj.id, which becomes
                                // order_id.
                                val.put("order_id", json.getJSONObject("obj").getLong("id"));
                                break;
                            case 400:
                                // The marker is "-400" or "-206" followed by the current
                                // milliseconds; for example, 123456789 gives -400123456789. It is
                                // always negative, so GET with false_order and
                                // GET_false_order_count list it.
                                val.put("order_id", Long.parseLong("-400" + System.currentTimeMillis()));
                                optimus.AddError("Sync order", post_data.toString(), new Exception(json.getString("message")));
                                break;
                            case 206:
                                val.put("order_id", Long.parseLong("-206" + System.currentTimeMillis()));
                                optimus.AddError("Sync order", post_data.toString(), new Exception("Empty"));
                                break;
                            case 423:
                                // 423 leaves sync at 0 without counting an attempt, so the order
                                // is simply sent again on the next run.
                                retry = true;
                                optimus.AddError("Sync order", post_data.toString(), new Exception("Timeout"));
                                break;
                        }

                        if (!retry) {
                            // Lines get the same order_id as their order, negative markers
                            // included, and Reset later clears it in both tables.
                            if (val.containsKey("order_id")) {
                                ContentValues item_values = new ContentValues();
                                item_values.put("order_id", val.getAsLong("order_id"));
                                db.update("order_item", item_values, "_order_id = ?", new String[]{_id});
                            }
                            val.put("sync", 1);
                            db.update("orders", val, "_id = ?", new String[]{_id});
                            // One ORDER_SYNCED broadcast is sent for each order answered, not once
                            // per run.
                            Common.send_broadcast("ORDER_SYNCED", null, null);
                        }
                    }
                }
                // u is closed for every id, whether or not its row was found.
                u.close();
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        // The result is always 0, so callers learn of failures only through the error log.
        return 0;
    }
}
