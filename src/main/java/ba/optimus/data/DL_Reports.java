/*
 * Runs read-only SQLite report queries over orders, visits, documents and forms, scoped to the
 * account of optimus.getUser_2(). Each method builds its SQL by concatenating the account and user
 * ids with optional filters. Most filters apply only when their id is above zero; the direction
 * filter applies when the code is not "0" and its value is bound through directionArgs. Scalar
 * methods read the one aggregate row, close their cursor on success, and log through
 * optimus.AddError and return 0 on any exception. Cursor methods leave closing to the caller and
 * return null if the query could not be created. get_totals gathers many counts into one JSON
 * object.
 */
package ba.optimus.data;

import android.database.Cursor;
import android.text.TextUtils;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * All members are static. Every method except get_totals queries through db_readonly.
 * optimus.getUser_2() is read again on each call, so a change of user takes effect on the next
 * query, not at class load.
 */
public class DL_Reports {
    /**
     * Log tag passed to optimus.AddError by most methods; a few pass their own method name
     * instead.
     */
    private static String TAG = "DataLayer";
    /**
     * Both handles are fetched once, when the class is first loaded, so optimus.dbHelper must
     * already be set up by then. A failure here surfaces as a class initialization error, outside
     * the methods' try blocks.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    /**
     * get_totals does not use this field; it fetches its own read-only handle from the helper on
     * every call.
     */
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * "0" is the sentinel for "no direction filter". Callers must add their single direction "?"
     * under exactly the same test, because the placeholder count in the SQL has to match the
     * argument array. A null code throws here; inside the callers' try blocks that becomes the
     * logged failure result.
     */
    private static String[] directionArgs(String direction_code) {
        // For example, "12" gives {"12"} for the one LIKE placeholder, while "0" gives null, which
        // rawQuery takes as no bindings.
        return !direction_code.equals("0") ? new String[]{direction_code} : null;
    }

    /**
     * Sums order_item.total over matching order lines in the half-open range dt_from <= doe <
     * dt_to, so a doe equal to dt_to is left out. The filters and joins are the same as in
     * GetOrderCount, which makes the two results line up for the same arguments.
     */
    public static Double GetOrderTotals(Long dt_from, Long dt_to, Long client_id, Long delivery_place_id, Long user_id, String direction_code, Long product_id) {
        try {
            // The inner join on item_user_association keeps only orders whose (item_id, option_id)
            // has an association row, and that row or the order itself must belong to the current
            // user. The client filter matches either an order whose option_id is 38 and whose
            // item_id is that client, or an order whose option_id is 18 pointing at a delivery
            // place owned by that client (c2). For example, client_id 5 matches both kinds of
            // order.
            Cursor cur = db_readonly.rawQuery("SELECT SUM(order_item.total) "
                    + " FROM orders "
                    + " INNER JOIN item_user_association ON orders.item_id = item_user_association.item_id AND orders.option_id = item_user_association.option_id "
                    + " INNER JOIN order_item ON orders._id = order_item._order_id "
                    + " LEFT JOIN client ON orders.item_id = client.client_id AND orders.option_id = 38 "
                    + " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 "
                    + " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id  "
                    + " LEFT JOIN location ON orders.item_id = location.parent_id AND orders.option_id = 31 "
                    + " WHERE orders.account_id = " + optimus.getUser_2().account_id
                    + " AND (item_user_association.user_id = " + optimus.getUser_2().id + " OR orders.user_id = " + optimus.getUser_2().id + ")"
                    + (client_id > 0 ? " AND ( client.client_id = " + client_id + " OR c2.client_id = " + client_id + ")" : "")
                    + (delivery_place_id > 0 ? " And delivery_place.delivery_place_id = " + delivery_place_id : "")
                    + (user_id > 0 ? " And orders.user_id = " + user_id : "")
                    + (!direction_code.equals("0") ? " And json_extract(orders.relation, '$.Direction_Code') LIKE ? " : "")
                    + (product_id > 0 ? " AND order_item.product_id = " + product_id : "")
                    + " AND orders.order_status_id NOT IN (8) AND orders.doe >=" + dt_from + " AND orders.doe < " + dt_to, directionArgs(direction_code));
            // An aggregate with no GROUP BY returns exactly one row even when nothing matches, so
            // moveToFirst has a row to land on.
            cur.moveToFirst();
            Double res = cur.getDouble(0);
            cur.close();
            return res;
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
            return 0.0d;
        }
    }

    /**
     * Counts orders, not order lines, with the same joins and filters as GetOrderTotals.
     */
    public static int GetOrderCount(Long dt_from, Long dt_to, Long client_id, Long delivery_place_id, Long user_id, String direction_code, Long product_id) {
        try {
            // DISTINCT is needed because the order_item join yields one row per line. For example,
            // an order with three lines appears three times and must still count once.
            Cursor cur = db_readonly.rawQuery("SELECT COUNT(distinct orders._id) "
                    + " FROM orders "
                    + " INNER JOIN item_user_association ON orders.item_id = item_user_association.item_id AND orders.option_id = item_user_association.option_id "
                    + " INNER JOIN order_item ON orders._id = order_item._order_id "
                    + " LEFT JOIN client ON orders.item_id = client.client_id AND orders.option_id = 38 "
                    + " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 "
                    + " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id  "
                    + " LEFT JOIN location ON orders.item_id = location.parent_id AND orders.option_id = 31 "
                    + " WHERE orders.account_id = " + optimus.getUser_2().account_id
                    + " AND (item_user_association.user_id = " + optimus.getUser_2().id + " OR orders.user_id = " + optimus.getUser_2().id + ")"
                    + (client_id > 0 ? " AND ( client.client_id = " + client_id + " OR c2.client_id = " + client_id + ")" : "")
                    + (delivery_place_id > 0 ? " And delivery_place.delivery_place_id = " + delivery_place_id : "")
                    + (user_id > 0 ? " AND orders.user_id = " + user_id : "")
                    + (!direction_code.equals("0") ? " AND json_extract(orders.relation, '$.Direction_Code') LIKE ? " : "")
                    + (product_id > 0 ? " AND order_item.product_id = " + product_id : "")
                    + " AND orders.order_status_id NOT IN (8)  AND orders.DOE >=" + dt_from + " AND orders.DOE < " + dt_to, directionArgs(direction_code));
            // As in the other scalar methods, the aggregate guarantees a single row; the cursor is
            // closed only on this success path.
            cur.moveToFirst();
            int res = cur.getInt(0);
            cur.close();
            return res;
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
            return 0;
        }
    }

    /**
     * Counts visits whose start_dt falls in the half-open range [dt_from, dt_to). There is no
     * direction or product filter here, so no placeholder exists and null is passed as the
     * arguments.
     */
    public static int GetVisitCount(Long dt_from, Long dt_to, Long client_id, Long delivery_place_id, Long user_id) {
        try {
            // The visit is joined to clients and delivery places the same way orders are:
            // option_id 38 ties item_id to a client and option_id 18 to a delivery place, so the
            // client filter covers both routes.
            Cursor cur = db_readonly.rawQuery("select count(*) "
                    + " FROM visit "
                    + " INNER JOIN item_user_association ON visit.item_id = item_user_association.item_id AND visit.option_id = item_user_association.option_id "
                    + " LEFT JOIN client ON visit.item_id = client.client_id AND visit.option_id = 38 "
                    + " LEFT JOIN delivery_place ON visit.item_id = delivery_place.delivery_place_id AND visit.option_id = 18 "
                    + " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id  "
                    + " LEFT JOIN location ON visit.item_id = location.parent_id AND visit.option_id = 31 "
                    + " WHERE visit.account_id = " + optimus.getUser_2().account_id
                    + " AND (item_user_association.user_id = " + optimus.getUser_2().id + " OR visit.user_id = " + optimus.getUser_2().id + ")"
                    + (client_id > 0 ? " AND ( client.client_id = " + client_id + " OR c2.client_id = " + client_id + ")" : "")
                    + (delivery_place_id > 0 ? " And delivery_place.delivery_place_id = " + delivery_place_id : "")
                    + (user_id > 0 ? " AND visit.user_id = " + user_id : "")
                    + " AND start_dt >=" + dt_from + " AND start_dt < " + dt_to, null);
            cur.moveToFirst();
            int res = cur.getInt(0);
            cur.close();
            return res;
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
            return 0;
        }
    }

    /**
     * Counts document rows of the account whose dt lies in [dt_from, dt_to). user_id above zero
     * narrows the count to that user.
     */
    public static int GetDocumentCount(Long dt_from, Long dt_to, Long client_id, Long delivery_place_id, Long user_id) {
        try {
            Cursor cur = db_readonly.rawQuery("SELECT count(*) "
                    + " FROM document "
                    + " WHERE account_id = " + optimus.getUser_2().account_id
                    + (user_id > 0 ? " And user_id = " + user_id : "")
                    + " AND dt >=" + dt_from + " AND dt < " + dt_to, null);
            // COUNT(*) always yields one row, so getInt(0) reads 0 for an empty range rather than
            // failing.
            cur.moveToFirst();
            int res = cur.getInt(0);
            cur.close();
            return res;
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
            return 0;
        }
    }

    /**
     * Returns one row per payment method with its _id, Name, Total and Count. The inner join on
     * payment_method drops orders whose payment_method_id has no matching row. Only orders with
     * active = 1 are included, and the range is [dt_from, dt_to).
     */
    public static Cursor GetTotalsGroupByPaymentMethods(Long dt_from, Long dt_to, Long client_id, Long delivery_place_id, Long user_id, String direction_code, Long product_id) {
        Cursor cur = null;
        try {
            // Count is the summed item quantity, not a number of orders. For example, two lines of
            // 3 and 4 units give Count 7.
            cur = db_readonly.rawQuery("Select payment_method._id, payment_method.Name, SUM(order_item.total) As Total, SUM(order_item.quantity) AS Count "
                    + " From orders INNER JOIN order_item On orders._id = order_item._order_id "
                    + " INNER JOIN payment_method On orders.payment_method_id = payment_method.payment_method_id "
                    + " LEFT JOIN client ON orders.item_id = client.client_id AND orders.option_id = 38 "
                    + " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 "
                    + " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id  "
                    + " LEFT JOIN location ON orders.item_id = location.parent_id AND orders.option_id = 31 "
                    + " Where orders.account_id = " + optimus.getUser_2().account_id
                    + " AND orders.order_status_id NOT IN (8)  And orders.doe >=" + dt_from
                    + " and orders.doe < " + dt_to
                    + (!direction_code.equals("0") ? " And json_extract(orders.relation, '$.Direction_Code') LIKE ? " : "")
                    + (client_id > 0 ? " AND ( client.client_id = " + client_id + " OR c2.client_id = " + client_id + ")" : "")
                    + (delivery_place_id > 0 ? " And delivery_place.delivery_place_id = " + delivery_place_id : "")
                    + (user_id > 0 ? " And orders.user_id = " + user_id : "")
                    + (product_id > 0 ? " And order_item.product_id = " + product_id : "")
                    + " And orders.active = 1  GROUP BY orders.payment_method_id", directionArgs(direction_code));
            // runs the query before the cursor is handed out
            cur.getCount();
        } catch (Exception ex) {
            // On failure the result is null if rawQuery threw, or a cursor that was never read if
            // getCount threw. Callers must check for null and close the cursor themselves.
            optimus.AddError(TAG, "", ex);
        }
        return cur;
    }

    /**
     * One row per product for active orders whose status id is above 3 and not 8, ordered by
     * product name. Count is the summed quantity and Total the summed line totals.
     */
    public static Cursor GetOrderTotalsByProducts(Long dt_from, Long dt_to, Long client_id, Long delivery_place_id, Long user_id, String direction_code, Long product_id) {
        Cursor cur = null;
        try {
            // _id is a bare column under GROUP BY product_id, so SQLite takes the order id from
            // one row of each product's group. It is not a product id.
            cur = db_readonly.rawQuery("SELECT order_item._order_id AS _id, order_item.product_name, SUM(order_item.quantity) AS Count, SUM(order_item.total) AS Total "
                    + " FROM orders "
                    + " INNER JOIN order_item On orders._id = order_item._order_id "
                    + " LEFT JOIN client ON orders.item_id = client.client_id AND orders.option_id = 38 "
                    + " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 "
                    + " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id "
                    + " LEFT JOIN location ON orders.item_id = location.parent_id AND orders.option_id = 31 "
                    + " WHERE orders.account_id = " + optimus.getUser_2().account_id
                    + " AND orders.active = 1 "
                    + " AND orders.order_status_id > 3 "
                    + " AND orders.order_status_id NOT IN (8) "
                    + " And orders.doe >=" + dt_from
                    + " AND orders.doe < " + dt_to
                    + (!direction_code.equals("0") ? " And json_extract(orders.relation, '$.Direction_Code') LIKE ? " : "")
                    + (client_id > 0 ? " AND ( client.client_id = " + client_id + " OR c2.client_id = " + client_id + ")" : "")
                    + (delivery_place_id > 0 ? " AND delivery_place.delivery_place_id = " + delivery_place_id : "")
                    + (user_id > 0 ? " AND orders.user_id = " + user_id : "")
                    + (product_id > 0 ? " And order_item.product_id = " + product_id : "")
                    + " GROUP BY order_item.product_id"
                    + " ORDER BY order_item.product_name", directionArgs(direction_code));
            // Reading the count steps the whole result here, so errors raised during execution are
            // caught and logged in this method rather than at the caller's first read.
            cur.getCount();
        } catch (Exception ex) {
            // Returns null or the created cursor, in the same way as
            // GetTotalsGroupByPaymentMethods.
            optimus.AddError(TAG, "", ex);
        }
        return cur;
    }

    /**
     * Per-client totals for active orders. When the current user has_delivery_place, the second
     * query replaces the first and groups per delivery place, taking _id and name from
     * delivery_place. Each variant holds the direction "?" exactly when direction_code is not
     * "0"; the first also binds its delivery place and product filters, in that order after it.
     */
    public static Cursor GetClientList(Long dt_from, Long dt_to, Long client_id, Long delivery_place_id, Long user_id, String direction_code, Long product_id) {
        Cursor cur = null;
        try {
            // Unlike the other methods, this variant binds the delivery place and product ids as
            // "?" instead of concatenating them. client_id and user_id are still inlined.
            String where = "SELECT client._id, COALESCE(client.name, c2.name) AS name, SUM(order_item.total) AS Total, SUM(order_item.quantity) AS Count, SUM(order_item.total) AS GrandTotal "
                    + " FROM orders "
                    + " INNER JOIN order_item On orders._id = order_item._order_id "
                    + " LEFT JOIN client ON orders.item_id = client.client_id AND orders.option_id = 38  "
                    + " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 "
                    + " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id  "
                    + " LEFT JOIN location ON orders.item_id = location.parent_id AND orders.option_id = 31 "
                    + " WHERE orders.account_id = " + optimus.getUser_2().account_id
                    + " AND orders.order_status_id NOT IN (8)  And orders.doe >=" + dt_from
                    + " and orders.doe < " + dt_to
                    + (client_id > 0 ? " AND ( client.client_id = " + client_id + " OR c2.client_id = " + client_id + ")" : "")
                    + (user_id > 0 ? " AND orders.user_id = " + user_id : "")
                    + (!direction_code.equals("0") ? " And json_extract(orders.relation, '$.Direction_Code') LIKE ? " : "")
                    + (delivery_place_id > 0 ? " And delivery_place.delivery_place_id = ?" : "")
                    + (product_id > 0 ? " And order_item.product_id = ?" : "")
                    + " And orders.active = 1  "
                    + " GROUP BY client.client_id";
            // Arguments are appended in the same order as their placeholders appear above:
            // direction, then delivery place, then product. For example, direction "12", delivery
            // place 0 and product 9 give ["12", "9"].
            ArrayList<String> args = new ArrayList<>();
            if (!direction_code.equals("0")) args.add(direction_code);
            if (delivery_place_id > 0) args.add(Long.toString(delivery_place_id));
            if (product_id > 0) args.add(Long.toString(product_id));
            // With no filter that uses a placeholder, the list is empty and null is passed,
            // matching a SQL string with no "?".
            String[] whereArgs = args.isEmpty() ? null : args.toArray(new String[0]);
            // This test runs after whereArgs was built for the first SQL. The branch therefore has
            // to reset whereArgs, or arguments meant for the dropped placeholders would be bound
            // against the new statement.
            if (optimus.currentUser.has_delivery_place) {
                where = "SELECT delivery_place._id, delivery_place.name, SUM(order_item.total) AS Total, SUM(order_item.quantity) AS Count, SUM(order_item.total) AS GrandTotal "
                        + " FROM orders "
                        + " INNER JOIN order_item On orders._id = order_item._order_id "
                        + " LEFT JOIN client ON orders.item_id = client.client_id AND orders.option_id = 38  "
                        + " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 "
                        + " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id  "
                        + " LEFT JOIN location ON orders.item_id = location.parent_id AND orders.option_id = 31 "
                        + " WHERE orders.account_id = " + optimus.getUser_2().account_id
                        + " AND orders.order_status_id NOT IN (8)  And orders.doe >=" + dt_from
                        + " and orders.doe < " + dt_to
                        + (!direction_code.equals("0") ? " And json_extract(orders.relation, '$.Direction_Code') LIKE ? " : "")
                        + (client_id > 0 ? " AND ( client.client_id = " + client_id + " OR c2.client_id = " + client_id + ")" : "")
                        + (delivery_place_id > 0 ? " And delivery_place.delivery_place_id = " + delivery_place_id : "")
                        + (user_id > 0 ? " AND orders.user_id = " + user_id : "")
                        + (product_id > 0 ? " And order_item.product_id = " + product_id : "")
                        + " And orders.active = 1  "
                        + " GROUP BY delivery_place.delivery_place_id";
                // The replacement SQL inlines the delivery place and product ids, so only the
                // direction code can remain as a bound argument.
                whereArgs = directionArgs(direction_code);
            }

            // Whichever variant was chosen, the SQL and whereArgs come from the same branch.
            cur = db_readonly.rawQuery(where, whereArgs);
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
        }
        return cur;
    }

    /**
     * Sums quantity and total per product category, ordered by category name. The inner joins
     * through product_category_association leave out products that have no category. A product in
     * two categories adds its lines to both groups.
     */
    public static Cursor GetOrderTotalsByProductCategories(Long dt_from, Long dt_to, Long client_id, Long delivery_place_id, Long user_id, String direction_code, Long product_id) {
        Cursor cur = null;
        try {
            // The direction filter here matches the raw relation text instead of using
            // json_extract. For example, code "12" builds the pattern %"Direction_Code":"12"%,
            // which matches {"Direction_Code":"12"} but not text with a space after the colon or a
            // numeric 12.
            cur = db_readonly.rawQuery("SELECT product_category._id, product_category.name, SUM(order_item.quantity) AS Count, Sum(order_item.total) AS Total "
                    + " FROM orders "
                    + " INNER JOIN order_item On orders._id = order_item._order_id "
                    + " INNER JOIN product_category_association ON order_item.product_id = product_category_association.product_id "
                    + " INNER JOIN product_category ON product_category_association.category_id = product_category.category_id "
                    + " LEFT JOIN client ON orders.item_id = client.client_id AND orders.option_id = 38 "
                    + " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 "
                    + " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id  "
                    + " LEFT JOIN location ON orders.item_id = location.parent_id AND orders.option_id = 31 "
                    + " WHERE orders.account_id = " + optimus.getUser_2().account_id
                    + " AND orders.order_status_id NOT IN (8) "
                    + " AND orders.doe >=" + dt_from + " AND orders.doe < " + dt_to + " "
                    + (client_id > 0 ? " AND ( client.client_id = " + client_id + " OR c2.client_id = " + client_id + ")" : "")
                    + (delivery_place_id > 0 ? " And delivery_place.delivery_place_id = " + delivery_place_id : "")
                    + (user_id > 0 ? " And orders.user_id = " + user_id : "")
                    + (!direction_code.equals("0") ? " And orders.relation like '%\"Direction_Code\":\"' || ? || '\"%' " : "")
                    + (product_id > 0 ? " And order_item.product_id = " + product_id : "")
                    + " GROUP BY product_category.category_id "
                    + " ORDER BY product_category.name", directionArgs(direction_code));
        } catch (Exception ex) {
            // This method and the promotion cursor methods return the cursor without calling
            // getCount. Errors raised while stepping the query therefore reach the caller at its
            // first read, not this catch.
            optimus.AddError(TAG, "", ex);
        }
        return cur;
    }

    /**
     * One row per distinct order_date, in ascending order, with grand_total as the summed line
     * totals of active orders in [dt_from, dt_to).
     */
    public static Cursor GetTotalsByOrders(Long dt_from, Long dt_to, Long client_id, Long delivery_place_id, Long user_id, String direction_code, Long product_id) {
        Cursor cur = null;
        try {
            // This SQL contains no "?", so null is the matching argument array. Adding a
            // placeholder here means passing arguments as well.
            cur = db_readonly.rawQuery(
                    "Select orders.order_date, SUM(order_item.total) AS grand_total "
                            + " From orders  INNER JOIN order_item On orders._id = order_item._order_id "
                            + " LEFT JOIN client ON orders.item_id = client.client_id AND orders.option_id = 38 "
                            + " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 "
                            + " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id  "
                            + " LEFT JOIN location ON orders.item_id = location.parent_id AND orders.option_id = 31 "
                            + " Where orders.account_id = " + optimus.getUser_2().account_id
                            + " AND orders.order_status_id NOT IN (8)  And orders.doe >=" + dt_from
                            + " and orders.doe < " + dt_to
                            + (client_id > 0 ? " AND ( client.client_id = " + client_id + " OR c2.client_id = " + client_id + ")" : "")
                            + (delivery_place_id > 0 ? " And delivery_place.delivery_place_id = " + delivery_place_id : "")
                            + (user_id > 0 ? " And orders.user_id = " + user_id : "")
                            + (product_id > 0 ? " And order_item.product_id = " + product_id : "")
                            + " And orders.active = 1 "
                            + "GROUP BY orders.order_date "
                            + "Order By orders.order_date ASC", null);
            // Filling the count runs the grouping here, so a failure is logged by this method.
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
        }
        return cur;
    }

    /**
     * Lists individual order lines for one product, newest order_date first, with no grouping. The
     * range includes dt_to (doe <= dt_to), unlike the half-open ranges elsewhere. product_id is
     * always applied, so 0 yields only lines whose product_id is 0.
     */
    public static Cursor GetProductReport(Long dt_from, Long dt_to, Long client_id, Long delivery_place_id, Long product_id) {
        Cursor cur = null;
        try {
            // payment_method is a LEFT JOIN, so orders without a matching method still appear,
            // with a NULL payment_method_name. The inner product join drops lines whose product_id
            // has no product row.
            cur = db_readonly.rawQuery("SELECT orders.order_date, order_item.product_name, order_item.note, order_item.quantity,"
                    + " order_item.total, order_item.grand_total, order_item.price_ws, order_item.user_discount_percentage, orders.user_id,"
                    + " payment_method.name AS payment_method_name "
                    + " FROM orders "
                    + " LEFT JOIN client ON orders.item_id = client.client_id AND orders.option_id = 38 "
                    + " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 "
                    + " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id  "
                    + " LEFT JOIN location ON orders.item_id = location.parent_id AND orders.option_id = 31 "
                    + " LEFT JOIN payment_method ON orders.payment_method_id = payment_method.payment_method_id "
                    + " INNER JOIN order_item On orders._id = order_item._order_id "
                    + " INNER JOIN product ON order_item.product_id = product.product_id "
                    + " WHERE orders.account_id = " + optimus.getUser_2().account_id
                    + " AND orders.order_status_id > 3 "
                    + " AND orders.order_status_id <> 8 "
                    + " And orders.doe >= " + dt_from
                    + " AND orders.doe <= " + dt_to
                    + (client_id > 0 ? " AND ( client.client_id = " + client_id + " OR c2.client_id = " + client_id + ")" : "")
                    + (delivery_place_id > 0 ? " And delivery_place.delivery_place_id = " + delivery_place_id : "")
                    + " AND order_item.product_id = " + product_id
                    + " ORDER BY orders.order_date DESC", null);
            cur.getCount();
        } catch (Exception ex) {
            // Logs under the method name with the exception message, instead of TAG and an empty
            // message.
            optimus.AddError("GetProductReport", ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * Returns product name, order date and quantity for order lines, oldest date first, keeping
     * only orders with status above 3 and not 8. The client, delivery place and product filters
     * apply when above zero.
     */
    public static Cursor GET_Products_Overdue(Long client_id, Long delivery_place_id, Long product_id) {
        Cursor cur = null;
        try {
            // The subquery m holds one latest order_date per product ordered in the account. o is
            // joined to m on order_date alone, so a line is kept once for each row of m whose date
            // equals its order's date.
            cur = db_readonly.rawQuery(" SELECT op.product_name, o.order_date, op.quantity "
                    + "  FROM orders o "
                    + " LEFT JOIN client ON o.item_id = client.client_id AND o.option_id = 38 "
                    + " LEFT JOIN delivery_place ON o.item_id = delivery_place.delivery_place_id AND o.option_id = 18 "
                    + " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id  "
                    + " LEFT JOIN location ON o.item_id = location.parent_id AND o.option_id = 31 "
                    + " INNER JOIN order_item op ON o._id = op._order_id "
                    + " INNER JOIN (SELECT MAX(orders.order_date) AS max_date FROM orders INNER JOIN order_item ON orders._id = order_item._order_id WHERE orders.account_id = " + optimus.getUser_2().account_id + " GROUP BY order_item.product_id) m ON o.order_date = m.max_date"
                    + " WHERE o.account_id = " + optimus.getUser_2().account_id
                    + " AND o.order_status_id > 3 "
                    + " AND o.order_status_id <> 8 "
                    + (client_id > 0 ? " AND ( client.client_id = " + client_id + " OR c2.client_id = " + client_id + ")" : "")
                    + (delivery_place_id > 0 ? " And delivery_place.delivery_place_id = " + delivery_place_id : "")
                    + (product_id > 0 ? " AND op.product_id = " + product_id : "")
                    + " ORDER BY o.order_date ASC ", null);
            cur.getCount();
        } catch (Exception ex) {
            // On failure the result is null or the created cursor, and the caller still owns
            // closing it.
            optimus.AddError("GET_Products_Overdue", ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * Counts the current user's forms with option_id 48 in [dt_from, dt_to), returned as a Double.
     * The inner joins keep only forms whose for_item_id is a delivery place that has a client row.
     */
    public static Double GET_Placements(Long dt_from, Long dt_to, Long client_id, Long delivery_place_id) {
        try {
            Cursor cur = db_readonly.rawQuery("SELECT COUNT(*)"
                    + " FROM form "
                    + " INNER JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id "
                    + " INNER JOIN client ON delivery_place.client_id = client.client_id "
                    + " WHERE form.user_id = " + optimus.getUser_2().id
                    + " AND form.option_id = 48 "
                    + " AND form.doe >= " + dt_from + " AND form.doe < " + dt_to, null);
            // COUNT(*) gives one row, so the Double is a whole number, 0.0 when nothing matches.
            cur.moveToFirst();
            Double res = cur.getDouble(0);
            cur.close();
            return res;
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
            return 0.0d;
        }
    }

    /**
     * Same count as GET_Placements but for forms with option_id 49, with the same inner joins
     * through delivery_place and client.
     */
    public static Double GET_ExtraPlacements(Long dt_from, Long dt_to, Long client_id, Long delivery_place_id) {
        try {
            Cursor cur = db_readonly.rawQuery("SELECT COUNT(*)"
                    + " FROM form "
                    + " INNER JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id "
                    + " INNER JOIN client ON delivery_place.client_id = client.client_id "
                    + " WHERE form.user_id = " + optimus.getUser_2().id
                    + " AND form.option_id = 49 "
                    + " AND form.doe >= " + dt_from + " AND form.doe < " + dt_to, null);
            cur.moveToFirst();
            Double res = cur.getDouble(0);
            cur.close();
            return res;
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
            return 0.0d;
        }
    }

    /**
     * Counts the current user's forms with option_id 41 in [dt_from, dt_to). There are no joins,
     * so forms count whatever item they point at.
     */
    public static Double GET_IndexDistribution(Long dt_from, Long dt_to, Long client_id, Long delivery_place_id) {
        try {
            Cursor cur = db_readonly.rawQuery("SELECT COUNT(*)"
                    + " FROM form "
                    + " WHERE form.user_id = " + optimus.getUser_2().id
                    + " AND option_id = 41 "
                    + " AND form.doe >= " + dt_from + " AND form.doe < " + dt_to, null);
            cur.moveToFirst();
            Double res = cur.getDouble(0);
            cur.close();
            return res;
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
            return 0.0d;
        }
    }

    /**
     * Lists order lines of one product in [dt_from, dt_to) whose order's Direction_Code is in
     * DirectionCodes, sorted by direction name. Each row carries client, delivery place, quantity,
     * order id and the direction name and code taken from the relation JSON.
     */
    public static Cursor GET_ProductQuantityByClients(ArrayList<String> DirectionCodes, Long dt_from, Long dt_to, Long productID) {
        Cursor cur = null;
        try {
            // One "?" is generated per code. For example, three codes build IN (?,?,?) and bind
            // the three strings against the code cast to integer. An empty list builds IN (),
            // which SQLite accepts and which matches no row. A null list throws before rawQuery,
            // so the method logs and returns null.
            cur = db_readonly.rawQuery(" SELECT COALESCE(client.name, c2.name) AS client_name, COALESCE(client.client_id, c2.client_id) AS client_id, delivery_place.name As delivery_place_name, delivery_place.delivery_place_id AS delivery_place_id, order_item.quantity AS quantity, orders.order_id AS order_id, "
                    + " json_extract(orders.relation, '$.Direction_Name') AS direction_name,"
                    + " json_extract(orders.relation, '$.Direction_Code') AS direction_code"
                    + " FROM order_item "
                    + " INNER JOIN orders On orders._id = order_item._order_id "
                    + " LEFT JOIN client ON orders.item_id = client.client_id AND orders.option_id = 38 "
                    + " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 "
                    + " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id "
                    + " WHERE orders.account_id = " + optimus.getUser_2().account_id
                    + " AND CAST(json_extract(orders.relation, '$.Direction_Code') AS int) IN (" + TextUtils.join(",", Collections.nCopies(DirectionCodes.size(), "?")) + ")" + " "
                    + " AND orders.doe >= " + dt_from
                    + " AND orders.doe < " + dt_to
                    + " AND order_item.product_id = " + productID
                    + " ORDER BY json_extract(orders.relation, '$.Direction_Name') ", DirectionCodes.toArray(new String[0]));
            // Running the count here surfaces execution errors inside this try.
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError("GET_ProductQuantityByClients", "", ex);
        }
        return cur;
    }

    /**
     * Builds one JSON object of counters for the current user and account. All subqueries are
     * combined into a single SELECT, so the database is queried once. On any failure the object
     * returned is whatever was assigned before the error, normally still empty.
     */
    public static JSONObject get_totals() {
        JSONObject jsonObject = new JSONObject();
        try {
            // This local handle shadows the static db field for the rest of the method.
            SQLiteDatabase db = optimus.dbHelper.get_db_readonly();
            // Each parenthesised subquery is one column of a single result row, named by its
            // alias. client_count is limited to the current user's clients only when
            // AccessLevelID_MB is above 1; otherwise it counts every active, named client of the
            // account.
            String sql = " SELECT "
                    + " (SELECT COUNT(*) FROM orders INNER JOIN item_user_association ON orders.item_id = item_user_association.item_id AND orders.option_id = item_user_association.option_id WHERE account_id = " + optimus.getUser_2().account_id + " AND (item_user_association.user_id = " + optimus.getUser_2().id + " OR orders.user_id = " + optimus.getUser_2().id + ")) AS order_count "
                    + " ,(SELECT COUNT(*) FROM client WHERE account_id = " + optimus.getUser_2().account_id + " AND active = 1 AND name <> ''" + ((optimus.getUser_2().AccessLevelID_MB > 1) ? (" AND user_id = " + optimus.getUser_2().id) : "") + ") AS client_count "
                    + " ,(SELECT COUNT(*) FROM visit INNER JOIN item_user_association ON (visit.item_id = item_user_association.item_id AND visit.option_id = item_user_association.option_id) WHERE visit.account_id =  " + optimus.getUser_2().account_id + ") AS visit_count "
                    + " ,(SELECT COUNT(*) FROM user_activity_log INNER JOIN item_user_association ON (user_activity_log.item_id = item_user_association.item_id AND user_activity_log.option_id = item_user_association.option_id) WHERE user_activity_log.account_id =  " + optimus.getUser_2().account_id + ") AS activity_log_count "
                    + " ,(SELECT COUNT(*) FROM document WHERE option_id <> 4 AND user_id =  " + optimus.getUser_2().id + ") AS document_count "
                    + " ,(SELECT COUNT(*) FROM task WHERE account_id =  " + optimus.getUser_2().account_id + ") AS task_count ";

            // With categories configured, only active products linked to one of them are counted.
            // Otherwise every active product of the account is counted.
            if (optimus.getUser_2().product_categories.size() > 0) {
                // The ids are joined straight into the IN list. For example, categories [3, 7]
                // give IN (3,7).
                String categories = TextUtils.join(",", optimus.getUser_2().product_categories);
                sql += " , (SELECT COUNT(_id) FROM product LEFT JOIN product_category_association ON  product.product_id = product_category_association.product_id WHERE product.account_id = " + optimus.getUser_2().account_id + " AND product_category_association.category_id IN (" + categories + ") AND product.active) AS product_count ";
            } else {
                sql += " , (SELECT COUNT(_id) FROM product WHERE product.account_id = " + optimus.getUser_2().account_id + " AND product.active) AS product_count ";
            }
            // Most of the following counters count the current user's forms by option_id. The two
            // route counters split active routes by route_type 1 and 2 inside the data JSON, and
            // draft_count counts the user's orders with order_status_id 1.
            sql += " ,(SELECT COUNT(_id) FROM poll WHERE active AND account_id = " + optimus.getUser_2().account_id + ") AS poll_count "
                    + " ,(SELECT COUNT(DISTINCT(drc)) FROM poll_answer_log WHERE user_id = " + optimus.getUser_2().id + ") AS poll_log_count "
                    + " ,(SELECT COUNT(_id) FROM distributor WHERE active AND account_id = " + optimus.getUser_2().account_id + " AND user_id = " + optimus.getUser_2().id + ") AS distributor_count "
                    + " ,(SELECT COUNT(_id) FROM location WHERE active AND account_id = " + optimus.getUser_2().account_id + " AND user_id = " + optimus.getUser_2().id + ") AS location_count "
                    + " ,(SELECT COUNT(_id) FROM route WHERE active AND account_id = " + optimus.getUser_2().account_id + " AND json_extract(data, '$.route_type') = 1) AS manifest_count "
                    + " ,(SELECT COUNT(_id) FROM route WHERE active AND account_id = " + optimus.getUser_2().account_id + " AND json_extract(data, '$.route_type') = 2) AS workflow_count "
                    + " ,(SELECT COUNT(_id) FROM [orders] WHERE user_id = " + optimus.getUser_2().id + " AND order_status_id = 1) AS draft_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = 34) AS proposal_count "
                    + " ,(SELECT COUNT(_id) FROM order_template WHERE account_id = " + optimus.getUser_2().account_id + " AND active = 1) AS template_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = 48) AS placement_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = 49) AS product_placement_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = 64) AS out_of_stock_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = 65) AS placement_state_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = 66) AS competition_activity_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = 72) AS expense_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = 50) AS product_price_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = 32) AS event_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = 37) AS promotional_material_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = 40) AS free_product_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = " + 82 + ") AS record_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = " + 41 + ") AS distribution_index_count "
                    + " ,(SELECT COUNT(_id) FROM form WHERE user_id = " + optimus.getUser_2().id + " AND option_id = 113) AS announcement_count ";
            // The combined SELECT has no placeholders, so null arguments are passed.
            Cursor cur = db.rawQuery(sql, null);
            // The one result row is passed to Common.cur2JsonObject, and its result replaces the
            // empty object. If there is no row, the empty object is kept.
            if (cur.moveToFirst()) {
                jsonObject = Common.cur2JsonObject(cur);
            }
            cur.close();
        } catch (Exception ex) {
            // Logs under a label naming this method, with the exception message.
            optimus.AddError("DL_Reports get_totals", ex.getMessage(), ex);
        }
        return jsonObject;
    }

    /**
     * Sums promotion forms (option_id 80, active, in [dt_from, dt_to)) per product brand, ordered
     * by brand name. A product linked to two brands adds to both.
     */
    public static Cursor GET_PromotionSaleTotalByProductBrand(Long dt_from, Long dt_to, Long for_client_id, Long for_delivery_place_id, Long user_id, Long product_id) {
        Cursor cur = null;
        try {
            // json_each turns each element of the form's data.products array into one row. For
            // example,
            // [{"product_id":5,"quantity":2,"price":1.5},{"product_id":9,"quantity":1,"price":4}]
            // gives count 3 and total 2*1.5 + 1*4 = 7.0, before the brand grouping splits them.
            // Client and delivery place are resolved through for_item_id and for_option_id rather
            // than item_id.
            cur = db_readonly.rawQuery(" " +
                    "    SELECT product_brand._id, product_brand.name, SUM(json_extract(json_each.value, '$.quantity')) AS count, SUM(json_extract(json_each.value, '$.quantity') * json_extract(json_each.value, '$.price')) AS total " +
                    "    FROM form, json_each(json_extract(form.data, '$.products')) " +
                    "    LEFT JOIN client ON form.for_item_id = client.client_id AND form.for_option_id = 38 " +
                    "    LEFT JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id AND form.for_option_id = 18 " +
                    "    LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id " +
                    "    JOIN product_brand_association ON json_extract(json_each.value, '$.product_id') = product_brand_association.product_id " +
                    "    JOIN product_brand ON product_brand_association.brand_id = product_brand.brand_id " +
                    "    WHERE form.account_id = " + optimus.getUser_2().account_id + " " +
                    "    AND form.active " +
                    "    AND form.option_id = 80 " +
                    "    AND form.doe >= " + dt_from + " " +
                    "    AND form.doe < " + dt_to + " " +
                    (for_client_id > 0 ? " AND ( client.client_id = " + for_client_id + " OR c2.client_id = " + for_client_id + ") " : "") + " " +
                    (for_delivery_place_id > 0 ? " AND delivery_place.delivery_place_id = " + for_delivery_place_id : "") + " " +
                    (product_id > 0 ? " AND json_extract(json_each.value, '$.product_id') = " + product_id : "") + " " +
                    (user_id > 0 ? " AND form.user_id = " + user_id : "") + " " +
                    "    GROUP BY product_brand.brand_id  " +
                    "    ORDER BY product_brand.name ", null);
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
        }
        // Returns null if rawQuery threw; otherwise an unread cursor the caller must close.
        return cur;
    }

    /**
     * Same expansion and filters as the brand report, grouped per product and ordered by product
     * name. Elements whose product_id has no product row are dropped by the inner join.
     */
    public static Cursor GET_PromotionSaleTotalByProduct(Long dt_from, Long dt_to, Long for_client_id, Long for_delivery_place_id, Long user_id, Long product_id) {
        Cursor cur = null;
        try {
            // Each matching array element adds quantity to count and quantity times price to total
            // of its product's row.
            cur = db_readonly.rawQuery(" " +
                    "    SELECT product._id, product.name, SUM(json_extract(json_each.value, '$.quantity')) AS count, SUM(json_extract(json_each.value, '$.quantity') * json_extract(json_each.value, '$.price')) AS total " +
                    "    FROM form, json_each(json_extract(form.data, '$.products')) " +
                    "    LEFT JOIN client ON form.for_item_id = client.client_id AND form.for_option_id = 38 " +
                    "    LEFT JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id AND form.for_option_id = 18 " +
                    "    LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id " +
                    "    JOIN product ON json_extract(json_each.value, '$.product_id') = product.product_id " +
                    "    WHERE form.account_id = " + optimus.getUser_2().account_id + " " +
                    "    AND form.active " +
                    "    AND form.option_id = 80 " +
                    "    AND form.doe >= " + dt_from + " " +
                    "    AND form.doe < " + dt_to + " " +
                    (for_client_id > 0 ? " AND ( client.client_id = " + for_client_id + " OR c2.client_id = " + for_client_id + ") " : "") + " " +
                    (for_delivery_place_id > 0 ? " AND delivery_place.delivery_place_id = " + for_delivery_place_id : "") + " " +
                    (product_id > 0 ? " AND json_extract(json_each.value, '$.product_id') = " + product_id : "") + " " +
                    (user_id > 0 ? " AND form.user_id = " + user_id : "") + " " +
                    "    GROUP BY product.product_id  " +
                    "    ORDER BY product.name ", null);
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
        }
        return cur;
    }

    /**
     * Same totals grouped per delivery place and ordered by name. Forms tied directly to a client
     * have no delivery_place match, so they share one group whose _id and name are NULL.
     */
    public static Cursor GET_PromotionSaleTotalByDeliveryPlace(Long dt_from, Long dt_to, Long for_client_id, Long for_delivery_place_id, Long user_id, Long product_id) {
        Cursor cur = null;
        try {
            cur = db_readonly.rawQuery(" " +
                    " SELECT delivery_place._id, delivery_place.name, SUM(json_extract(json_each.value, '$.quantity')) AS count, SUM(json_extract(json_each.value, '$.quantity') * json_extract(json_each.value, '$.price')) AS total " +
                    " FROM form, json_each(json_extract(form.data, '$.products')) " +
                    " LEFT JOIN client ON form.for_item_id = client.client_id AND form.for_option_id = 38 " +
                    " LEFT JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id AND form.for_option_id = 18 " +
                    " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id" +
                    " JOIN product ON json_extract(json_each.value, '$.product_id') = product.product_id " +
                    " WHERE form.account_id = " + optimus.getUser_2().account_id + " " +
                    " AND form.active " +
                    " AND form.option_id = 80 " +
                    " AND form.doe >= " + dt_from + " " +
                    " AND form.doe < " + dt_to + " " +
                    (for_client_id > 0 ? " AND ( client.client_id = " + for_client_id + " OR c2.client_id = " + for_client_id + ") " : "") + " " +
                    (for_delivery_place_id > 0 ? " AND delivery_place.delivery_place_id = " + for_delivery_place_id : "") + " " +
                    (product_id > 0 ? " AND json_extract(json_each.value, '$.product_id') = " + product_id : "") + " " +
                    (user_id > 0 ? " AND form.user_id = " + user_id : "") + " " +
                    " GROUP BY delivery_place.delivery_place_id " +
                    " ORDER BY delivery_place.name ", null);
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
        }
        return cur;
    }

    /**
     * One row per distinct form.doe value, with the summed quantity times price of that value's
     * forms. Forms with different doe values never merge, even when they are close in time.
     */
    public static Cursor GET_PromotionSaleTotalByDate(Long dt_from, Long dt_to, Long for_client_id, Long for_delivery_place_id, Long user_id, Long product_id) {
        Cursor cur = null;
        try {
            cur = db_readonly.rawQuery(" " +
                    " SELECT form.doe, SUM(json_extract(json_each.value, '$.quantity') * json_extract(json_each.value, '$.price')) AS total " +
                    " FROM form, json_each(json_extract(form.data, '$.products')) " +
                    " LEFT JOIN client ON form.for_item_id = client.client_id AND form.for_option_id = 38 " +
                    " LEFT JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id AND form.for_option_id = 18 " +
                    " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id" +
                    " JOIN product ON json_extract(json_each.value, '$.product_id') = product.product_id " +
                    " WHERE form.account_id = " + optimus.getUser_2().account_id + " " +
                    " AND form.active " +
                    " AND form.option_id = 80 " +
                    " AND form.doe >= " + dt_from + " " +
                    " AND form.doe < " + dt_to + " " +
                    (for_client_id > 0 ? " AND ( client.client_id = " + for_client_id + " OR c2.client_id = " + for_client_id + ") " : "") + " " +
                    (for_delivery_place_id > 0 ? " AND delivery_place.delivery_place_id = " + for_delivery_place_id : "") + " " +
                    (product_id > 0 ? " AND json_extract(json_each.value, '$.product_id') = " + product_id : "") + " " +
                    (user_id > 0 ? " AND form.user_id = " + user_id : "") + " " +
                    " GROUP BY form.doe " +
                    " ORDER BY form.doe ", null);
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
        }
        return cur;
    }

    /**
     * Grand total of quantity times price over every matching product element. The filters are the
     * same as in the grouped promotion reports, so this equals the sum of their totals.
     */
    public static Double GET_PromotionSaleTotal(Long dt_from, Long dt_to, Long for_client_id, Long for_delivery_place_id, Long user_id, Long product_id) {
        try {
            Cursor cur = db_readonly.rawQuery(" " +
                    " SELECT SUM(json_extract(json_each.value, '$.quantity') * json_extract(json_each.value, '$.price')) AS total " +
                    " FROM form, json_each(json_extract(form.data, '$.products')) " +
                    " LEFT JOIN client ON form.for_item_id = client.client_id AND form.for_option_id = 38 " +
                    " LEFT JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id AND form.for_option_id = 18 " +
                    " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id" +
                    " JOIN product ON json_extract(json_each.value, '$.product_id') = product.product_id " +
                    " WHERE form.account_id = " + optimus.getUser_2().account_id + " " +
                    " AND form.active " +
                    " AND form.option_id = 80 " +
                    " AND form.doe >= " + dt_from + " " +
                    " AND form.doe < " + dt_to + " " +
                    (for_client_id > 0 ? " AND ( client.client_id = " + for_client_id + " OR c2.client_id = " + for_client_id + ") " : "") + " " +
                    (for_delivery_place_id > 0 ? " AND delivery_place.delivery_place_id = " + for_delivery_place_id : "") + " " +
                    (product_id > 0 ? " AND json_extract(json_each.value, '$.product_id') = " + product_id : "") + " " +
                    (user_id > 0 ? " AND form.user_id = " + user_id : ""), null);
            // The ungrouped aggregate gives one row. On failure, the catch returns 0.0.
            cur.moveToFirst();
            Double res = cur.getDouble(0);
            cur.close();
            return res;
        } catch (Exception ex) {
            optimus.AddError(TAG, "", ex);
            return 0.0d;
        }
    }

    /**
     * Counts promotion forms rather than product elements. DISTINCT form_id collapses the one row
     * per array element that json_each produces.
     */
    public static Integer GET_PromotionSaleCount(Long dt_from, Long dt_to, Long for_client_id, Long for_delivery_place_id, Long user_id, Long product_id) {
        try {
            // A form whose products array yields no element joined to a product row contributes no
            // rows, so it is not counted.
            Cursor cur = db_readonly.rawQuery(" " +
                    " SELECT COUNT(DISTINCT(form.form_id)) AS count " +
                    " FROM form, json_each(json_extract(form.data, '$.products')) " +
                    " LEFT JOIN client ON form.for_item_id = client.client_id AND form.for_option_id = 38 " +
                    " LEFT JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id AND form.for_option_id = 18 " +
                    " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id" +
                    " JOIN product ON json_extract(json_each.value, '$.product_id') = product.product_id " +
                    " WHERE form.account_id = " + optimus.getUser_2().account_id + " " +
                    " AND form.active " +
                    " AND form.option_id = 80 " +
                    " AND form.doe >= " + dt_from + " " +
                    " AND form.doe < " + dt_to + " " +
                    (for_client_id > 0 ? " AND ( client.client_id = " + for_client_id + " OR c2.client_id = " + for_client_id + ") " : "") + " " +
                    (for_delivery_place_id > 0 ? " AND delivery_place.delivery_place_id = " + for_delivery_place_id : "") + " " +
                    (product_id > 0 ? " AND json_extract(json_each.value, '$.product_id') = " + product_id : "") + " " +
                    (user_id > 0 ? " AND form.user_id = " + user_id : ""), null);
            cur.moveToFirst();
            // COUNT gives one row, so getInt reads the count directly. Failures return 0 after
            // logging under the method name.
            Integer res = cur.getInt(0);
            cur.close();
            return res;
        } catch (Exception ex) {
            optimus.AddError("GET_PromotionSaleCount", "", ex);
            return 0;
        }
    }


}
