/*
 * Looks up discount rules and purchase prices for order lines in the local read-only database.
 * Each discount check tries the first category in the order's selected_category_list and, if
 * nothing matches, retries with the product's own category from DL_Products. Discount checks
 * return an open cursor limited to one row, or null on an empty category list or on error, and the
 * caller must close it.
 */
package ba.optimus.data;

import android.database.Cursor;

import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;

import io.requery.android.database.sqlite.SQLiteDatabase;

import static ba.optimus.helpers.optimus.AddError;
import static ba.optimus.helpers.optimus.dbHelper;
import static ba.optimus.helpers.optimus.getUser_2;

public class DL_Prices {
    private static SQLiteDatabase db = dbHelper.getDB();
    private static SQLiteDatabase db_readonly = dbHelper.get_db_readonly();

    /**
     * Finds a discount tied to the order's client for the selected category, falling back to the
     * product's base category. Without a client the id is 0, which the client_id > 0 test rejects,
     * so the result is empty.
     */
    public static Cursor CHECK_DiscountMethod3ForClient(Long product_id, Order order) {
        Cursor cursor = null;
        try {
            if(order.selected_category_list.size() == 0) return null;

            long selected_category = order.selected_category_list.get(0);
            long base_category = DL_Products.GET_base_category(product_id);

            cursor = db_readonly.rawQuery(
                    "SELECT * FROM discount " +
                            " WHERE client_id = " + (order.client != null ? order.client.ClientID : 0) +
                            " AND client_id > 0 " +
                            " AND product_category_id = " + selected_category +
                            " LIMIT 1", null);

            if (cursor.getCount() == 0){
                cursor.close();
                cursor = null;
                // Unlike the other checks, the fallback runs even when the base category equals
                // the selected one, repeating the same query.
                cursor = db_readonly.rawQuery(
                        "SELECT * FROM discount " +
                                " WHERE client_id = " + (order.client != null ? order.client.ClientID : 0) +
                                " AND client_id > 0 " +
                                " AND product_category_id = " + base_category +
                                " LIMIT 1", null);
            }
        } catch (Exception e) { AddError("CHECK_DiscountMethod3ForClient", e.getMessage(), e); }
        return cursor;
    }

    /**
     * Finds a volume discount for the selected category from the order's total quantity (source 0)
     * or total base wholesale amount (source 1).
     */
    public static Cursor CHECK_DiscountMethod3ForCategory(Long product_id, Order order) {
        Cursor cursor = null;
        try {
            if(order.selected_category_list.size() == 0) return null;

            long selected_category =  order.selected_category_list.get(0);
            long base_category = DL_Products.GET_base_category(product_id);

            double total_amount = 0D;
            double total_quantity = 0D;

            // With no items, no query runs and null is returned.
            if (order.items.size() > 0) {
                for (OrderItem item : order.items) {
                    // For items 3 × 10.0 and 2 × 5.0, total_quantity is 5 and total_amount is
                    // 40.0.
                    total_amount += (item.Quantity * item.Price_WS_BASE);
                    total_quantity += item.Quantity;
                }

                cursor = db_readonly.rawQuery(
                        "SELECT * FROM discount " +
                                " WHERE product_category_id = " + selected_category +
                                " AND ((quantity_from < " + total_quantity + " AND quantity_to > " + total_quantity + " AND source = 0) OR (quantity_from < " + total_amount + " AND quantity_to > " + total_amount + " AND source = 1)) LIMIT 1",
                        null);

                if (cursor.getCount() == 0 && selected_category != base_category) {
                    total_amount = 0D;
                    total_quantity = 0D;

                    // The fallback totals count only items whose base category equals this
                    // product's, so items from other categories don't push the order into the
                    // rule's range.
                    for (OrderItem item : order.items) {
                        if(DL_Products.GET_base_category(item.ProductID) == base_category) {
                            total_quantity += item.Quantity;
                            total_amount += (item.Quantity * item.Price_WS_BASE);
                        }
                    }

                    cursor.close();
                    cursor = null;
                    cursor = db_readonly.rawQuery(
                            "SELECT * FROM discount " +
                                    " WHERE product_category_id = " + base_category +
                                    " AND ((quantity_from < " + total_quantity + " AND quantity_to > " + total_quantity + " AND source = 0) OR (quantity_from < " + total_amount + " AND quantity_to > " + total_amount + " AND source = 1)) LIMIT 1",
                            null);
                }
            }
        } catch (Exception e) { AddError("CHECK_DiscountMethod3ForCategory", e.getMessage(), e); }
        return cursor;
    }

    /**
     * Finds a general discount (client_id 0) whose payment_delay_from equals the number of whole
     * days between order and payment date. The fallback uses GET_ProductCategoryID, not the base
     * category used by the other checks.
     */
    public static Cursor CHECK_DiscountMethod3ForPaymentDate(Long product_id, Order order){
        Cursor cursor = null;
        try{
            if(order.selected_category_list.size() == 0) return null;

            long selected_category = order.selected_category_list.get(0);
            long base_category = DL_Products.GET_ProductCategoryID(product_id);
            // delay in whole days (86400000 ms per day)
            Long payment_delay = ((order.PaymentDate - order.OrderDate) / 86400000L);

            cursor = db_readonly.rawQuery( "SELECT * FROM discount " +
                    " WHERE payment_delay_from = " + payment_delay +
                    " AND product_category_id = " + selected_category + " AND client_id = 0 " +
                    " LIMIT 1",
                    null);

            if (cursor.getCount() == 0 && selected_category != base_category) {
                cursor.close();
                cursor = null;
                cursor = db_readonly.rawQuery( "SELECT * FROM discount" +
                        " WHERE payment_delay_from = " + payment_delay +
                        " AND product_category_id = " + base_category + " AND client_id = 0 " +
                        " LIMIT 1",
                        null);
            }
        } catch (Exception e) { AddError("CHECK_DiscountMethod3ForPaymentDate", e.getMessage(), e); }

        return cursor;
    }

    /**
     * Finds a group discount row whose product_group_id equals the product's category, through a
     * discount group linked to the client. Returns the cursor even when it is empty.
     */
    public static Cursor CHECK_DiscountMethod6(Long product_id, Long Client_ID){

        Cursor cursor = null;
        try{
            Long product_category_id = DL_Products.GET_ProductCategoryID(product_id);
            cursor = db_readonly.rawQuery( "SELECT discount_group_product.* FROM discount_group_product" +
                    " JOIN discount_group ON discount_group_product.discount_group_id = discount_group.discount_group_id " +
                    " JOIN discount_group_client ON discount_group.discount_group_id = discount_group_client.discount_group_id " +
                    " WHERE discount_group_product.product_group_id = " + product_category_id +
                    " AND discount_group_client.client_id = " + Client_ID +
                    " LIMIT 1", null);

        } catch (Exception e) { AddError("CHECK_DiscountMethod6", e.getMessage(), e); }

        return cursor;
    }

    /**
     * Returns the latest purchase price for the product in the current account dated before now,
     * or 0 when there is none or the read fails. price_date is compared with the current time in
     * milliseconds.
     */
    public static double GET_Purchase_Price(Long product_id){
        double price = 0d;
        try{

            Cursor purchase_cursor = db_readonly.rawQuery("SELECT price FROM purchase_price_list WHERE account_id = ? AND product_id = ? AND price_date < ? ORDER BY price_date DESC LIMIT 1",
                    new String[]{Long.toString(getUser_2().account_id), Long.toString(product_id), Long.toString(System.currentTimeMillis())});

            if(purchase_cursor.moveToFirst()){
                price = purchase_cursor.getDouble(0);
            }
            purchase_cursor.close();

        } catch (Exception e) {
            AddError("GET_Purchase_Price", e.getMessage(), e);
        }

        return price;
    }
}
