package ba.optimus.data;
import android.database.Cursor;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Product;

import com.fasterxml.jackson.databind.JsonNode;

import io.requery.android.database.sqlite.SQLiteDatabase;
import java.util.Calendar;

public class DL_Products {
    /**
     * Both handles are taken once, when the class is first loaded, so optimus.dbHelper must be
     * ready before any method here is called. Lookups by row _id use db, the rest use db_readonly.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * Returns an open cursor the caller must close, or null if the query failed. An empty
     * NameToFind skips the name filter, category_id of 0 or less skips the category filter, and
     * Active false includes inactive brands. ProductCount is always 0.
     */
    public static Cursor GET_Brands_v2(String NameToFind, long category_id, boolean Active) {
        Cursor Cur = null;

        try {
            // Only the exact empty string turns the name filter off.
            boolean filterByName = !"".equals(NameToFind);

            // The name filter is bound as a parameter instead of being concatenated into the SQL
            Cur = db_readonly.rawQuery("SELECT product_brand._id, product_brand.brand_id, product_brand.name, product_brand.code, 0 AS ProductCount " +
                            " FROM product_brand " +
                            " LEFT JOIN product_brand_association ON  product_brand.brand_id = product_brand_association.brand_id " +
                            " LEFT JOIN product ON product_brand_association.product_id = product.product_id " +
                            " LEFT JOIN product_category_association ON product.product_id = product_category_association.product_id " +
                            " WHERE product_brand.account_id = " + optimus.getUser_2().account_id +
                            ((Active) ? " AND product_brand.active = 1 " : "") +
                            ((filterByName) ? " AND product_brand.name like ? " : " ") +
                            ((category_id > 0) ? " AND product_category_association.category_id = " + category_id : "") +
                            " GROUP BY product_brand._id  " +
                            " ORDER BY product_brand.name ASC",
                    (filterByName) ? new String[] {"%" + NameToFind + "%"} : null);

            // Forces the query to run here, so SQL errors are logged by the catch below rather
            // than surfacing in the caller.
            Cur.getCount();

        } catch (Exception ex) {
            optimus.AddError("Product GET_Brands", ex.getMessage(), ex);
        }

        return Cur;
    }


    /**
     * Looks up by the row's _id, limited to the current user's account. The caller closes the
     * cursor.
     */
    public static Cursor GET_Brand(Long id) {
        Cursor Cur = null;

        try {
            Cur = db.rawQuery("SELECT brand_id, name " +
                    " FROM product_brand " +
                    " WHERE _id = " + id + " AND product_brand.account_id = " + optimus.getUser_2().account_id + " " +
                    " LIMIT 1 ", null);

        } catch (Exception ex) {
            optimus.AddError("DL_Products GET_Brand", ex.getMessage(), ex);
        }

        Cur.getCount();

        return Cur;
    }

    /**
     * Same as GET_Brand, but matches brand_id instead of the row _id.
     */
    public static Cursor GET_Brand_By_ID(Long id) {
        Cursor Cur = null;

        try {
            Cur = db.rawQuery("SELECT brand_id, name " +
                    " FROM product_brand " +
                    " WHERE brand_id = " + id + " AND product_brand.account_id = " + optimus.getUser_2().account_id + " " +
                    " LIMIT 1 ", null);

        } catch (Exception ex) {
            optimus.AddError("DL_Products GET_Brand_By_ID", ex.getMessage(), ex);
        }

        Cur.getCount();

        return Cur;
    }

    /**
     * Returns 0 when the category has no row or the query fails. Errors are not logged.
     */
    public static long GET_ParentCategoryID(long category_id) {
        long parent_id = 0;

        try {
            Cursor Cur = db_readonly.rawQuery("SELECT parent_id FROM product_category WHERE category_id = " + category_id, null);

            if (Cur.moveToFirst()) {
                parent_id = Cur.getLong(0);
            }

            Cur.close();
        } catch (Exception ex) {

        }


        return parent_id;

    }

    /**
     * A product in several categories yields whichever association row comes first, since there is
     * no ORDER BY. Returns 0 when there is none or on error.
     */
    public static long GET_ProductCategoryID(long product_id) {
        long category_id = 0;

        try {
            Cursor Cur = db_readonly.rawQuery("SELECT category_id FROM product_category_association WHERE product_id = " + product_id, null);

            if (Cur.moveToFirst()) {
                category_id = Cur.getLong(0);
            }

            Cur.close();
        } catch (Exception ex) {

        }


        return category_id;

    }

    /**
     * Picks a type 1 category linked to the product that no other category names as parent,
     * meaning a leaf. Returns 0 when none matches. Errors, including a null product_id, are logged
     * and also give 0.
     */
    public static long GET_base_category(Long product_id) {
        Long category_id = 0L;

        try {
            Cursor Cur = db_readonly.rawQuery(
                    "SELECT pc.category_id " +
                            " FROM product_category pc " +
                            " INNER JOIN product_category_association ON pc.category_id = product_category_association.category_id " +
                            " WHERE product_category_association.product_id = ? " +
                            " AND pc.type_id = 1 " +
                            " AND NOT EXISTS(SELECT category_id FROM product_category WHERE parent_id = pc.category_id) ",
                    new String[] {Long.toString(product_id)});

            if (Cur.moveToFirst()) {
                category_id = Cur.getLong(0);
            }

            Cur.close();
        } catch (Exception ex) {
            optimus.AddError("Product GET_base_category", ex.getMessage(), ex);
        }

        return category_id;

    }

    /**
     * Maps a local row _id to its product_id. Returns 0 when not found or on error.
     */
    public static long GET_Product_ID_BY_id(long id) {
        long product_id = 0;

        try {
            Cursor Cur = db_readonly.rawQuery("SELECT product_id FROM product WHERE _id = " + id, null);

            if (Cur.moveToFirst()) {
                product_id = Cur.getLong(0);
            }

            Cur.close();
        } catch (Exception ex) {

        }

        return product_id;

    }




    /**
     * Builds the product from its row, then fills PriceList from the first matching price_list
     * row. Returns null when no product row exists. Any failure is swallowed, and whatever was
     * built so far is returned.
     */
    public static Product Get(long product_id) {
        Product product = null;

        try {
            Cursor Cur = db_readonly.rawQuery("SELECT product.* " +
                    " FROM product " +
                    " WHERE product.product_id = " + product_id, null);

            if (Cur.moveToFirst()) {
                final Cursor temp = Cur;

                product = new Product() {{
                    temp.getLong(temp.getColumnIndex("_id"));
                    ProductID = temp.getLong(temp.getColumnIndex("product_id"));
                    AccountID = temp.getLong(temp.getColumnIndex("account_id"));
                    temp.getInt(temp.getColumnIndex("uom_id"));
                    Name = temp.getString(temp.getColumnIndex("name"));

                    Code = temp.getString(temp.getColumnIndex("code"));
                    Barcode = temp.getString(temp.getColumnIndex("barcode"));
                    Description = temp.getString(temp.getColumnIndex("description"));
                    Content = temp.getString(temp.getColumnIndex("content"));

                    // A missing or unparsable data column leaves data and note unset. A valid
                    // document without "note" gets an empty object instead.
                    try {
                        data = optimus.mapperTemp.readTree(temp.getString(temp.getColumnIndex("data")));
                        note = data.has("note") ? data.get("note") : optimus.mapperTemp.createObjectNode();
                    } catch (Exception e) {

                    }
                }};

            } else
                product = null;

            Cur.close();

            //Set Product Price

            String QueryStr = "SELECT price_list.*, tax_ws.percentage AS ws_tax_percentage, tax_rt.percentage AS rt_tax_percentage " +
                    " FROM price_list " +
                    " LEFT JOIN tax tax_ws ON price_list.ws_tax_id = tax_ws.tax_id " +
                    " LEFT JOIN tax tax_rt ON price_list.rt_tax_id = tax_rt.tax_id " +
                    " WHERE product_id = " + product_id +
                    " AND (from_date = 0 OR from_date <= " + System.currentTimeMillis() + ") " +
                    " AND (to_date = 0 OR to_date >= " + System.currentTimeMillis() + ") " +
                    " ORDER BY client_id, delivery_place_id, from_date DESC, warehouse_id DESC ";

            Cursor Cur_price = db_readonly.rawQuery(QueryStr, null);
            boolean firstRecord = Cur_price.moveToFirst();

            if (firstRecord) {
                product.PriceList.Price_RT = Cur_price.getDouble(Cur_price.getColumnIndex("price_rt"));
                product.PriceList.Price_WS = Cur_price.getDouble(Cur_price.getColumnIndex("price_ws"));

                product.PriceList.Price_RT_BASE = Cur_price.getDouble(Cur_price.getColumnIndex("rt_base"));
                product.PriceList.Price_WS_BASE = Cur_price.getDouble(Cur_price.getColumnIndex("ws_base"));

                product.PriceList.PriceDate = Cur_price.getLong(Cur_price.getColumnIndex("price_date"));

                product.PriceList.RT_Base = Cur_price.getDouble(Cur_price.getColumnIndex("rt_base"));
                product.PriceList.RT_TaxID = Cur_price.getInt(Cur_price.getColumnIndex("rt_tax_id"));
                product.PriceList.RT_TaxValue = Cur_price.getDouble(Cur_price.getColumnIndex("rt_tax_value"));

                product.PriceList.WS_Base = Cur_price.getDouble(Cur_price.getColumnIndex("ws_base"));
                product.PriceList.WS_TaxID = Cur_price.getInt(Cur_price.getColumnIndex("ws_tax_id"));
                product.PriceList.WS_TaxValue = Cur_price.getDouble(Cur_price.getColumnIndex("ws_tax_value"));

                product.PriceList.DiscountPerecentage = Cur_price.getDouble(Cur_price.getColumnIndex("discount_percentage"));

                product.PriceList.WarehouseID = Cur_price.getInt(Cur_price.getColumnIndex("warehouse_id"));

                product.PriceList.WS_TaxPercentage =Cur_price.getDouble(Cur_price.getColumnIndex("ws_tax_percentage"));
                product.PriceList.RT_TaxPercentage =Cur_price.getDouble(Cur_price.getColumnIndex("rt_tax_percentage"));
            }

            Cur_price.close();
        } catch (Exception ex) {
        }

        return product;
    }

    /**
     * Loads the product with price_ws, then computes the average unit price from past order lines
     * and the total ordered quantity. option_id or item_id of 0 or less disables that filter.
     * Failures are swallowed.
     */
    public static Product Get_ForRecord(long product_id, long option_id, long item_id) {
        Product product = null;

        try {
            Cursor Cur = db_readonly.rawQuery(
                    "SELECT product.*, price_list.price_ws FROM product " +
                            "LEFT JOIN price_list ON price_list.product_id = product.product_id " +
                            "WHERE product.product_id = " + product_id, null);

            if (Cur.moveToFirst()) {
                final Cursor temp = Cur;

                product = new Product() {{
                    temp.getLong(temp.getColumnIndex("_id"));
                    ProductID = temp.getLong(temp.getColumnIndex("product_id"));
                    temp.getInt(temp.getColumnIndex("uom_id"));
                    Name = temp.getString(temp.getColumnIndex("name"));

                    Code = temp.getString(temp.getColumnIndex("code"));
                    Barcode = temp.getString(temp.getColumnIndex("barcode"));
                    Description = temp.getString(temp.getColumnIndex("description"));
                    Content = temp.getString(temp.getColumnIndex("content"));

                    PriceList.Price_WS = temp.getDouble(temp.getColumnIndex("price_ws"));

                    try {
                        JsonNode data = optimus.mapperTemp.readTree(temp.getString(temp.getColumnIndex("data")));
                        note = data.has("note") ? data.get("note") : optimus.mapperTemp.createObjectNode();
                    } catch (Exception e) {

                    }
                }};

            } else
                product = null;

            Cur.close();
            // Average price over the last months (6 unless the account sets MONTH_BACK_FOR_AVERAGE_PRICE)

            int month_to_retreive = 6;
            boolean showLastRecord = false;

            // Only a positive MONTH_BACK_FOR_AVERAGE_PRICE overrides the default of 6 months. Zero
            // or negative keeps 6.
            if (optimus.currentUser.account_data.has("MONTH_BACK_FOR_AVERAGE_PRICE") &&
                    optimus.currentUser.account_data.get("MONTH_BACK_FOR_AVERAGE_PRICE").asInt() > 0) {
                month_to_retreive = optimus.currentUser.account_data.get("MONTH_BACK_FOR_AVERAGE_PRICE").asInt();
            }

            // When SHOW_LAST_PRICE is true, the date window below is dropped.
            if (optimus.currentUser.account_data.has("SHOW_LAST_PRICE") &&
                    optimus.currentUser.account_data.get("SHOW_LAST_PRICE").asBoolean()) {
                showLastRecord = optimus.currentUser.account_data.get("SHOW_LAST_PRICE").asBoolean();
            }

            Calendar calendarDate = Calendar.getInstance();
            // Calendar clamps to the last valid day when the target month is shorter.
            calendarDate.add(Calendar.MONTH, -1 * month_to_retreive);

            // Unit price per line is total/quantity, rounded to 2 decimals. Lines with quantity 0
            // give NULL in SQLite and are left out of AVG. For example, totals 10 and 30 over
            // quantities 2 and 5 give 5 and 6, averaging 5.5. doe is compared in epoch
            // milliseconds.
            Cursor Cur_price = db_readonly.rawQuery(
                    " SELECT ROUND(AVG(order_item.total/quantity), 2) AS avg_price, ROUND(MAX(order_item.total/quantity), 2) AS max_price " +
                            " FROM order_item " +
                            " JOIN orders ON order_item.order_id = orders.order_id " +
                            " WHERE product_id = " + product_id +
                            ((option_id > 0) ? " AND orders.option_id = " + option_id : "") +
                            ((item_id > 0) ? " AND orders.item_id = " + item_id : "") +
                            ((!showLastRecord) ? " AND doe > " + calendarDate.getTimeInMillis() : "") +
                            ((showLastRecord) ? " ORDER BY orders.order_date DESC LIMIT 1 " : "") , null);

            if (Cur_price.moveToFirst()) {
                product.AvgPrice = Cur_price.getDouble(Cur_price.getColumnIndex("avg_price"));

                Cur_price.getDouble(Cur_price.getColumnIndex("max_price"));
            }

            Cur_price.close();

            // This quantity is summed over all time. Only the option and item filters apply, not
            // the month window.
            Cursor Cur_max_quantity = db_readonly.rawQuery(
                    " SELECT SUM(quantity) AS quantity FROM order_item " +
                            " JOIN orders ON order_item.order_id = orders.order_id " +
                            " WHERE product_id = " + product_id +
                            ((option_id > 0) ? " AND orders.option_id = " + option_id : "") +
                            ((item_id > 0) ? " AND orders.item_id = " + item_id : ""), null);

            if (Cur_max_quantity.moveToFirst())
                product.MaxQuantity = Cur_max_quantity.getDouble(Cur_max_quantity.getColumnIndex("quantity"));

            Cur_max_quantity.close();


        } catch (Exception ex) {
            ex.getMessage();
        }

        return product;
    }

}
