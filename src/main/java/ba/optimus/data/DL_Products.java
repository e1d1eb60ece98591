/*
 * Reads the product catalogue of the current user's account from the local SQLite store and hands
 * it to the app as cursors, JSON nodes or Product objects. Most queries are built by string
 * concatenation around optimus.getUser_2(), which supplies the account, allowed categories and
 * discount settings, and optimus.getOrder(), which supplies the client, delivery place, warehouse
 * and selected categories. Results therefore depend on the order that is open when a method is
 * called. The single-product loaders chain their lookups in a fixed order: product row, category
 * and brand links, price list, discount group, group action, client discounts and discount rules.
 * A DISCOUNT_TYPE switch then turns these into net wholesale and retail prices. Search methods
 * return open cursors for the caller to close, and most methods log failures through
 * optimus.AddError and return null, an empty node or a partly filled object.
 */
package ba.optimus.data;

import android.database.Cursor;
import android.text.TextUtils;
import ba.optimus.R;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import ba.optimus.models.Product;
import java.util.Calendar;
import ba.optimus.helpers.Common;
import ba.optimus.models.Discount;
import ba.optimus.models.Document;
import java.util.Arrays;
import ba.optimus.models.OrderItem;
import ba.optimus.models.User;
import android.content.ContentValues;
import java.util.Iterator;
import com.jayway.jsonpath.JsonPath;
import java.util.List;
import net.minidev.json.JSONArray;

// Product data queries: categories, child category trees, brand and product type lists.
public class DL_Products  {

    /**
     * Both handles are shared statics, read once when the class is loaded, so optimus.dbHelper
     * must be ready before any member of this class is first touched. db serves the single update
     * here, the two brand lookups and the placement queries; db_readonly serves every other read.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();


    /**
     * Lists the active child categories of parentID whose name contains query, each with the
     * number of product links it has. The LEFT JOIN keeps categories without products, and COUNT
     * of the joined column gives 0 for them. When the user's product_categories list is non-empty,
     * only those category ids are returned. A null parentID is concatenated as the text null, and
     * parent_id = null matches no row in SQL, so the cursor is empty. The cursor is returned open;
     * if the query cannot be run, the error is logged and the result is null.
     */
    public static Cursor GET_Categories(String query, Long parentID) {
        Cursor mCursor = null;
        try {
            mCursor = db_readonly.rawQuery("SELECT COUNT(product_category_association.category_id) AS ProductCount, product_category._id, product_category.category_id, product_category.name, product_category.code " +
                    " FROM product_category " +
                    " LEFT JOIN product_category_association ON  product_category.category_id = product_category_association.category_id " +
                    " WHERE product_category.account_id = " + optimus.getUser_2().account_id +
                    " AND product_category.parent_id = " + parentID +
                    " AND product_category.active = 1 " +
                    " AND (product_category.name Like ?)" +
                    (optimus.getUser_2().product_categories.size() > 0 ? " AND product_category.category_id IN (" + TextUtils.join(", ", optimus.getUser_2().product_categories) + ")" : "") +
                    " GROUP BY product_category.category_id " +
                    " ORDER BY product_category.name ASC", new String[]{"%" + query + "%"});
            // Asking for the count makes the cursor run its query now, so an SQL error is thrown
            // inside this try and logged here rather than surfacing at the caller's first move.
            mCursor.getCount();
        }
        catch (Exception e) {
            optimus.AddError("GET_Categories", e.getMessage(), e);
        }
        return mCursor;
    }

    /**
     * Gives the same per-category product count as the filtered overload, but for every active
     * category of the account at any depth. No name, parent or allowed-category filter applies, so
     * users with a category restriction still see all categories through this call.
     */
    public static Cursor GET_Categories() {
        Cursor mCursor = null;
        try {
            mCursor = db_readonly.rawQuery("SELECT COUNT(product_category_association.category_id) AS ProductCount, product_category._id, product_category.category_id, product_category.name, product_category.code " +
                    " FROM product_category " +
                    " LEFT JOIN product_category_association ON  product_category.category_id = product_category_association.category_id " +
                    " WHERE product_category.account_id = " + optimus.getUser_2().account_id +
                    " AND product_category.active = 1 " +
                    " GROUP BY product_category.category_id " +
                    " ORDER BY product_category.name ASC", null);
            mCursor.getCount();
        }
        catch (Exception e) {
            optimus.AddError("GET_Categories", e.getMessage(), e);
        }

        return mCursor;
    }

    /**
     * Lists the active categories of type 1 whose name contains query. ProductCount is the
     * constant 0, so the cursor carries the same columns as GET_Categories without counting links.
     * A non-empty allowed-category list on the user narrows the result, and GROUP BY keeps a
     * single row per category id.
     */
    public static Cursor GET_Parent_Categories(String query) {
        Cursor mCursor = null;
        try {
            mCursor = db_readonly.rawQuery("SELECT 0 AS ProductCount, _id, category_id, name, code " +
                    " FROM product_category " +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND type_id = 1 " +
                    " AND active = 1 " +
                    " AND name LIKE ?" +
                    (optimus.getUser_2().product_categories.size() > 0 ? " AND category_id IN (" + TextUtils.join(",", optimus.getUser_2().product_categories) + ") ": "") +
                    " GROUP BY category_id " +
                    " ORDER BY name ASC", new String[]{"%" + query + "%"});
            mCursor.getCount();
        }
        catch (Exception e) {
            optimus.AddError("GET_Categories", e.getMessage(), e);
        }

        return mCursor;
    }
	
    /**
     * Walks a category tree with a recursive CTE. The anchor row is categoryID itself, but only
     * when it is an active top-level category (parent_id 0) of the account. Each recursive step
     * adds active categories of the account whose parent is already in the tree. For root 5 with
     * child 8 and grandchild 11, the array holds {5,0}, {8,5} and {11,8}, sorted by parent_id. A
     * category that is not top-level, is inactive or belongs to another account gives an empty
     * array, as does any error. An inactive category cuts off everything below it.
     */
    public static ArrayNode GET_Child_Categories(Long categoryID) {
        ArrayNode retValue = JsonNodeFactory.instance.arrayNode();
        try {
            Cursor mCursor = db_readonly.rawQuery("WITH RECURSIVE tree AS (" +
                    "    SELECT category_id, parent_id, name " +
                    "        FROM product_category t1 " +
                    "        WHERE parent_id = 0 " +
                    "        AND t1.account_id = ? " +
                    "        AND t1.category_id = ? " +
                    "        AND t1.active " +
                    "    UNION ALL " +
                    "    SELECT t2.category_id, t2.parent_id, t2.name " +
                    "        FROM product_category t2 " +
                    "        INNER JOIN tree AS t3 ON (t2.parent_id = t3.category_id) " +
                    "        AND t2.account_id = ? " +
                    "        AND t2.active " +
                    " ) SELECT * FROM tree ORDER BY parent_id ", new String[] {Long.toString(optimus.getUser_2().account_id), Long.toString(categoryID), Long.toString(optimus.getUser_2().account_id)});
            mCursor.getCount();
            // Each tree row becomes one JSON object with category_id, parent_id and name, so
            // callers rebuild the hierarchy from parent_id instead of from nesting.
            while (mCursor.moveToNext()) {
                ObjectNode child = JsonNodeFactory.instance.objectNode();
                child.put("category_id", mCursor.getLong(mCursor.getColumnIndex("category_id")));
                child.put("parent_id", mCursor.getLong(mCursor.getColumnIndex("parent_id")));
                child.put("name", mCursor.getString(mCursor.getColumnIndex("name")));

                retValue.add(child);
            }

            mCursor.close();
        }
        catch (Exception e) {
            optimus.AddError("GET_Child_Categories", e.getMessage(), e);
        }
        return retValue;
    }
	
	
    /**
     * Lists brands that have at least one active product passing the search and the chosen
     * filters, with a ProductCount per brand. An id whitelist is built first from the assortment
     * and from current user discounts, and then a single query joins brand links, products,
     * category links and the optional price, action and order tables. ChekIsSell keeps only
     * products that occur in an order item. ChekInActiveDiscount keeps products with a price or
     * discount row running now. checkPrice needs a price row for the order's client. categoryID
     * and assortmentID narrow the result further when positive.
     */
    public static Cursor GET_Brands(String query, boolean ChekIsSell, boolean ChekInActiveDiscount, boolean checkDiscount, boolean checkPrice, long categoryID, long assortmentID) {
        Cursor mCursor = null;

        try {
            // When assortmentID > 0 or checkDiscount is set, the final query requires product_id
            // IN this list. SQLite accepts an empty IN list and matches nothing, so a filter that
            // finds no ids yields no brands at all.
            ArrayList<Long> productsIN = new ArrayList<>();
            // Only the first matching active assortment row is read. Its parameters JSON is
            // expected to hold a Products array of objects with a pID.
            if (assortmentID > 0) {
                Cursor curs = db_readonly.rawQuery("SELECT * FROM product_assortment WHERE account_id = ? AND active = 1 AND assortment_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id), Long.toString(assortmentID)});
                if (curs.moveToFirst()) {
                    try {
                        // A malformed parameters value is logged, and the whitelist keeps whatever
                        // ids were added before the failure.
                        JsonNode assortmentData = optimus.mapperTemp.readTree(curs.getString(curs.getColumnIndex("parameters")));
                        JsonNode products = assortmentData.get("Products");

                        if (products != null) {
                            for (JsonNode pr : products)
                                productsIN.add(pr.get("pID").asLong());
                        }
                    }
                    catch (Exception ex) {
                        optimus.AddError("Product GET", ex.getMessage(), ex);
                    }
                }

                curs.close();
            }

            // add the products of currently valid user discounts that list this user
            if (checkDiscount) {
                Cursor curs = db_readonly.rawQuery("SELECT * FROM discount_user_product WHERE account_id = ? AND active = 1", new String[]{Long.toString(optimus.getUser_2().account_id)});
                while (curs.moveToNext()) {
                    try {
                        Long start_date = curs.getLong(curs.getColumnIndex("start_date"));
                        Long end_date = curs.getLong(curs.getColumnIndex("end_date"));

                        // A zero start or end date means that side of the window is open. For
                        // example, start 0 with an end already passed skips the row, and a past
                        // start with end 0 keeps it.
                        if ((start_date != 0 && start_date > System.currentTimeMillis()) || (end_date != 0 && end_date < System.currentTimeMillis()))
                            continue;

                        ObjectMapper mapper = new ObjectMapper();

                        boolean fnd = false;
                        // A fresh ObjectMapper is made for each row. If users is not a JSON array
                        // the cast throws, and the row is logged and skipped without stopping the
                        // loop.
                        ArrayNode users = (ArrayNode) mapper.readTree(curs.getString(curs.getColumnIndex("users")));
                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i).get("UserID").asLong() == optimus.getUser_2().id) {
                                fnd = true;
                                break;
                            }
                        }

                        if (fnd) {
                            // Only lists that name the current user contribute their products. The
                            // same ProductID may be added from several lists, which only repeats
                            // it in the IN clause.
                            ArrayNode productList = (ArrayNode) mapper.readTree(curs.getString(curs.getColumnIndex("products")));

                            for (int i = 0; i < productList.size(); i++) {
                                productsIN.add(productList.get(i).get("ProductID").asLong());
                            }
                        }
                    }
                    catch (Exception ex) {
                        optimus.AddError("Product GET", ex.getMessage(), ex);
                    }
                }

                curs.close();
            }

            // COUNT with GROUP BY brand _id gives one row per brand, and HAVING drops brands whose
            // joins left no product. Both bound parameters are %query%, so a brand shows when its
            // own name or any product name contains the text. With an open order, checkPrice and
            // the action filter use its client id, or 0 when it has none; without an order,
            // checkPrice accepts any client-specific price row. Multiple price, action, order or
            // category rows per product multiply the joined rows, so ProductCount counts joined
            // rows rather than distinct products.
            mCursor = db_readonly.rawQuery("SELECT COUNT(product.product_id) AS ProductCount, product_brand._id, product_brand.brand_id, product_brand.name " +
                    " FROM product_brand_association " +
                    " INNER JOIN product_brand ON  product_brand_association.brand_id = product_brand.brand_id " +
                    " INNER JOIN product ON  product_brand_association.product_id = product.product_id " +
                    " LEFT JOIN product_category_association ON  product.product_id = product_category_association.product_id " +
                    (checkPrice ? " INNER JOIN price_list ON product.product_id = price_list.product_id " : "") +
                    (ChekInActiveDiscount ? " INNER JOIN (select product_id, from_date, to_date, client_id from price_list union select product_id, from_date, to_date, client_id from discount) as actions on product.product_id = actions.product_id" : "") +
                    (ChekIsSell ? " INNER JOIN order_item ON product.product_id = order_item.product_id " : "") +
                    (ChekIsSell ? " INNER JOIN orders ON order_item.order_id = orders.order_id " : "") +
                    " WHERE product_brand.account_id = " + optimus.getUser_2().account_id +
                    " AND product_brand.active = 1 " +
                    " AND (product.name Like ? OR  product_brand.name Like ?)" +
                    " AND product.active = 1 " +
                    (categoryID > 0 ? " AND product_category_association.category_id = " + categoryID : "") +
                    (ChekInActiveDiscount ? " AND (actions.from_date > 0 AND actions.from_date <= " + System.currentTimeMillis() + ") AND (actions.to_date = 0 OR actions.to_date >= " + System.currentTimeMillis() + " ) " : "") +
                    (ChekInActiveDiscount && optimus.getOrder() != null ? " AND ( actions.client_id = " + (optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0) + " OR actions.client_id = 0 ) " : "") +
                    (checkPrice && optimus.getOrder() != null ? " AND price_list.client_id = " + (optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0) : "") +
                    (checkPrice && optimus.getOrder() == null ? " AND price_list.client_id > 0 " : "") +
                    (assortmentID > 0 || checkDiscount ? " AND product.product_id IN (" + TextUtils.join(",", productsIN) + ")" : "") +
                    (optimus.getUser_2().product_categories.size() > 0 ? " AND product_category_association.category_id IN (" + TextUtils.join(",", optimus.getUser_2().product_categories) + ")" : "") +
                    ((optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() != null && optimus.getOrder().selected_category_list.size() > 0) ? " AND product_category_association.category_id IN (" + (optimus.getOrder() != null ? TextUtils.join(",", optimus.getOrder().selected_category_list) : "") + ")" : "") +
                    " GROUP BY product_brand._id " +
                    " HAVING Count(product._id) > 0 " +
                    " ORDER BY product_brand.name Asc", new String[]{"%" + query + "%", "%" + query + "%"});
            // Running the query here keeps SQL errors inside the try, so they are logged under
            // this method's label.
            mCursor.getCount();
        }
        catch (Exception e) {
            optimus.AddError("Product GET_Brands", e.getMessage(), e);
        }

        return mCursor;
    }

    /**
     * Runs the same filtering pipeline as GET_Brands, but groups by product type, which comes from
     * product.type_id. brandID is added as a filter through a LEFT JOIN on brand links. The
     * category and brand joins are LEFT joins, so products without links still count unless a
     * category, brand or allowed-category filter removes the NULL rows they produce.
     */
    public static Cursor GET_Product_Types(String query, boolean ChekIsSell, boolean ChekInActiveDiscount, boolean checkDiscount, boolean checkPrice, long categoryID, long assortmentID, long brandID) {
        Cursor mCursor = null;

        try {
            // The whitelist is built exactly as in GET_Brands: pIDs from the assortment, plus the
            // products of user discounts that are valid now and name this user.
            ArrayList<Long> productsIN = new ArrayList<>();
            if (assortmentID > 0) {
                Cursor curs = db_readonly.rawQuery("SELECT * FROM product_assortment WHERE account_id = ? AND active = 1 AND assortment_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id), Long.toString(assortmentID)});
                if (curs.moveToFirst()) {
                    try {
                        JsonNode assortmentData = optimus.mapperTemp.readTree(curs.getString(curs.getColumnIndex("parameters")));
                        JsonNode products = assortmentData.get("Products");

                        if (products != null) {
                            for (JsonNode pr : products)
                                productsIN.add(pr.get("pID").asLong());
                        }
                    }
                    catch (Exception ex) {
                        optimus.AddError("Product GET", ex.getMessage(), ex);
                    }
                }

                curs.close();
            }

            // add the products of currently valid user discounts that list this user
            if (checkDiscount) {
                Cursor curs = db_readonly.rawQuery("SELECT * FROM discount_user_product WHERE account_id = ? AND active = 1", new String[]{Long.toString(optimus.getUser_2().account_id)});
                while (curs.moveToNext()) {
                    try {
                        Long start_date = curs.getLong(curs.getColumnIndex("start_date"));
                        Long end_date = curs.getLong(curs.getColumnIndex("end_date"));

                        // Zero means open on that side: only rows whose start has passed, or is 0,
                        // and whose end has not passed, or is 0, add products.
                        if ((start_date != 0 && start_date > System.currentTimeMillis()) || (end_date != 0 && end_date < System.currentTimeMillis()))
                            continue;

                        ObjectMapper mapper = new ObjectMapper();

                        boolean fnd = false;
                        ArrayNode users = (ArrayNode) mapper.readTree(curs.getString(curs.getColumnIndex("users")));
                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i).get("UserID").asLong() == optimus.getUser_2().id) {
                                fnd = true;
                                break;
                            }
                        }

                        if (fnd) {
                            ArrayNode productList = (ArrayNode) mapper.readTree(curs.getString(curs.getColumnIndex("products")));

                            for (int i = 0; i < productList.size(); i++) {
                                productsIN.add(productList.get(i).get("ProductID").asLong());
                            }
                        }
                    }
                    catch (Exception ex) {
                        optimus.AddError("Product GET", ex.getMessage(), ex);
                    }
                }

                curs.close();
            }

            // The text is bound twice, matching either the product name or the type name. HAVING
            // Count(product._id) > 0 removes types whose filters left nothing. ProductCount grows
            // with every extra price, action, order, category or brand row that joins the same
            // product.
            mCursor = db_readonly.rawQuery("SELECT COUNT(product.product_id) AS ProductCount, product_type._id, product_type.product_type_id, product_type.name " +
                    " FROM product " +
                    " INNER JOIN product_type ON  product.type_id = product_type.product_type_id " +
                    " LEFT JOIN product_category_association ON  product.product_id = product_category_association.product_id " +
                    " LEFT JOIN product_brand_association ON  product.product_id = product_brand_association.product_id " +
                    (checkPrice ? " INNER JOIN price_list ON product.product_id = price_list.product_id " : "") +
                    (ChekInActiveDiscount ? " INNER JOIN (select product_id, from_date, to_date, client_id from price_list union select product_id, from_date, to_date, client_id from discount) as actions on product.product_id = actions.product_id" : "") +
                    (ChekIsSell ? " INNER JOIN order_item ON product.product_id = order_item.product_id " : "") +
                    (ChekIsSell ? " INNER JOIN orders ON order_item.order_id = orders.order_id " : "") +
                    " WHERE product_type.account_id = " + optimus.getUser_2().account_id +
                    " AND product_type.active = 1 " +
                    " AND (product.name Like ? OR  product_type.name Like ?)" +
                    " AND product.active = 1 " +
                    (categoryID > 0 ? " AND product_category_association.category_id = " + categoryID : "") +
                    (brandID > 0 ? " AND product_brand_association.brand_id = " + brandID : "") +
                    (ChekInActiveDiscount ? " AND (actions.from_date > 0 AND actions.from_date <= " + System.currentTimeMillis() + ") AND (actions.to_date = 0 OR actions.to_date >= " + System.currentTimeMillis() + " ) " : "") +
                    (ChekInActiveDiscount && optimus.getOrder() != null ? " AND ( actions.client_id = " + (optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0) + " OR actions.client_id = 0 ) " : "") +
                    (checkPrice && optimus.getOrder() != null ? " AND price_list.client_id = " + (optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0) : "") +
                    (checkPrice && optimus.getOrder() == null ? " AND price_list.client_id > 0 " : "") +
                    (assortmentID > 0 || checkDiscount ? " AND product.product_id IN (" + TextUtils.join(",", productsIN) + ")" : "") +
                    (optimus.getUser_2().product_categories.size() > 0 ? " AND product_category_association.category_id IN (" + TextUtils.join(",", optimus.getUser_2().product_categories) + ")" : "") +
                    ((optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() != null && optimus.getOrder().selected_category_list.size() > 0) ? " AND product_category_association.category_id IN (" + (optimus.getOrder() != null ? TextUtils.join(",", optimus.getOrder().selected_category_list) : "") + ")" : "") +
                    " GROUP BY product_type._id " +
                    " HAVING Count(product._id) > 0 " +
                    " ORDER BY product_type.name Asc", new String[]{"%" + query + "%", "%" + query + "%"});
            mCursor.getCount();
        }
        catch (Exception e) {
            optimus.AddError("Product GET_Brands", e.getMessage(), e);
        }

        return mCursor;
    }

    /**
     * Builds a brand list without counting, so ProductCount is the constant 0. The LEFT JOINs only
     * serve the optional category filter. Active limits the list to active brands. A category_id
     * above 0 keeps only brands with a product linked to that category, which also drops brands
     * without products. An empty name skips the LIKE. A null name is not equal to "", so it counts
     * as a filter and is bound as the text %null%.
     */
    public static Cursor GET_Brands_v2(String NameToFind, long category_id, boolean Active) {
        Cursor Cur = null;

        try {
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

            Cur.getCount();

        } catch (Exception ex) {
            optimus.AddError("Product GET_Brands", ex.getMessage(), ex);
        }

        return Cur;
    }


    /**
     * Looks up a brand by its local row _id within the account and returns brand_id and name in at
     * most one row. The lookup goes through the writable handle.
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
     * Same lookup as GET_Brand, but keyed on the account-wide brand_id instead of the local _id,
     * so callers holding a brand id from product links use this one.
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
     * Returns the parent_id of the category, or 0 when no row matches. Failures are swallowed
     * without logging and also give 0, so 0 stands alike for a top-level category, an unknown id
     * and a failed query.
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
     * Returns the category of one link for the product, or 0 when it has none. There is no ORDER
     * BY, so with several links SQLite decides which one comes first, and no account filter is
     * applied.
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
     * Finds a category of type 1 that is linked to the product and has no child categories, that
     * is, a leaf, and returns its id, or 0. The NOT EXISTS looks for children in every account and
     * ignores active flags. With several qualifying links, the first row SQLite returns wins.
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
     * Maps a local row _id to the account-wide product_id. A missing row or a failed query gives
     * 0, with nothing logged.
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
     * Loads the product's own columns and the first price row that is valid now. Price rows sort
     * by client_id and delivery_place_id ascending, so a general row (client 0, place 0) comes
     * before specific ones, and within them the newest from_date and highest warehouse come first.
     * No client filter is applied, so without a general row the first client's price is taken. A
     * missing product gives null; other failures are swallowed and return what was built.
     */
    public static Product Get(long product_id) {
        Product product = null;

        try {
            Cursor Cur = db_readonly.rawQuery("SELECT product.* " +
                    " FROM product " +
                    " WHERE product.product_id = " + product_id, null);

            if (Cur.moveToFirst()) {
                final Cursor temp = Cur;

                // Double-brace initialisation creates an anonymous Product subclass whose instance
                // initialiser copies the columns. temp is a final alias because the initialiser
                // captures it.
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

                    try {
                        // A missing or unparsable data column leaves data and note at the Product
                        // defaults. When data parses but has no note key, note becomes an empty
                        // object.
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
            // Only the first price row is read. Here Price_RT_BASE and Price_WS_BASE come from the
            // rt_base and ws_base columns, while GET copies price_rt and price_ws into them. If
            // the product row was missing, product is null, the first dereference throws, the
            // catch swallows it and null is returned.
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
     * Builds a product for the order history of one record, identified by option_id and item_id.
     * It carries a wholesale price from a joined price_list row, the average unit price over
     * recent orders and the total ordered quantity. An option_id or item_id of 0 leaves that
     * filter off, so both at 0 cover every order of the product. Errors are swallowed without
     * logging: the product built so far is returned, or null when its row is missing.
     */
    public static Product Get_ForRecord(long product_id, long option_id, long item_id) {
        Product product = null;

        try {
            // The LEFT JOIN yields one row per price row of the product, and only the first is
            // read, so with several prices SQLite decides which one supplies price_ws.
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

            // MONTH_BACK_FOR_AVERAGE_PRICE replaces the window only when it is a positive number,
            // so 0 or a negative value keeps 6 months.
            if (optimus.currentUser.account_data.has("MONTH_BACK_FOR_AVERAGE_PRICE") &&
                    optimus.currentUser.account_data.get("MONTH_BACK_FOR_AVERAGE_PRICE").asInt() > 0) {
                month_to_retreive = optimus.currentUser.account_data.get("MONTH_BACK_FOR_AVERAGE_PRICE").asInt();
            }

            // A true SHOW_LAST_PRICE drops the date window from the price query below and appends
            // ORDER BY order_date DESC LIMIT 1 instead.
            if (optimus.currentUser.account_data.has("SHOW_LAST_PRICE") &&
                    optimus.currentUser.account_data.get("SHOW_LAST_PRICE").asBoolean()) {
                showLastRecord = optimus.currentUser.account_data.get("SHOW_LAST_PRICE").asBoolean();
            }

            Calendar calendarDate = Calendar.getInstance();
            // The cutoff is now minus whole months. Calendar clamps the day when the target month
            // is shorter, so going back from a 31st lands on that month's last day.
            calendarDate.add(Calendar.MONTH, -1 * month_to_retreive);

            // The unit price of an item is total/quantity, and the average and maximum are rounded
            // to 2 places. For items with total 10 at quantity 4 and total 9 at quantity 3, the
            // unit prices are 2.5 and 3, so avg_price is 2.75 and max_price is 3. The cutoff is
            // compared with the orders' doe column in milliseconds.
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

            // MaxQuantity is the sum of quantity over all matching order items, with no date
            // window, so it covers the whole history for the record.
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

    /**
     * Loads a single product with its price list, discounts, stock, packages and related
     * retail actions from the local database.
     *
     * @param product_id product to load
     * @param ids optional client id (index 0) and delivery place id (index 1)
     * @return the product, or null if it does not exist or could not be read
     */
    public static Product GET(long product_id, Long... ids) {
        Product product = null;
        Cursor cur;
        try {
            // GROUP BY product_id collapses any duplicates the unit join could add, leaving one
            // row. UOMName is set to "" when no unit matches, rather than left null.
            cur = db_readonly.rawQuery(
                    "SELECT product.*, uom.name AS UOMName " +
                            " FROM product " +
                            " LEFT JOIN uom ON  product.uom_id = uom.uom_id " +
                            " WHERE product.product_id = ? GROUP BY product.product_id "
                    , new String[]{
                            Long.toString(product_id)
                    });

            // Everything below runs only for an existing product, so a missing id returns null
            // without further queries.
            if (cur.moveToFirst()) {
                product = new Product();

                long ID = cur.getLong(cur.getColumnIndex("_id"));
                product.ProductID = cur.getLong(cur.getColumnIndex("product_id"));
                product.AccountID = cur.getLong(cur.getColumnIndex("account_id"));
                int UOMID = cur.getInt(cur.getColumnIndex("uom_id"));

                product.Name = cur.getString(cur.getColumnIndex("name"));
                product.Code = cur.getString(cur.getColumnIndex("code"));
                product.Barcode = cur.getString(cur.getColumnIndex("barcode"));
                product.Description = cur.getString(cur.getColumnIndex("description"));
                product.Content = cur.getString(cur.getColumnIndex("content"));
                product.UnitsInStock = cur.getDouble(cur.getColumnIndex("units_in_stock"));
                int MinAmount = cur.getInt(cur.getColumnIndex("min_amount"));

                product.TypeID = cur.getInt(cur.getColumnIndex("type_id"));
                product.UOMName = cur.isNull(cur.getColumnIndex("UOMName")) ? "" : cur.getString(cur.getColumnIndex("UOMName"));

                // Unparsable data leaves data and note unset without logging, and the remaining
                // lookups still run.
                try {
                    String data = cur.getString(cur.getColumnIndex("data"));
                    product.data = optimus.mapperTemp.readTree(data);

                    product.note = product.data.has("note") ? product.data.get("note") : optimus.mapperTemp.createObjectNode();
                }
                catch (Exception ex) {

                }

                cur.close();

                // Category and brand links are loaded before any pricing, because the discount
                // group and action queries match product_id 0 rows against these two lists.
                cur = db_readonly.rawQuery(
                        "SELECT category_id FROM product_category_association " +
                                " WHERE account_id = " + optimus.getUser_2().account_id +
                                " AND product_id = " + product_id
                        , null);

                while (cur.moveToNext()) {
                    product.product_category.add(cur.getLong(cur.getColumnIndex("category_id")));
                }

                cur.close();

                cur = db_readonly.rawQuery(
                        "SELECT brand_id FROM product_brand_association " +
                                " WHERE account_id = " + optimus.getUser_2().account_id +
                                " AND product_id = " + product_id
                        , null);

                while (cur.moveToNext()) {
                    product.product_brand.add(cur.getLong(cur.getColumnIndex("brand_id")));
                }

                cur.close();

                // The candidates are price rows for no client or for client ids[0], and for no
                // delivery place or for place ids[1], valid now. When ids are missing the default
                // is 0, which keeps only general rows. With an order warehouse set, rows for that
                // warehouse or for none qualify. The descending sort on client, place, from_date
                // and warehouse puts specific rows first.
                cur = db_readonly.rawQuery(
                        "SELECT price_list.*, tax_ws.percentage AS ws_tax_percentage, tax_rt.percentage AS rt_tax_percentage " +
                                " FROM price_list " +
                                " LEFT JOIN tax tax_ws ON price_list.ws_tax_id = tax_ws.tax_id " +
                                " LEFT JOIN tax tax_rt ON price_list.rt_tax_id = tax_rt.tax_id " +
                                " WHERE product_id = " + product_id +
                                " AND (client_id = 0 OR client_id = " + (ids.length > 0 ? ids[0] : 0)
                                + ") AND (delivery_place_id = 0 OR delivery_place_id = " + (ids.length > 1 ? ids[1] : 0) + ")"
                                + " AND (from_date = 0 OR from_date <= " + System.currentTimeMillis() + ")"
                                + " AND (to_date = 0 OR to_date >= " + System.currentTimeMillis() + ")"
                                + ((optimus.getOrder() != null && optimus.getOrder().WarehouseID > 0) ?
                                " AND (price_list.warehouse_id = 0 OR price_list.warehouse_id IS NULL OR price_list.warehouse_id = " + optimus.getOrder().WarehouseID + ")"
                                : "")
                                + " ORDER BY client_id DESC, delivery_place_id DESC, from_date DESC, warehouse_id DESC"
                        , null);

                // The first block fills every field from the first row while WS_Base is still 0,
                // and again from later rows while the stored ws_base stays 0. The next three
                // blocks overwrite prices and dates for each row that has a from_date, a client or
                // a delivery place, so the last such row in sort order sets the price. Example: a
                // client row at 90 followed by a general row with a from_date at 95 ends at 95,
                // with ClientID still taken from the client row.
                while (cur.moveToNext()) {
                    if (product.PriceList.WS_Base == 0) {
                        product.PriceList.Price_RT = cur.getDouble(cur.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS = cur.getDouble(cur.getColumnIndex("price_ws"));
                        // The _BASE fields copy the gross prices here; after the discount switch
                        // they stay gross and are the denominator for the discount percentage.
                        product.PriceList.Price_RT_BASE = cur.getDouble(cur.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS_BASE = cur.getDouble(cur.getColumnIndex("price_ws"));
                        product.PriceList.PriceDate = cur.getLong(cur.getColumnIndex("price_date"));
                        product.PriceList.RT_Base = cur.getDouble(cur.getColumnIndex("rt_base"));
                        product.PriceList.RT_TaxID = cur.getInt(cur.getColumnIndex("rt_tax_id"));
                        product.PriceList.RT_TaxValue = cur.getDouble(cur.getColumnIndex("rt_tax_value"));
                        product.PriceList.WS_Base = cur.getDouble(cur.getColumnIndex("ws_base"));
                        product.PriceList.WS_TaxID = cur.getInt(cur.getColumnIndex("ws_tax_id"));
                        product.PriceList.WS_TaxValue = cur.getDouble(cur.getColumnIndex("ws_tax_value"));
                        product.PriceList.DiscountPerecentage = cur.getDouble(cur.getColumnIndex("discount_percentage"));
                        product.PriceList.WarehouseID = cur.getInt(cur.getColumnIndex("warehouse_id"));

                        product.PriceList.WS_TaxPercentage = cur.getDouble(cur.getColumnIndex("ws_tax_percentage"));
                        product.PriceList.RT_TaxPercentage = cur.getDouble(cur.getColumnIndex("rt_tax_percentage"));
                    }

                    if (cur.getLong(cur.getColumnIndex("from_date")) > 0) {
                        product.PriceList.Price_RT = cur.getDouble(cur.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS = cur.getDouble(cur.getColumnIndex("price_ws"));
                        product.PriceList.Price_RT_BASE = cur.getDouble(cur.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS_BASE = cur.getDouble(cur.getColumnIndex("price_ws"));
                        product.PriceList.FromDate = cur.getLong(cur.getColumnIndex("from_date"));
                        product.PriceList.EndDate = cur.getLong(cur.getColumnIndex("to_date"));
                    }

                    if (cur.getLong(cur.getColumnIndex("client_id")) > 0) {
                        product.PriceList.ClientID = cur.getLong(cur.getColumnIndex("client_id"));
                        product.PriceList.Price_RT = cur.getDouble(cur.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS = cur.getDouble(cur.getColumnIndex("price_ws"));
                        product.PriceList.Price_RT_BASE = cur.getDouble(cur.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS_BASE = cur.getDouble(cur.getColumnIndex("price_ws"));
                        product.PriceList.FromDate = cur.getLong(cur.getColumnIndex("from_date"));
                        product.PriceList.EndDate = cur.getLong(cur.getColumnIndex("to_date"));
                    }

                    if (cur.getLong(cur.getColumnIndex("delivery_place_id")) > 0) {
                        product.PriceList.ClientID = cur.getLong(cur.getColumnIndex("client_id"));
                        product.PriceList.Price_RT = cur.getDouble(cur.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS = cur.getDouble(cur.getColumnIndex("price_ws"));
                        product.PriceList.Price_RT_BASE = cur.getDouble(cur.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS_BASE = cur.getDouble(cur.getColumnIndex("price_ws"));
                        product.PriceList.FromDate = cur.getLong(cur.getColumnIndex("from_date"));
                        product.PriceList.EndDate = cur.getLong(cur.getColumnIndex("to_date"));
                    }
                }

                cur.close();

                // Finds one discount group for client ids[0] that covers this product directly, or
                // through product_id 0 rows covers one of its categories or brands. A missing
                // client id becomes -1 so that no client row matches. Rows for delivery place
                // ids[1] sort before place-0 rows, so a place-specific group wins. An empty
                // category or brand list produces IN (), which SQLite accepts and which matches
                // nothing.
                cur = db_readonly.rawQuery(
                        "SELECT discount_group.*, discount_group_product.percentage AS product_percentage" +
                                " FROM discount_group " +
                                " INNER JOIN discount_group_client ON " +
                                " discount_group.discount_group_id = discount_group_client.discount_group_id " +
                                " INNER JOIN discount_group_product ON " +
                                " discount_group.discount_group_id = discount_group_product.discount_group_id " +
                                " WHERE (discount_group_product.product_id = " + product_id +
                                " OR (discount_group_product.product_id = 0 AND discount_group_product.product_group_id IN (" + TextUtils.join(",", product.product_category) + ")) " +
                                " OR (discount_group_product.product_id = 0 AND discount_group_product.product_brand_id IN (" + TextUtils.join(",", product.product_brand) + ")))" +
                                " AND discount_group_client.client_id = " + (ids.length > 0 ? ids[0] : -1)
                                + " AND (discount_group_client.delivery_place_id = 0 OR discount_group_client.delivery_place_id = " + (ids.length > 1 ? ids[1] : -1)
                                + ") " +
                                " ORDER BY discount_group_client.delivery_place_id DESC " +
                                " LIMIT 1", null);

                if (cur.moveToFirst()) {
                    product.PriceList.DiscountGroupName = cur.getString(cur.getColumnIndex("name"));
                    product.PriceList.DiscountGroupPercentage = cur.getDouble(cur.getColumnIndex("product_percentage"));
                    product.PriceList.DiscountGroupDeliveryDelay = cur.getInt(cur.getColumnIndex("payment_delay"));
                    product.PriceList.DiscountGroupPaymentDelay = cur.getInt(cur.getColumnIndex("delivery_delay"));
                }

                cur.close();

                // Uses the same client, place, product, category and brand matching as the
                // discount group, limited to actions whose start and end dates cover now, with 0
                // meaning open on that side.
                cur = db_readonly.rawQuery(
                        "SELECT discount_group_action.*, discount_group_action_product.percentage AS product_percentage" +
                                " FROM discount_group_action " +
                                " INNER JOIN discount_group_action_client ON " +
                                " discount_group_action.discount_group_action_id = discount_group_action_client.discount_group_action_id " +
                                " INNER JOIN discount_group_action_product ON " +
                                " discount_group_action.discount_group_action_id = discount_group_action_product.discount_group_action_id " +
                                " WHERE (discount_group_action_product.product_id = " + product_id +
                                " OR (discount_group_action_product.product_id = 0 AND discount_group_action_product.product_group_id IN (" + TextUtils.join(",", product.product_category) + ")) " +
                                " OR (discount_group_action_product.product_id = 0 AND discount_group_action_product.product_brand_id IN (" + TextUtils.join(",", product.product_brand) + ")))" +
                                " AND discount_group_action_client.client_id = " + (ids.length > 0 ? ids[0] : -1)
                                + " AND (discount_group_action_client.delivery_place_id = 0 OR discount_group_action_client.delivery_place_id = " + (ids.length > 1 ? ids[1] : -1) +
                                ") AND (discount_group_action.start_date = 0 OR discount_group_action.start_date <= " + System.currentTimeMillis() + ")" +
                                " AND (discount_group_action.end_date = 0 OR discount_group_action.end_date >= " + System.currentTimeMillis() + ")" +
                                " ORDER BY discount_group_action_client.delivery_place_id DESC " +
                                " LIMIT 1"
                        , null);

                if (cur.moveToFirst()) {
                    product.PriceList.DiscountGroupActionName = cur.getString(cur.getColumnIndex("name"));
                    product.PriceList.DiscountGroupActionPercentage = cur.getDouble(cur.getColumnIndex("product_percentage"));
                    product.PriceList.DiscountGroupActionStartDate = cur.getLong(cur.getColumnIndex("start_date"));
                    product.PriceList.DiscountGroupActionEndDate = cur.getLong(cur.getColumnIndex("end_date"));
                    product.PriceList.DiscountGroupActionDeliveryDelay = cur.getInt(cur.getColumnIndex("payment_delay"));
                    product.PriceList.DiscountGroupActionPaymentDelay = cur.getInt(cur.getColumnIndex("delivery_delay"));
                }

                cur.close();

                // Holds up to five percentages for this product and client. The switch adds them
                // into one figure, so 5, 3 and three zeros give 8%. A missing client id becomes -1
                // and leaves all five at 0.
                cur = db_readonly.rawQuery(
                        "SELECT * FROM discount_client_product " +
                                " WHERE discount_client_product.product_id = " + product_id +
                                " AND discount_client_product.client_id = " + (ids.length > 0 ? ids[0] : -1)
                                + " LIMIT 1"
                        , null);

                if (cur.moveToFirst()) {
                    product.PriceList.ClientDiscount1 = cur.getDouble(cur.getColumnIndex("discount_1"));
                    product.PriceList.ClientDiscount2 = cur.getDouble(cur.getColumnIndex("discount_2"));
                    product.PriceList.ClientDiscount3 = cur.getDouble(cur.getColumnIndex("discount_3"));
                    product.PriceList.ClientDiscount4 = cur.getDouble(cur.getColumnIndex("discount_4"));
                    product.PriceList.ClientDiscount5 = cur.getDouble(cur.getColumnIndex("discount_5"));
                }

                cur.close();

                // Loads every rule for this product or for all products (product_id 0), for this
                // client or for all clients (0), valid now. The sort puts higher priority first,
                // then lower quantity_from, then higher payment method ids with 0 last. That order
                // decides which rule the loops below see first, which matters for calculation
                // modes that stop at the first match.
                cur = db_readonly.rawQuery(
                        "SELECT * FROM discount " +
                                " WHERE account_id = " + optimus.getUser_2().account_id
                                + " AND (product_id = " + product_id + " OR product_id = 0) "
                                + " AND (client_id = 0 OR client_id = " + (ids.length > 0 ? ids[0] : 0) + ")"
                                + " AND (from_date = 0 OR from_date <= " + System.currentTimeMillis() + ")"
                                + " AND (to_date = 0 OR to_date >= " + System.currentTimeMillis() + ")"
                                + " ORDER BY priority DESC, quantity_from ASC, payment_method_id DESC"
                        , null);

                while (cur.moveToNext()) {
                    Discount discount = new Discount();

                    discount.client_id = cur.getLong(cur.getColumnIndex("client_id"));
                    cur.getLong(cur.getColumnIndex("user_id"));
                    discount.from_date = cur.getLong(cur.getColumnIndex("from_date"));
                    discount.to_date = cur.getLong(cur.getColumnIndex("to_date"));
                    discount.quantity_from = cur.getDouble(cur.getColumnIndex("quantity_from"));
                    discount.quantity_to = cur.getDouble(cur.getColumnIndex("quantity_to"));
                    cur.getDouble(cur.getColumnIndex("potential_from"));
                    cur.getDouble(cur.getColumnIndex("potential_to"));
                    discount.discount_from = cur.getDouble(cur.getColumnIndex("discount_from"));
                    cur.getDouble(cur.getColumnIndex("discount_to"));
                    discount.payment_delay_from = cur.getInt(cur.getColumnIndex("payment_delay_from"));
                    discount.payment_delay_to = cur.getInt(cur.getColumnIndex("payment_delay_to"));
                    discount.delivery_delay_from = cur.getInt(cur.getColumnIndex("delivery_delay_from"));
                    discount.delivery_delay_to = cur.getInt(cur.getColumnIndex("delivery_delay_to"));
                    discount.payment_method_id = cur.getInt(cur.getColumnIndex("payment_method_id"));
                    discount.order_type_id = cur.getInt(cur.getColumnIndex("order_type_id"));
                    discount.calculation_mode = cur.getInt(cur.getColumnIndex("calculation_mode"));
                    cur.getInt(cur.getColumnIndex("priority"));

                    discount.product_category_id = cur.getInt(cur.getColumnIndex("product_category_id"));
                    discount.product_brand_id = cur.getInt(cur.getColumnIndex("product_brand_id"));
                    cur.getString(cur.getColumnIndex("branches"));
                    cur.getInt(cur.getColumnIndex("source"));

                    try {
                        // Unparsable rule data leaves discount.data unset, and the rule is still
                        // added.
                        String data = cur.getString(cur.getColumnIndex("data"));
                        discount.data = optimus.mapperTemp.readTree(data);
                    }
                    catch (Exception ex) {

                    }

                    product.discount.add(discount);
                }

                cur.close();

                // Discount amounts (not percentages) taken off the wholesale and retail price
                Double DiscountPercentage_WS_Temp = 0.0;
                Double DiscountPercentage_RT_Temp = 0.0;

                // DISCOUNT_TYPE chooses how the gathered percentages combine into one wholesale
                // amount and one retail amount. The sources are the group, the five client
                // discounts, the group action, the price-list percentage, the order client's own
                // percentage and, for some types, the rules. Every branch works from Price_WS and
                // Price_RT as read from the price list, and the amounts are subtracted only after
                // the switch.
                switch (optimus.getUser_2().DISCOUNT_TYPE) {
                    // every discount is calculated on the full price and summed up
                    case 1: {
                        // With Price_WS 100, group 10%, client discounts 5% in total, no action
                        // and a price-list 2%, the amount is 10 + 5 + 0 + 2 = 17. The order
                        // client's percentage is added only when all of these together gave 0.
                        DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (product.PriceList.DiscountGroupPercentage / 100);
                        DiscountPercentage_WS_Temp += product.PriceList.Price_WS * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                        DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (product.PriceList.DiscountGroupActionPercentage / 100);
                        DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (product.PriceList.DiscountPerecentage / 100);

                        if (DiscountPercentage_WS_Temp == 0 && ((optimus.getOrder() != null) && (optimus.getOrder().client != null) && (optimus.getOrder().client.DiscountPercentage > 0))) {
                            DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (optimus.getOrder().client.DiscountPercentage / 100);
                        }

                        DiscountPercentage_RT_Temp += product.PriceList.Price_RT * (product.PriceList.DiscountGroupPercentage / 100);
                        DiscountPercentage_RT_Temp += product.PriceList.Price_RT * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                        DiscountPercentage_RT_Temp += product.PriceList.Price_RT * (product.PriceList.DiscountGroupActionPercentage / 100);
                        DiscountPercentage_RT_Temp += product.PriceList.Price_RT * (product.PriceList.DiscountPerecentage / 100);

                        if (DiscountPercentage_RT_Temp == 0 && ((optimus.getOrder() != null) && (optimus.getOrder().client != null) && (optimus.getOrder().client.DiscountPercentage > 0))) {
                            DiscountPercentage_RT_Temp += product.PriceList.Price_RT * (optimus.getOrder().client.DiscountPercentage / 100);
                        }

                        break;
                    }
                    // every discount is calculated on the price left after the previous ones
                    case 2: {
                        // Each step takes its percentage of what is left. 100 with 10% leaves 90,
                        // client 5% takes 4.5, and price-list 2% takes 1.71 of the remaining 85.5,
                        // for an amount of 16.21. Unlike type 1, the order client's percentage is
                        // applied last whenever it is positive.
                        DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * (product.PriceList.DiscountGroupPercentage / 100);
                        DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                        DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * (product.PriceList.DiscountGroupActionPercentage / 100);
                        DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * (product.PriceList.DiscountPerecentage / 100);

                        if ((optimus.getOrder() != null) && (optimus.getOrder().client != null) && (optimus.getOrder().client.DiscountPercentage > 0)) {
                            DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * (optimus.getOrder().client.DiscountPercentage / 100);
                        }

                        DiscountPercentage_RT_Temp += (product.PriceList.Price_RT - DiscountPercentage_RT_Temp) * (product.PriceList.DiscountGroupPercentage / 100);
                        DiscountPercentage_RT_Temp += (product.PriceList.Price_RT - DiscountPercentage_RT_Temp) * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                        DiscountPercentage_RT_Temp += (product.PriceList.Price_RT - DiscountPercentage_RT_Temp) * (product.PriceList.DiscountGroupActionPercentage / 100);
                        DiscountPercentage_RT_Temp += (product.PriceList.Price_RT - DiscountPercentage_RT_Temp) * (product.PriceList.DiscountPerecentage / 100);

                        if ((optimus.getOrder() != null) && (optimus.getOrder().client != null) && (optimus.getOrder().client.DiscountPercentage > 0)) {
                            DiscountPercentage_RT_Temp += (product.PriceList.Price_RT - DiscountPercentage_RT_Temp) * (optimus.getOrder().client.DiscountPercentage / 100);
                        }

                        break;
                    }
                    // no discount
                    case 4:
                        break;
                    // only the highest discount applies
                    case 8: {
                        // DiscountPercentage_WS_Temp_2 tracks the highest percentage so far, and
                        // each later source replaces both amounts only when it beats that value.
                        // The client discounts compete with ClientDiscount1 alone but apply their
                        // total. For example, group 10% and client discounts 12% and 3% give 15%
                        // off with 12 as the mark, and an action of 14% then replaces it with 14%.
                        DiscountPercentage_WS_Temp = 0.0;
                        DiscountPercentage_RT_Temp = 0.0;

                        double DiscountPercentage_WS_Temp_2 = 0.0;

                        if ((product.PriceList.DiscountGroupPercentage > 0) && (DiscountPercentage_WS_Temp_2 < product.PriceList.DiscountGroupPercentage)) {
                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * (product.PriceList.DiscountGroupPercentage / 100);
                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * (product.PriceList.DiscountGroupPercentage / 100);
                            DiscountPercentage_WS_Temp_2 = product.PriceList.DiscountGroupPercentage;
                        }

                        if ((product.PriceList.ClientDiscount1 > 0) && (DiscountPercentage_WS_Temp_2 < product.PriceList.ClientDiscount1)) {
                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                            DiscountPercentage_WS_Temp_2 = product.PriceList.ClientDiscount1;
                        }

                        if ((product.PriceList.DiscountGroupActionPercentage > 0) && (DiscountPercentage_WS_Temp_2 < product.PriceList.DiscountGroupActionPercentage)) {
                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * (product.PriceList.DiscountGroupActionPercentage / 100);
                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * (product.PriceList.DiscountGroupActionPercentage / 100);
                            DiscountPercentage_WS_Temp_2 = product.PriceList.DiscountGroupActionPercentage;
                        }

                        if ((optimus.getOrder() != null) && (optimus.getOrder().client != null) && (optimus.getOrder().client.DiscountPercentage > 0) && (DiscountPercentage_WS_Temp_2 < optimus.getOrder().client.DiscountPercentage)) {
                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * (optimus.getOrder().client.DiscountPercentage / 100);
                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * (optimus.getOrder().client.DiscountPercentage / 100);
                            DiscountPercentage_WS_Temp_2 = optimus.getOrder().client.DiscountPercentage;
                        }

                        // A rule counts only when it names this exact client, names a category
                        // linked to the product and has a discount_from above the current highest
                        // percentage. The last rule to beat the mark sets both amounts.
                        if (product.discount.size() > 0) {
                            for (Discount item1 : product.discount) {
                                if ((item1.client_id > 0) && item1.client_id == (ids.length > 0 ? ids[0] : -1)) {
                                    if ((item1.product_category_id > 0) && (product.product_category.contains((long)item1.product_category_id))) {
                                        if (item1.discount_from > DiscountPercentage_WS_Temp_2) {
                                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * item1.discount_from / 100;
                                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * item1.discount_from / 100;
                                            DiscountPercentage_WS_Temp_2 = item1.discount_from;
                                        }
                                    }
                                }
                            }
                        }

                        break;
                    }
                    case 9: {
                        // Type 9 first sums every source on the full price as type 1 does, and
                        // adds the order client's percentage whenever an order with a client is
                        // open, even when it is 0. The sum is then turned into a percentage so
                        // that the rules can be compared against it.
                        DiscountPercentage_WS_Temp = 0.0;
                        DiscountPercentage_RT_Temp = 0.0;

                        DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (product.PriceList.DiscountGroupPercentage / 100);
                        DiscountPercentage_WS_Temp += product.PriceList.Price_WS * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                        DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (product.PriceList.DiscountGroupActionPercentage / 100);
                        DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (product.PriceList.DiscountPerecentage / 100);

                        DiscountPercentage_RT_Temp += product.PriceList.Price_RT * (product.PriceList.DiscountGroupPercentage / 100);
                        DiscountPercentage_RT_Temp += product.PriceList.Price_RT * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                        DiscountPercentage_RT_Temp += product.PriceList.Price_RT * (product.PriceList.DiscountGroupActionPercentage / 100);
                        DiscountPercentage_RT_Temp += product.PriceList.Price_RT * (product.PriceList.DiscountPerecentage / 100);

                        if ((optimus.getOrder() != null) && (optimus.getOrder().client != null)) {
                            DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (optimus.getOrder().client.DiscountPercentage / 100);
                            DiscountPercentage_RT_Temp += product.PriceList.Price_RT * (optimus.getOrder().client.DiscountPercentage / 100);
                        }

                        // The amount becomes a percentage of Price_WS_BASE rounded to 6 decimals,
                        // so 17 off a base of 100 gives 17.0. When amount and base are both 0 the
                        // quotient is NaN, and Math.round returns 0.
                        Double DiscountPercentage_WS_Temp_3 = (Math.round(((DiscountPercentage_WS_Temp / product.PriceList.Price_WS_BASE) * 100) * 1000000) / 1000000.0);
                        Double DiscountPercentage_RT_Temp_2 = 0.0;

                        if (product.discount.size() > 0) {
                            // This counts whole days between order date and payment date,
                            // truncated, so 47 hours count as 1. It needs an open order; without
                            // one the dereference throws, and the outer catch returns the product
                            // with undiscounted prices and none of the later data.
                            int diff_payment_delay = (int)((optimus.getOrder().PaymentDate - optimus.getOrder().OrderDate) / (1000 * 60 * 60 * 24));
                            int diff_delivery_delay = (int)((optimus.getOrder().DeliveryDate - optimus.getOrder().OrderDate) / (1000 * 60 * 60 * 24));

                            // A rule applies only when all of these hold. Its payment method is 0
                            // or the order's. The payment days lie within payment_delay_from and
                            // payment_delay_to, with 0 as an open upper end. Now lies in its date
                            // window. The delivery days lie within their range the same way. Its
                            // client is 0 or ids[0], and its category is 0 or linked to the
                            // product.
                            for (Discount item1 : product.discount) {
                                if (item1.payment_method_id != 0 && item1.payment_method_id != optimus.getOrder().PaymentMethodID) {
                                    continue;
                                }

                                if (diff_payment_delay < item1.payment_delay_from) {
                                    continue;
                                }

                                if (diff_payment_delay > item1.payment_delay_to && item1.payment_delay_to != 0) {
                                    continue;
                                }

                                if (item1.from_date > System.currentTimeMillis()) {
                                    continue;
                                }

                                if (item1.to_date < System.currentTimeMillis() && item1.to_date != 0) {
                                    continue;
                                }

                                if (diff_delivery_delay < item1.delivery_delay_from) {
                                    continue;
                                }

                                if (diff_delivery_delay > item1.delivery_delay_to && item1.delivery_delay_to != 0) {
                                    continue;
                                }

                                if (item1.client_id != 0 && item1.client_id != (ids.length > 0 ? ids[0] : -1)) {
                                    continue;
                                }

                                if (item1.product_category_id != 0 && !(product.product_category.contains((long)item1.product_category_id))) {
                                    continue;
                                }

                                // Mode 0 keeps scanning and takes the largest discount_from above
                                // the current percentage, so a combined 10% with rules of 8 and 12
                                // ends at 12%. The retail percentage is tracked separately in
                                // DiscountPercentage_RT_Temp_2, which starts at 0.
                                if (item1.calculation_mode == 0) {
                                    if (item1.discount_from > DiscountPercentage_WS_Temp_3) {
                                        DiscountPercentage_WS_Temp_3 = item1.discount_from;
                                        DiscountPercentage_WS_Temp = product.PriceList.Price_WS * DiscountPercentage_WS_Temp_3 / 100;
                                        DiscountPercentage_RT_Temp_2 = item1.discount_from;
                                        DiscountPercentage_RT_Temp = product.PriceList.Price_RT * DiscountPercentage_RT_Temp_2 / 100;
                                    }
                                }
                                // modes 1 to 3 apply only the first matching discount
                                else if (item1.calculation_mode == 1) {
                                    // Mode 1 adds the rule to the percentage reached so far, so
                                    // 12% plus a rule of 3 gives 15% of Price_WS. The retail side
                                    // adds to DiscountPercentage_RT_Temp_2, which is 0 unless a
                                    // mode 0 rule set it earlier.
                                    DiscountPercentage_WS_Temp = product.PriceList.Price_WS * (DiscountPercentage_WS_Temp_3 + item1.discount_from) / 100;
                                    DiscountPercentage_RT_Temp = product.PriceList.Price_RT * (DiscountPercentage_RT_Temp_2 + item1.discount_from) / 100;
                                    break;
                                }
                                else if (item1.calculation_mode == 2) {
                                    // Mode 2 takes the rule's percentage of the price left after
                                    // the current amount, so an amount of 10 on 100 with a rule of
                                    // 5 adds 4.5, for 14.5.
                                    DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * (item1.discount_from / 100);
                                    DiscountPercentage_RT_Temp += (product.PriceList.Price_RT - DiscountPercentage_RT_Temp) * item1.discount_from / 100;
                                    break;
                                }
                                else if (item1.calculation_mode == 3) {
                                    // Mode 3 replaces everything gathered before with the rule's
                                    // own percentage, so a rule of 7 on 100 gives exactly 7 off,
                                    // whatever the sources had summed to.
                                    DiscountPercentage_WS_Temp = product.PriceList.Price_WS * item1.discount_from / 100;
                                    DiscountPercentage_RT_Temp = product.PriceList.Price_RT * item1.discount_from / 100;
                                    break;
                                }
                            }
                        }

                        break;
                    }
                    case 10:
                    case 11: {
                        // Types 10 and 11 start from the order client's percentage. The running
                        // total of all matching rules then replaces it, the client product
                        // discounts replace that when ClientDiscount1 or ClientDiscount2 is
                        // positive, and the group action is added on top last. The discount group
                        // and the price-list percentage play no part in these two types.
                        DiscountPercentage_WS_Temp = 0.0;
                        DiscountPercentage_RT_Temp = 0.0;

                        double discount_percentage = 0;

                        if (DiscountPercentage_WS_Temp == 0 && ((optimus.getOrder() != null) && (optimus.getOrder().client != null) && (optimus.getOrder().client.DiscountPercentage > 0))) {
                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * (optimus.getOrder().client.DiscountPercentage / 100);
                        }
                        if (DiscountPercentage_RT_Temp == 0 && ((optimus.getOrder() != null) && (optimus.getOrder().client != null) && (optimus.getOrder().client.DiscountPercentage > 0))) {
                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * (optimus.getOrder().client.DiscountPercentage / 100);
                        }

                        if (product.discount.size() > 0) {
                            // These day counts are truncated exactly as in type 9, and they also
                            // need an open order whenever the product has rules.
                            int diff_payment_delay = (int)((optimus.getOrder().PaymentDate - optimus.getOrder().OrderDate) / (1000 * 60 * 60 * 24));
                            int diff_delivery_delay = (int)((optimus.getOrder().DeliveryDate - optimus.getOrder().OrderDate) / (1000 * 60 * 60 * 24));

                            // The rules are filtered with the same payment method, payment days,
                            // date, delivery days, client and category tests as type 9. Here no
                            // rule stops the loop, so every match adds up.
                            for (Discount item1 : product.discount) {
                                if (item1.payment_method_id != 0 && item1.payment_method_id != optimus.getOrder().PaymentMethodID) {
                                    continue;
                                }

                                if (diff_payment_delay < item1.payment_delay_from) {
                                    continue;
                                }

                                if (diff_payment_delay > item1.payment_delay_to && item1.payment_delay_to != 0) {
                                    continue;
                                }

                                if (item1.from_date > System.currentTimeMillis()) {
                                    continue;
                                }

                                if (item1.to_date < System.currentTimeMillis() && item1.to_date != 0) {
                                    continue;
                                }

                                if (diff_delivery_delay < item1.delivery_delay_from) {
                                    continue;
                                }

                                if (diff_delivery_delay > item1.delivery_delay_to && item1.delivery_delay_to != 0) {
                                    continue;
                                }

                                if (item1.client_id != 0 && item1.client_id != (ids.length > 0 ? ids[0] : -1)) {
                                    continue;
                                }

                                if (item1.product_category_id != 0 && !(product.product_category.contains((long)item1.product_category_id))) {
                                    continue;
                                }

                                // Matching rules stack, so rules of 3 and 2 bring the percentage
                                // to 5. Both amounts become 5% of their price, replacing the order
                                // client's percentage set above.
                                discount_percentage += item1.discount_from;

                                DiscountPercentage_WS_Temp = product.PriceList.Price_WS * discount_percentage / 100;
                                DiscountPercentage_RT_Temp = product.PriceList.Price_RT * discount_percentage / 100;
                            }
                        }

                        // When ClientDiscount1 or ClientDiscount2 is positive, the five client
                        // discounts override everything found so far. ClientDiscount3 to 5 alone
                        // do not trigger this.
                        if (product.PriceList.ClientDiscount1 > 0 || product.PriceList.ClientDiscount2 > 0) {
                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                        }

                        // Type 10 takes the action percentage of the price left. With 5 off 100
                        // and a 10% action it adds 9.5, for 14.5.
                        if (product.PriceList.DiscountGroupActionPercentage > 0 && optimus.getUser_2().DISCOUNT_TYPE == 10) {
                            DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * (product.PriceList.DiscountGroupActionPercentage / 100);
                            DiscountPercentage_RT_Temp += (product.PriceList.Price_RT - DiscountPercentage_RT_Temp) * (product.PriceList.DiscountGroupActionPercentage / 100);
                        }
                        // Type 11 takes the action percentage of the full price, so the same 5 off
                        // 100 with a 10% action adds 10, for 15.
                        if (product.PriceList.DiscountGroupActionPercentage > 0 && optimus.getUser_2().DISCOUNT_TYPE == 11) {
                            DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (product.PriceList.DiscountGroupActionPercentage / 100);
                            DiscountPercentage_RT_Temp += product.PriceList.Price_RT * (product.PriceList.DiscountGroupActionPercentage / 100);
                        }
                        break;
                    }
                    // later discounts replace earlier ones; price list and client discounts only as fallback
                    default: {
                        // Example: group 10% followed by action 15% ends at 15 off a price of 100.
                        // With group, client and action all at 0, a price-list percentage of 4
                        // gives 4, and the order client's percentage is used only if that is still
                        // 0.
                        if (product.PriceList.DiscountGroupPercentage > 0) {
                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * (product.PriceList.DiscountGroupPercentage / 100);
                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * (product.PriceList.DiscountGroupPercentage / 100);
                        }

                        if (product.PriceList.ClientDiscount1 > 0) {
                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                        }

                        if (product.PriceList.DiscountGroupActionPercentage > 0) {
                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * (product.PriceList.DiscountGroupActionPercentage / 100);
                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * (product.PriceList.DiscountGroupActionPercentage / 100);
                        }

                        if (DiscountPercentage_WS_Temp == 0) {
                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * (product.PriceList.DiscountPerecentage / 100);
                        }

                        if (DiscountPercentage_RT_Temp == 0) {
                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * (product.PriceList.DiscountPerecentage / 100);
                        }

                        if (DiscountPercentage_WS_Temp == 0 && ((optimus.getOrder() != null) && (optimus.getOrder().client != null) && (optimus.getOrder().client.DiscountPercentage > 0))) {
                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * (optimus.getOrder().client.DiscountPercentage / 100);
                        }

                        if (DiscountPercentage_RT_Temp == 0 && ((optimus.getOrder() != null) && (optimus.getOrder().client != null) && (optimus.getOrder().client.DiscountPercentage > 0))) {
                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * (optimus.getOrder().client.DiscountPercentage / 100);
                        }
                        break;
                    }
                }

                // The amounts become percentages of the gross base prices, rounded to 6 decimals,
                // so 16.21 off a base of 100 gives 16.21. When no price row was found, amount and
                // base are both 0, the quotient is NaN and Math.round yields 0.
                Double DiscountPercentage_WS_Temp_4 = Math.round(((DiscountPercentage_WS_Temp / product.PriceList.Price_WS_BASE) * 100) * 1000000) / 1000000.0;
                Double DiscountPercentage_RT_Temp_3 = Math.round(((DiscountPercentage_RT_Temp / product.PriceList.Price_RT_BASE) * 100) * 1000000) / 1000000.0;

                // The prices are reduced in place, so from here on PriceList holds net prices and
                // the _BASE fields keep the gross ones. DiscountPerecentage, which held the
                // price-list percentage, now holds the combined wholesale percentage.
                product.PriceList.Price_WS -= DiscountPercentage_WS_Temp;
                product.PriceList.DiscountPerecentage = DiscountPercentage_WS_Temp_4;

                product.PriceList.Price_RT -= DiscountPercentage_RT_Temp;
                product.PriceList.DiscountPerecentage_RT = DiscountPercentage_RT_Temp_3;

                // At most one document is attached: the newest active document with option_id 4
                // for this product, loaded through DL_Documents.GET. A null result adds nothing.
                cur = db_readonly.rawQuery(
                        "SELECT _id FROM document " +
                                " WHERE item_id = " + product.ProductID +
                                " AND option_id = 4 AND active = 1 ORDER by dt DESC LIMIT 1"
                        , null);

                if (cur.moveToFirst()) {
                    Document d = DL_Documents.GET(cur.getLong(0));
                    if (d != null) {
                        product.documents.add(d);
                    }
                }

                cur.close();

                // Aggregates this product's order items within the account. When ids[0] is
                // non-zero, only orders for that client count, whether placed for it directly or
                // for one of its delivery places through c2. When ids[1] is non-zero, only that
                // delivery place counts. SQLite fills the bare columns price_ws,
                // user_discount_percentage and quantity from the row that holds MAX(doe), so they
                // carry the last order's values. The inner ORDER BY does not change the sums.
                cur = db_readonly.rawQuery(
                        "SELECT SUM(total) AS Total, SUM(grand_total) AS GrandTotal, SUM(quantity) AS Quantity, " +
                                "MAX(doe) AS OrderLastDate, price_ws AS LastPrice, user_discount_percentage AS LastDiscount, quantity AS LastQuantity FROM (" +
                                "SELECT order_item.product_id, order_item.total, order_item.grand_total, order_item.quantity, orders.doe, order_item.price_ws, order_item.user_discount_percentage " +
                                "    FROM order_item  " +

                                " INNER JOIN orders ON  order_item._order_id = orders._id   LEFT JOIN " +

                                " client ON orders.item_id = client.client_id AND orders.option_id = 38 " +
                                " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 " +
                                " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id   LEFT JOIN location ON orders.item_id = location.parent_id AND orders.option_id = 31 " +

                                "    WHERE order_item.product_id = ? " +
                                "    AND orders.account_id = ? " +
                                ((ids.length > 0 && ids[0] != 0) ? " AND (client.client_id = " + (ids[0]) + " OR c2.client_id = " + (ids[0]) + ")" : "") +
                                ((ids.length > 1 && ids[1] != 0) ? " AND delivery_place.delivery_place_id = " + (ids[1]) : "") +
                                "    ORDER BY orders.doe DESC" +
                                ")", new String[]{
                                Long.toString(product_id),
                                Long.toString(optimus.getUser_2().account_id)
                        });

                // Columns are read by position: 0 is Total, 2 is Quantity, 3 is OrderLastDate, 4
                // is LastPrice, 5 is LastDiscount and 6 is LastQuantity. OrderCount therefore
                // receives the summed quantity.
                if (cur.moveToFirst()) {
                    product.OrderTotal = cur.getDouble(0);
                    product.OrderCount = cur.getInt(2);
                    product.OrderLastDate = cur.getLong(3);
                    product.LastPrice = cur.getDouble(4);
                    product.LastDiscount = cur.getDouble(5);
                    product.LastQuantity = cur.getDouble(6);
                }

                cur.close();

                // The assignment inside the condition stores the store-check result on the
                // product, and a true result colours it with status_red. It runs only with
                // STORE_CHECK on and an order that has a delivery place. The first selected
                // category, or 0 for all, narrows the check, and 18 is passed as the option id.
                if (optimus.getUser_2().STORE_CHECK && (optimus.getOrder() != null && optimus.getOrder().delivery_place != null && (product.unlisted_by_store_check = GET_StoreCheck_By_Product(product_id, optimus.getOrder().delivery_place.DeliveryPlaceID, optimus.getOrder().selected_category_list.size() > 0 ? optimus.getOrder().selected_category_list.get(0).longValue() : 0L, 18)))) {
                    product.store_check_color = optimus.getInstance().getResources().getString(R.color.status_red);
                }

                // With an order client, a package with id 0, an empty code and quantity 1 always
                // comes first. Real packages from GET_Packages are appended only when the payment
                // method's data holds distinct_quantity set to false; when that key is missing or
                // true, the list keeps the single entry.
                if (optimus.getOrder() != null && optimus.getOrder().client != null) {
                    ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                    objectNode.put("package_id", 0L);
                    objectNode.put("package_code", "");
                    objectNode.put("package_quantity", 1L);
                    objectNode.put("selected", false);
                    product.packages.add(objectNode);

                    ObjectNode paymentMethodNode = DL_Additional.GET_PaymentMethod(optimus.getOrder().PaymentMethodID);
                    if (paymentMethodNode != null && paymentMethodNode.get("data") != null && !TextUtils.isEmpty(paymentMethodNode.get("data").asText())) {
                        try {
                            // A payment method whose data is not a JSON object fails this cast,
                            // and the catch leaves the packages at the single default entry.
                            ObjectNode dataNode = (ObjectNode)optimus.mapperTemp.readTree(paymentMethodNode.get("data").asText());
                            if (dataNode.get("distinct_quantity") != null && !Boolean.valueOf(dataNode.get("distinct_quantity").asBoolean())) {
                                cur = GET_Packages(product_id);
                                while (cur.moveToNext()) {
                                    ObjectNode objectNode1 = JsonNodeFactory.instance.objectNode();
                                    objectNode1.put("package_id", cur.getLong(cur.getColumnIndex("package_id")));
                                    objectNode1.put("package_code", cur.getString(cur.getColumnIndex("code")));
                                    objectNode1.put("package_quantity", cur.getDouble(cur.getColumnIndex("quantity")));
                                    objectNode1.put("selected", false);
                                    product.packages.add(objectNode1);
                                }
                                cur.close();
                            }
                        }
                        catch (Exception ex) {

                        }
                    }
                }

                // Adds one entry per warehouse of the account that holds this product.
                // units_in_stock is read as a long, so any fraction in stock is dropped in this
                // list.
                cur = db_readonly.rawQuery(
                        "SELECT warehouse_product.warehouse_id, warehouse.name as warehouse_name, warehouse_product.units_in_stock " +
                                " FROM warehouse_product " +
                                " INNER JOIN warehouse ON warehouse.warehouse_id = warehouse_product.warehouse_id " +
                                " WHERE warehouse_product.product_id = " + product_id +
                                " AND warehouse.account_id = " + optimus.getUser_2().account_id
                        , null);

                while (cur.moveToNext()) {
                    ObjectNode on = JsonNodeFactory.instance.objectNode();

                    on.put("warehouse_id", cur.getLong(cur.getColumnIndex("warehouse_id")));
                    on.put("warehouse_name", cur.getString(cur.getColumnIndex("warehouse_name")));
                    on.put("units_in_stock", cur.getLong(cur.getColumnIndex("units_in_stock")));

                    product.stocks.add(on);
                }

                cur.close();

                // The product type's data may carry a color, and type_color is "" without one.
                // Unparsable type data throws outside any inner try, and the outer catch then ends
                // loading before retail actions.
                cur = db_readonly.rawQuery(
                        " SELECT * FROM product_type " +
                                " WHERE account_id = " + optimus.getUser_2().account_id + " AND product_type_id = " + product.TypeID + " LIMIT 1 "
                        , null);

                while (cur.moveToNext()) {
                    String data = cur.getString(cur.getColumnIndex("data"));

                    JsonNode node = optimus.mapperTemp.readTree(data);

                    product.type_color = node.has("color") ? node.get("color").asText() : "";
                }

                cur.close();

                // Collects forms with option_id 107, type_id '1' and this product_id whose showing
                // window covers now, with 0 meaning open. Their delivery place and client lists
                // must be empty or contain the order's. Besides a delivery place, this also reads
                // the order's client id. Each row is turned into a JSON node by
                // Common.cur2JsonNode.
                if (optimus.getOrder() != null && optimus.getOrder().delivery_place != null) {
                    cur = db_readonly.rawQuery(
                            "SELECT json_extract(json_extract(form.data,'$.action_type[0]'), '$.name') AS action_type, " +
                                    "json_extract(form.data,'$.start_date') AS start_date, json_extract(form.data,'$.end_date') AS end_date," +
                                    "json_extract(form.data,'$.sales_price') AS sales_price " +
                                    " FROM form " +
                                    " WHERE form.option_id = 107 " +
                                    " AND form.account_id = " + optimus.getUser_2().account_id +
                                    " AND form.active " +
                                    " AND json_extract(form.data, '$.type_id') = '1' " +
                                    " AND json_extract(form.data, '$.product_id') = " + product_id +
                                    " AND (json_extract(form.data, '$.start_showing') = 0 OR json_extract(form.data, '$.start_showing') < " + System.currentTimeMillis() + ")" +
                                    " AND (json_extract(form.data, '$.end_showing') = 0 OR json_extract(form.data, '$.end_showing') > " + System.currentTimeMillis() + ")" +
                                    " AND (json_array_length(json_extract(form.data, '$.delivery_places')) = 0 OR EXISTS (SELECT * FROM json_each(json_extract(form.data, '$.delivery_places')) p WHERE p.value = " + optimus.getOrder().delivery_place.DeliveryPlaceID + ")) " +
                                    " AND (json_array_length(json_extract(form.data, '$.clients')) = 0 OR EXISTS (SELECT * FROM json_each(json_extract(form.data, '$.clients')) p WHERE p.value = " + optimus.getOrder().client.ClientID + ")) "
                            , null);

                    while (cur.moveToNext()) {
                        JsonNode node = Common.cur2JsonNode(cur);

                        product.retail_actions.add(node);
                    }

                    cur.close();
                }
            }
        }
        catch (Exception ex) {
            optimus.AddError("Product GetByProductID", ex.getMessage(), ex);
        }

        return product;
    }

    /**
     * Loads a product for order entry. It reads id, name, code and barcode, then category and
     * brand links, the price list, discount group, group action and client discounts, and the
     * discount rules for certain types, and ends with its own DISCOUNT_TYPE switch. No documents,
     * history, stock, packages or retail actions are loaded. A missing product closes the cursor
     * and returns null; any exception is logged and the partly filled product is returned.
     */
    public static Product GET_For_Order(long productId, Long... ids) {

        Product product = null;
        Cursor cursor = null;

        try {

            cursor = db_readonly.rawQuery("SELECT " +
                    "product._id, product.product_id, product.name, product.code, product.barcode " +
                    " FROM product " +
                    " WHERE product.product_id = ? ", new String[]{ Long.toString(productId)});

            if (cursor.moveToFirst()) {

                product = new Product();
                cursor.getLong(cursor.getColumnIndex("_id"));
                product.ProductID = cursor.getLong(cursor.getColumnIndex("product_id"));
                product.Name = cursor.getString(cursor.getColumnIndex("name"));
                product.Code = cursor.getString(cursor.getColumnIndex("code"));
                product.Barcode = cursor.getString(cursor.getColumnIndex("barcode"));

                cursor.close();

                cursor = db_readonly.rawQuery("SELECT category_id FROM product_category_association " +
                        " WHERE account_id = " + optimus.getUser_2().account_id +
                        " AND product_id = " + productId, null);

                while(cursor.moveToNext()) {
                    product.product_category.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex("category_id"))));
                }

                cursor.close();

                cursor = db_readonly.rawQuery("SELECT brand_id FROM product_brand_association " +
                        " WHERE account_id = " + optimus.getUser_2().account_id +
                        " AND product_id = " + productId, null);

                while(cursor.moveToNext()) {
                    product.product_brand.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex("brand_id"))));
                }

                cursor.close();

                // Price rows are chosen as in GET: general or ids[0] client rows, general or
                // ids[1] place rows, valid now and limited to the order warehouse when one is set,
                // with specific rows first.
                cursor = db_readonly.rawQuery("SELECT price_list.*, tax_ws.percentage AS ws_tax_percentage, tax_rt.percentage AS rt_tax_percentage " +
                        " FROM price_list " +
                        " LEFT JOIN tax tax_ws ON price_list.ws_tax_id = tax_ws.tax_id " +
                        " LEFT JOIN tax tax_rt ON price_list.rt_tax_id = tax_rt.tax_id " +
                        " WHERE product_id = " + productId +
                        " AND (client_id = 0 OR client_id = " + (ids.length > 0 ? ids[0] : 0) + ")" +
                        " AND (delivery_place_id = 0 OR delivery_place_id = " + (ids.length > 1 ? ids[1] : 0) + ")" +
                        " AND (from_date = 0 OR from_date <= " + System.currentTimeMillis() + ")" +
                        " AND (to_date = 0 OR to_date >= " + System.currentTimeMillis() + ")" +
                        ((optimus.getOrder() != null && optimus.getOrder().WarehouseID > 0) ? " AND (price_list.warehouse_id = 0 OR price_list.warehouse_id IS NULL OR price_list.warehouse_id = " + optimus.getOrder().WarehouseID + ")" : "") +
                        " ORDER BY client_id DESC, delivery_place_id DESC, from_date DESC, warehouse_id DESC", null);

                // As in GET, the first row fills every field while WS_Base is 0. Each later row
                // with a from_date, client or delivery place then overwrites prices and dates, so
                // the last such row wins.
                while(cursor.moveToNext()) {

                    if (product.PriceList.WS_Base == 0) {

                        product.PriceList.Price_RT = cursor.getDouble(cursor.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS = cursor.getDouble(cursor.getColumnIndex("price_ws"));
                        product.PriceList.Price_RT_BASE = cursor.getDouble(cursor.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS_BASE = cursor.getDouble(cursor.getColumnIndex("price_ws"));

                        product.PriceList.PriceDate = cursor.getLong(cursor.getColumnIndex("price_date"));
                        product.PriceList.RT_Base = cursor.getDouble(cursor.getColumnIndex("rt_base"));
                        product.PriceList.RT_TaxID = cursor.getInt(cursor.getColumnIndex("rt_tax_id"));
                        product.PriceList.RT_TaxValue = cursor.getDouble(cursor.getColumnIndex("rt_tax_value"));
                        product.PriceList.WS_Base = cursor.getDouble(cursor.getColumnIndex("ws_base"));
                        product.PriceList.WS_TaxID = cursor.getInt(cursor.getColumnIndex("ws_tax_id"));
                        product.PriceList.WS_TaxValue = cursor.getDouble(cursor.getColumnIndex("ws_tax_value"));
                        product.PriceList.DiscountPerecentage = cursor.getDouble(cursor.getColumnIndex("discount_percentage"));
                        product.PriceList.WarehouseID = cursor.getInt(cursor.getColumnIndex("warehouse_id"));
                        product.PriceList.WS_TaxPercentage = cursor.getDouble(cursor.getColumnIndex("ws_tax_percentage"));
                        product.PriceList.RT_TaxPercentage = cursor.getDouble(cursor.getColumnIndex("rt_tax_percentage"));

                    }

                    if (cursor.getLong(cursor.getColumnIndex("from_date")) > 0) {
                        product.PriceList.Price_RT = cursor.getDouble(cursor.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS = cursor.getDouble(cursor.getColumnIndex("price_ws"));
                        product.PriceList.Price_RT_BASE = cursor.getDouble(cursor.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS_BASE = cursor.getDouble(cursor.getColumnIndex("price_ws"));
                        product.PriceList.FromDate = cursor.getLong(cursor.getColumnIndex("from_date"));
                        product.PriceList.EndDate = cursor.getLong(cursor.getColumnIndex("to_date"));
                    }

                    if (cursor.getLong(cursor.getColumnIndex("client_id")) > 0) {
                        product.PriceList.ClientID = cursor.getLong(cursor.getColumnIndex("client_id"));
                        product.PriceList.Price_RT = cursor.getDouble(cursor.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS = cursor.getDouble(cursor.getColumnIndex("price_ws"));
                        product.PriceList.Price_RT_BASE = cursor.getDouble(cursor.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS_BASE = cursor.getDouble(cursor.getColumnIndex("price_ws"));
                        product.PriceList.FromDate = cursor.getLong(cursor.getColumnIndex("from_date"));
                        product.PriceList.EndDate = cursor.getLong(cursor.getColumnIndex("to_date"));
                    }

                    if (cursor.getLong(cursor.getColumnIndex("delivery_place_id")) > 0) {
                        product.PriceList.ClientID = cursor.getLong(cursor.getColumnIndex("client_id"));
                        product.PriceList.Price_RT = cursor.getDouble(cursor.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS = cursor.getDouble(cursor.getColumnIndex("price_ws"));
                        product.PriceList.Price_RT_BASE = cursor.getDouble(cursor.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS_BASE = cursor.getDouble(cursor.getColumnIndex("price_ws"));
                        product.PriceList.FromDate = cursor.getLong(cursor.getColumnIndex("from_date"));
                        product.PriceList.EndDate = cursor.getLong(cursor.getColumnIndex("to_date"));
                    }

                }

                cursor.close();

                // Uses the same group matching as GET: the product itself, or its categories or
                // brands through product_id 0 rows, for client ids[0] (or -1), with the
                // place-specific row first. Only the percentage and delays are kept here, not the
                // group name.
                cursor = db_readonly.rawQuery("SELECT discount_group.*, discount_group_product.percentage AS product_percentage FROM discount_group " +
                        " INNER JOIN discount_group_client ON " +
                        " discount_group.discount_group_id = discount_group_client.discount_group_id " +
                        " INNER JOIN discount_group_product ON " +
                        " discount_group.discount_group_id = discount_group_product.discount_group_id " +
                        " WHERE (discount_group_product.product_id = " + productId +
                        " OR (discount_group_product.product_id = 0 AND discount_group_product.product_group_id IN (" + TextUtils.join(",", product.product_category) + "))" +
                        " OR (discount_group_product.product_id = 0 AND discount_group_product.product_brand_id IN (" + TextUtils.join(",", product.product_brand) + "))) " +
                        " AND discount_group_client.client_id = " + (ids.length > 0 ? ids[0] : -1) +
                        " AND (discount_group_client.delivery_place_id = 0 OR discount_group_client.delivery_place_id = " + (ids.length > 1 ? ids[1] : -1) + ") " +
                        " ORDER BY discount_group_client.delivery_place_id DESC " +
                        " LIMIT 1", null);

                if (cursor.moveToFirst()) {

                    product.PriceList.DiscountGroupPercentage = cursor.getDouble(cursor.getColumnIndex("product_percentage"));
                    product.PriceList.DiscountGroupDeliveryDelay = cursor.getInt(cursor.getColumnIndex("payment_delay"));
                    product.PriceList.DiscountGroupPaymentDelay = cursor.getInt(cursor.getColumnIndex("delivery_delay"));

                }

                cursor.close();

                // Matches group actions that cover now, in the same way as in GET, keeping the
                // percentage and the two delays only.
                cursor = db_readonly.rawQuery("SELECT discount_group_action.*, discount_group_action_product.percentage AS product_percentage FROM discount_group_action " +
                        " INNER JOIN discount_group_action_client ON " +
                        " discount_group_action.discount_group_action_id = discount_group_action_client.discount_group_action_id " +
                        " INNER JOIN discount_group_action_product ON " +
                        " discount_group_action.discount_group_action_id = discount_group_action_product.discount_group_action_id " +
                        " WHERE (discount_group_action_product.product_id = " + productId +
                        " OR (discount_group_action_product.product_id = 0 AND discount_group_action_product.product_group_id IN (" + TextUtils.join(",", product.product_category) + "))" +
                        " OR (discount_group_action_product.product_id = 0 AND discount_group_action_product.product_brand_id IN (" + TextUtils.join(",", product.product_brand) + "))) " +
                        " AND discount_group_action_client.client_id = " + (ids.length > 0 ? ids[0] : -1) +
                        " AND (discount_group_action_client.delivery_place_id = 0 OR discount_group_action_client.delivery_place_id = " + (ids.length > 1 ? ids[1] : -1) + ") " +
                        " AND (discount_group_action.start_date = 0 OR discount_group_action.start_date <= " + System.currentTimeMillis() + ")" +
                        " AND (discount_group_action.end_date = 0 OR discount_group_action.end_date >= " + System.currentTimeMillis() + ")" +
                        " ORDER BY discount_group_action_client.delivery_place_id DESC " +
                        " LIMIT 1", null);

                if (cursor.moveToFirst()) {

                    product.PriceList.DiscountGroupActionPercentage = cursor.getDouble(cursor.getColumnIndex("product_percentage"));
                    product.PriceList.DiscountGroupActionDeliveryDelay = cursor.getInt(cursor.getColumnIndex("payment_delay"));
                    product.PriceList.DiscountGroupActionPaymentDelay = cursor.getInt(cursor.getColumnIndex("delivery_delay"));

                }

                cursor.close();

                cursor = db_readonly.rawQuery("SELECT * FROM discount_client_product " +
                        " WHERE discount_client_product.product_id = " + productId +
                        " AND discount_client_product.client_id = " + (ids.length > 0 ? ids[0] : -1) +
                        " LIMIT 1", null);

                if (cursor.moveToFirst()) {
                    product.PriceList.ClientDiscount1 = cursor.getDouble(cursor.getColumnIndex("discount_1"));
                    product.PriceList.ClientDiscount2 = cursor.getDouble(cursor.getColumnIndex("discount_2"));
                    product.PriceList.ClientDiscount3 = cursor.getDouble(cursor.getColumnIndex("discount_3"));
                    product.PriceList.ClientDiscount4 = cursor.getDouble(cursor.getColumnIndex("discount_4"));
                    product.PriceList.ClientDiscount5 = cursor.getDouble(cursor.getColumnIndex("discount_5"));
                }

                cursor.close();

                // Rules are loaded only for these discount types; for any other type
                // product.discount stays empty, so no rule affects the price.
                if (Arrays.asList(4,5,8,9,10,11).contains(optimus.getUser_2().DISCOUNT_TYPE)) {

                    cursor = db_readonly.rawQuery("SELECT * FROM discount " +
                            " WHERE account_id = " + optimus.getUser_2().account_id +
                            " AND (product_id = " + productId + " OR product_id = 0) " +
                            " AND (client_id = 0 OR client_id = " + (ids.length > 0 ? ids[0] : 0) + ")" +
                            " AND (from_date = 0 OR from_date <= " + System.currentTimeMillis() + ")" +
                            " AND (to_date = 0 OR to_date >= " + System.currentTimeMillis() + ")" +
                            " ORDER BY priority DESC, quantity_from ASC, payment_method_id DESC", null);

                    while (cursor.moveToNext()) {

                        Discount discount = new Discount();
                        discount.client_id = cursor.getLong(cursor.getColumnIndex("client_id"));
                        cursor.getLong(cursor.getColumnIndex("user_id"));
                        discount.from_date = cursor.getLong(cursor.getColumnIndex("from_date"));
                        discount.to_date = cursor.getLong(cursor.getColumnIndex("to_date"));
                        discount.quantity_from = cursor.getDouble(cursor.getColumnIndex("quantity_from"));
                        discount.quantity_to = cursor.getDouble(cursor.getColumnIndex("quantity_to"));
                        cursor.getDouble(cursor.getColumnIndex("potential_from"));
                        cursor.getDouble(cursor.getColumnIndex("potential_to"));
                        discount.discount_from = cursor.getDouble(cursor.getColumnIndex("discount_from"));
                        cursor.getDouble(cursor.getColumnIndex("discount_to"));

                        discount.payment_delay_from = cursor.getInt(cursor.getColumnIndex("payment_delay_from"));
                        discount.payment_delay_to = cursor.getInt(cursor.getColumnIndex("payment_delay_to"));
                        discount.delivery_delay_from = cursor.getInt(cursor.getColumnIndex("delivery_delay_from"));
                        discount.delivery_delay_to = cursor.getInt(cursor.getColumnIndex("delivery_delay_to"));

                        discount.payment_method_id = cursor.getInt(cursor.getColumnIndex("payment_method_id"));
                        discount.order_type_id = cursor.getInt(cursor.getColumnIndex("order_type_id"));
                        discount.calculation_mode = cursor.getInt(cursor.getColumnIndex("calculation_mode"));
                        cursor.getInt(cursor.getColumnIndex("priority"));
                        discount.product_category_id = cursor.getInt(cursor.getColumnIndex("product_category_id"));
                        discount.product_brand_id = cursor.getInt(cursor.getColumnIndex("product_brand_id"));
                        cursor.getInt(cursor.getColumnIndex("client_category_id"));
                        cursor.getInt(cursor.getColumnIndex("client_group_id"));
                        cursor.getString(cursor.getColumnIndex("branches"));
                        cursor.getInt(cursor.getColumnIndex("source"));
                        try { discount.data = optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("data"))); } catch (Exception ex) { }

                        product.discount.add(discount);

                    }

                    cursor.close();

                }

                cursor = db_readonly.rawQuery("SELECT category_id FROM product_category_association " +
                        " WHERE account_id = " + optimus.getUser_2().account_id +
                        " AND product_id = " + productId, null);

                while(cursor.moveToNext()) {
                    product.product_category.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex("category_id"))));
                }

                cursor.close();

                // CALCULATE DISCOUNT !!!

                Double discount1_val = 0d;
                Double discount1_perc = 0d;
                Double discount2_val = 0d;
                Double discount2_perc = 0d;

                // Follows the switch in GET, with discount1 for wholesale and discount2 for
                // retail. Type 1 here never adds the order client's percentage, even when every
                // other source is 0.
                switch (optimus.getUser_2().DISCOUNT_TYPE) {
                    case 1:
                        discount1_val += product.PriceList.Price_WS * ((product.PriceList.DiscountGroupPercentage)/100);
                        discount1_val += product.PriceList.Price_WS * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                        discount1_val += product.PriceList.Price_WS * ((product.PriceList.DiscountGroupActionPercentage)/100);
                        discount1_val += product.PriceList.Price_WS * ((product.PriceList.DiscountPerecentage)/100);
                        discount2_val += product.PriceList.Price_RT * ((product.PriceList.DiscountGroupPercentage)/100);
                        discount2_val += product.PriceList.Price_RT * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                        discount2_val += product.PriceList.Price_RT * ((product.PriceList.DiscountGroupActionPercentage)/100);
                        discount2_val += product.PriceList.Price_RT * ((product.PriceList.DiscountPerecentage)/100);
                        break;
                    case 2:
                        // As in GET type 2, each step takes its share of what is left: 100 with
                        // 10% and then 5% leaves 85.5, for an amount of 14.5.
                        discount1_val += (product.PriceList.Price_WS - discount1_val) * ((product.PriceList.DiscountGroupPercentage)/100);
                        discount1_val += (product.PriceList.Price_WS - discount1_val) * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                        discount1_val += (product.PriceList.Price_WS - discount1_val) * ((product.PriceList.DiscountGroupActionPercentage)/100);
                        discount1_val += (product.PriceList.Price_WS - discount1_val) * ((product.PriceList.DiscountPerecentage)/100);
                        if (optimus.getOrder() != null && optimus.getOrder().client != null && optimus.getOrder().client.DiscountPercentage > 0) {
                            discount1_val += (product.PriceList.Price_WS - discount1_val) * ((optimus.getOrder().client.DiscountPercentage)/100);
                        }
                        discount2_val += (product.PriceList.Price_RT - discount2_val) * ((product.PriceList.DiscountGroupPercentage)/100);
                        discount2_val += (product.PriceList.Price_RT - discount2_val) * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                        discount2_val += (product.PriceList.Price_RT - discount2_val) * ((product.PriceList.DiscountGroupActionPercentage)/100);
                        discount2_val += (product.PriceList.Price_RT - discount2_val) * ((product.PriceList.DiscountPerecentage)/100);
                        if (optimus.getOrder() != null && optimus.getOrder().client != null && optimus.getOrder().client.DiscountPercentage > 0) {
                            discount2_val += (product.PriceList.Price_RT - discount2_val) * ((optimus.getOrder().client.DiscountPercentage)/100);
                        }
                        break;
                    case 4:
                        break;
                    case 8:
                        // The first test reduces to a positive group percentage. discount1_perc
                        // then holds the highest percentage reached, and the client, action, order
                        // client and rule tests must each beat it to replace the amounts.
                        if (product.PriceList.DiscountGroupPercentage > 0 && 0 < product.PriceList.DiscountGroupPercentage) {
                            discount1_val = product.PriceList.Price_WS * ((product.PriceList.DiscountGroupPercentage)/100);
                            discount2_val = product.PriceList.Price_RT * ((product.PriceList.DiscountGroupPercentage)/100);
                            discount1_perc = product.PriceList.DiscountGroupPercentage;
                        }
                        if (product.PriceList.ClientDiscount1 > 0 && discount1_perc < product.PriceList.ClientDiscount1) {
                            discount1_val = product.PriceList.Price_WS * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                            discount2_val = product.PriceList.Price_RT * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                            discount1_perc = product.PriceList.ClientDiscount1;
                        }
                        // DISKONTNE AKCIJE
                        if (product.PriceList.DiscountGroupActionPercentage > 0 && discount1_perc < product.PriceList.DiscountGroupActionPercentage) {
                            discount1_val = product.PriceList.Price_WS * ((product.PriceList.DiscountGroupActionPercentage)/100);
                            discount2_val = product.PriceList.Price_RT * ((product.PriceList.DiscountGroupActionPercentage)/100);
                            discount1_perc = product.PriceList.DiscountGroupActionPercentage;
                        }
                        if (optimus.getOrder() != null && optimus.getOrder().client != null && optimus.getOrder().client.DiscountPercentage > 0 && discount1_perc < optimus.getOrder().client.DiscountPercentage) {
                            discount1_val = product.PriceList.Price_WS * ((optimus.getOrder().client.DiscountPercentage)/100);
                            discount2_val = product.PriceList.Price_RT * ((optimus.getOrder().client.DiscountPercentage)/100);
                            discount1_perc = optimus.getOrder().client.DiscountPercentage;
                        }
                        if (product.discount.size() > 0) {
                            for(Discount discount: product.discount) {
                                // A rule replaces the amounts only for this exact client, a
                                // category linked to the product and a discount_from above the
                                // current mark; the last one to beat it wins.
                                if (discount.client_id > 0 && discount.client_id == (ids.length > 0 ? ids[0] : -1) && discount.product_category_id > 0 && product.product_category.contains((long) discount.product_category_id) && discount.discount_from > discount1_perc) {
                                    discount1_val = product.PriceList.Price_WS * discount.discount_from/100;
                                    discount2_val = product.PriceList.Price_RT * discount.discount_from/100;
                                    discount1_perc = discount.discount_from;
                                }
                            }
                        }
                        break;
                    case 9:

                        // tempPercenrage is the running wholesale percentage that the type 9 rules
                        // compare against and, in mode 1, add to.
                        Double tempPercenrage = 0d;

                        // KOMBINACIJA POPUSTA
                        discount1_val = discount1_val + product.PriceList.Price_WS * ((product.PriceList.DiscountGroupPercentage)/100);
                        discount1_val = discount1_val + product.PriceList.Price_WS * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                        discount1_val = discount1_val + product.PriceList.Price_WS * ((product.PriceList.DiscountGroupActionPercentage)/100);
                        discount1_val = discount1_val + product.PriceList.Price_WS * ((product.PriceList.DiscountPerecentage)/100);

                        discount2_val = discount2_val + product.PriceList.Price_RT * ((product.PriceList.DiscountGroupPercentage)/100);
                        discount2_val = discount2_val + product.PriceList.Price_RT * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                        discount2_val = discount2_val + product.PriceList.Price_RT * ((product.PriceList.DiscountGroupActionPercentage)/100);
                        discount2_val = discount2_val + product.PriceList.Price_RT * ((product.PriceList.DiscountPerecentage)/100);

                        if (optimus.getOrder() != null && optimus.getOrder().client != null) {
                            discount1_val += product.PriceList.Price_WS * ((optimus.getOrder().client.DiscountPercentage)/100);
                            discount2_val += product.PriceList.Price_RT * ((optimus.getOrder().client.DiscountPercentage)/100);
                        }

                        // The summed amount becomes a percentage of the gross wholesale base,
                        // rounded to 6 decimals. An amount of 12.5 on a base of 250 gives 5.0.
                        tempPercenrage = Math.round((discount1_val/product.PriceList.Price_WS_BASE*100*1000000d))/1000000d;

                        if (product.discount.size() > 0) {

                            // 86,400,000 ms make a day, and the division truncates, so a payment
                            // 47 hours after the order counts as 1 day. An open order is required
                            // once the product has rules.
                            int PaymentDays = (int)((optimus.getOrder().PaymentDate - optimus.getOrder().OrderDate)/ 86400000L);
                            int DeliveryDays = (int)((optimus.getOrder().DeliveryDate - optimus.getOrder().OrderDate)/ 86400000L);

                            for(Discount discount: product.discount) {
                                // A rule applies only when all of these hold: its payment method
                                // is 0 or the order's, both day counts lie in its ranges (0 as
                                // open upper end), now is in its date window, its client is 0 or
                                // ids[0], and its category is 0 or linked to the product.
                                if ((discount.payment_method_id == 0 || discount.payment_method_id == optimus.getOrder().PaymentMethodID) &&
                                        PaymentDays >= discount.payment_delay_from && (PaymentDays <= discount.payment_delay_to || discount.payment_delay_to == 0) &&
                                        discount.from_date <= System.currentTimeMillis() && (discount.to_date >= System.currentTimeMillis() || discount.to_date == 0) &&
                                        DeliveryDays >= discount.delivery_delay_from && (DeliveryDays <= discount.delivery_delay_to || discount.delivery_delay_to == 0) &&
                                        (discount.client_id == 0 || discount.client_id == (ids.length > 0 ? ids[0] : -1)) &&
                                        (discount.product_category_id == 0 || product.product_category.contains((long)discount.product_category_id))) {

                                    // Mode 0 raises the percentage to the rule's value when it is
                                    // higher, e.g. 10 to 12. The retail side uses discount2_perc,
                                    // which starts at 0.
                                    if (discount.calculation_mode == 0 && discount.discount_from > tempPercenrage) {
                                        tempPercenrage = discount.discount_from;
                                        discount1_val = product.PriceList.Price_WS * tempPercenrage/100;
                                        discount2_perc = discount.discount_from;
                                        discount2_val = product.PriceList.Price_RT * discount2_perc/100;
                                    }

                                    // modovi 1-3 zavrsavaju obradu popusta
                                    if (discount.calculation_mode == 1) {
                                        // Mode 1 adds the rule to the percentage reached, so 12
                                        // plus 3 gives 15% of Price_WS, and then stops processing
                                        // rules.
                                        discount1_val = (product.PriceList.Price_WS * (tempPercenrage + discount.discount_from))/100;
                                        discount2_val = (product.PriceList.Price_RT * (discount2_perc + discount.discount_from))/100;
                                        break;
                                    }

                                    if (discount.calculation_mode == 2) {
                                        // Mode 2 takes the rule's share of what is left: an amount
                                        // of 10 on 100 with a rule of 5 adds 4.5, and the loop
                                        // stops.
                                        discount1_val = discount1_val + (product.PriceList.Price_WS - discount1_val) * (discount.discount_from/100);
                                        discount2_val = discount2_val + (product.PriceList.Price_RT - discount2_val) * discount.discount_from/100;
                                        break;
                                    }

                                    if (discount.calculation_mode == 3) {
                                        // Mode 3 replaces the amounts with the rule's percentage
                                        // alone and ends the loop, so later rules are never seen.
                                        discount1_val = product.PriceList.Price_WS * discount.discount_from/100;
                                        discount2_val = product.PriceList.Price_RT * discount.discount_from/100;
                                        break;
                                    }
                                }
                            }
                        }

                        break;
                    case 10:
                    case 11:

                        // discount1_val and discount2_val are still 0 at this point, so the order
                        // client's positive percentage always seeds the amounts for types 10 and
                        // 11.
                        if (discount1_val == 0d && optimus.getOrder() != null && optimus.getOrder().client != null && optimus.getOrder().client.DiscountPercentage > 0) {
                            discount1_val = product.PriceList.Price_WS * ((optimus.getOrder().client.DiscountPercentage)/100);
                        }

                        if (discount2_val == 0d && optimus.getOrder() != null && optimus.getOrder().client != null && optimus.getOrder().client.DiscountPercentage > 0) {
                            discount2_val = product.PriceList.Price_RT * ((optimus.getOrder().client.DiscountPercentage)/100);
                        }

                        if (product.discount.size() > 0) {
                            int PaymentDays = (int)((optimus.getOrder().PaymentDate - optimus.getOrder().OrderDate)/ 86400000L);
                            int DeliveryDays = (int)((optimus.getOrder().DeliveryDate - optimus.getOrder().OrderDate)/ 86400000L);
                            for(Discount discount: product.discount) {
                                if ((discount.payment_method_id == 0 || discount.payment_method_id == optimus.getOrder().PaymentMethodID) &&
                                        PaymentDays >= discount.payment_delay_from && (PaymentDays <= discount.payment_delay_to || discount.payment_delay_to == 0) &&
                                        discount.from_date <= System.currentTimeMillis() && (discount.to_date >= System.currentTimeMillis() || discount.to_date == 0) &&
                                        DeliveryDays >= discount.delivery_delay_from && (DeliveryDays <= discount.delivery_delay_to || discount.delivery_delay_to == 0) &&
                                        (discount.client_id == 0 || discount.client_id == (ids.length > 0 ? ids[0] : -1)) &&
                                        (discount.product_category_id == 0 || product.product_category.contains((long) discount.product_category_id))) {
                                    // Every matching rule stacks, so 3 and 2 give 5% of each
                                    // price, replacing the seed from the order client.
                                    discount1_perc += discount.discount_from;
                                    discount1_val = product.PriceList.Price_WS * discount1_perc/100;

                                    discount2_perc += discount.discount_from;
                                    discount2_val = product.PriceList.Price_RT * discount2_perc/100;
                                }
                            }
                        }

                        if (product.PriceList.ClientDiscount1 > 0 || product.PriceList.ClientDiscount2 > 0) {
                            discount1_val = product.PriceList.Price_WS * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                            discount2_val = product.PriceList.Price_RT * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                        }

                        // tip 10: akcijski popust na preostali iznos
                        if (product.PriceList.DiscountGroupActionPercentage > 0 && optimus.getUser_2().DISCOUNT_TYPE == 10) {
                            // With 5 off 100 and a 10% action, type 10 adds 9.5 for a total of
                            // 14.5.
                            discount1_val += (product.PriceList.Price_WS - discount1_val) * (product.PriceList.DiscountGroupActionPercentage/100);
                            discount2_val += (product.PriceList.Price_RT - discount2_val) * (product.PriceList.DiscountGroupActionPercentage/100);
                        }

                        // tip 11: akcijski popust na punu cijenu
                        if (product.PriceList.DiscountGroupActionPercentage > 0 && optimus.getUser_2().DISCOUNT_TYPE == 11) {
                            // With 5 off 100 and a 10% action, type 11 adds the full 10 for a
                            // total of 15.
                            discount1_val += product.PriceList.Price_WS * (product.PriceList.DiscountGroupActionPercentage/100);
                            discount2_val += product.PriceList.Price_RT * (product.PriceList.DiscountGroupActionPercentage/100);
                        }

                        break;
                    default:
                        // Each positive source overwrites the one before it: a group 10% followed
                        // by a client total of 6% ends at 6. The price-list and order-client
                        // percentages fill in only when the amount is still 0.
                        if (product.PriceList.DiscountGroupPercentage > 0) {
                            discount1_val = product.PriceList.Price_WS * ((product.PriceList.DiscountGroupPercentage)/100);
                            discount2_val = product.PriceList.Price_RT * ((product.PriceList.DiscountGroupPercentage)/100);
                        }
                        if (product.PriceList.ClientDiscount1 > 0) {
                            discount1_val = product.PriceList.Price_WS * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                            discount2_val = product.PriceList.Price_RT * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                        }
                        // DISKONTNE AKCIJE
                        if (product.PriceList.DiscountGroupActionPercentage > 0) {
                            discount1_val = product.PriceList.Price_WS * ((product.PriceList.DiscountGroupActionPercentage)/100);
                            discount2_val = product.PriceList.Price_RT * ((product.PriceList.DiscountGroupActionPercentage)/100);
                        }
                        if (discount1_val == 0d) {
                            discount1_val = product.PriceList.Price_WS * ((product.PriceList.DiscountPerecentage)/100);
                        }
                        if (discount2_val == 0d) {
                            discount2_val = product.PriceList.Price_RT * ((product.PriceList.DiscountPerecentage)/100);
                        }
                        if (discount1_val == 0d && optimus.getOrder() != null && optimus.getOrder().client != null && optimus.getOrder().client.DiscountPercentage > 0) {
                            discount1_val = product.PriceList.Price_WS * ((optimus.getOrder().client.DiscountPercentage)/100);
                        }
                        if (discount2_val == 0d && optimus.getOrder() != null && optimus.getOrder().client != null && optimus.getOrder().client.DiscountPercentage > 0) {
                            discount2_val = product.PriceList.Price_RT * ((optimus.getOrder().client.DiscountPercentage)/100);
                        }
                        break;
                }

                // The amounts become percentages of the gross bases, rounded to 6 decimals. When
                // amount and base are both 0 the quotient is NaN, and Math.round gives 0.
                discount1_perc = Math.round((discount1_val/product.PriceList.Price_WS_BASE*100*1000000d))/1000000d;
                discount2_perc = Math.round((discount2_val/product.PriceList.Price_RT_BASE*100*1000000d))/1000000d;

                // The prices become net in place, while Price_WS_BASE and Price_RT_BASE keep the
                // gross values used above.
                product.PriceList.Price_WS = product.PriceList.Price_WS - discount1_val;
                product.PriceList.DiscountPerecentage = discount1_perc;
                product.PriceList.Price_RT = product.PriceList.Price_RT - discount2_val;
                product.PriceList.DiscountPerecentage_RT = discount2_perc;

                // The cursor was already closed after the last category query; the isClosed check
                // only avoids closing it a second time.
                if (!cursor.isClosed()) {
                    cursor.close();
                }

            } else {
                cursor.close();
                product = null;
            }

        } catch (Exception ex) {
            optimus.AddError("Product GET_For_Order", ex.getMessage(), ex);
        }

        return product;

    }

    /**
     * Runs the product search behind product lists. It first gathers allowed product ids from the
     * order items, from an assortment taken from the order type or the client's restricted
     * assortment, from every order-type assortment for JOINED users, and from restricted user
     * discounts. It then concatenates one SELECT whose joins, filters, HAVING and ORDER BY depend
     * on the flags and on sort_order. It returns an open cursor with _id, name, product_id, code
     * and barcode, or null when building or running the query fails.
     */
    public static Cursor GET(String q, Boolean prices, Boolean actions, Long CategoryID, Long BrandID, Long TypeID, Boolean already_ordered, Boolean show_restricted, int sort_order, Long assortment_id, Boolean store_check, Boolean filter_by_order, Boolean only_active){
        Cursor dr_tmp = null;
        try {
            // tempUser, when set, replaces currentUser for the account id, category lists and
            // account settings, while several other checks still read optimus.getUser_2().
            User user = (optimus.tempUser != null) ? optimus.tempUser : optimus.currentUser;

            ArrayList<Long> product_ids_by_assortment = new ArrayList<Long>();
            ArrayList<Long> product_ids_by_discount = new ArrayList<Long>();
            ArrayList<Long> product_ids_by_order = new ArrayList<Long>();

           // filter_by_order limits the result to products already in the open order. An order
           // with no items then produces IN (), which returns no products.
           if (filter_by_order){
               if (optimus.getOrder() != null)
                   for (OrderItem oit : optimus.getOrder().items) {
                       product_ids_by_order.add(Long.valueOf(oit.ProductID));
                   }
           }
           // Without an explicit assortment, and for users who are not JOINED, the open order's
           // Relations JSON may name an OrderTypeID; the first assortment in that order type's
           // data is then used. Relations that fail to parse throw, and the method returns null.
           if(assortment_id == 0 && optimus.getOrder() != null && optimus.mapperTemp.readTree(optimus.getOrder().Relations).has("OrderTypeID") && (!optimus.getUser_2().JOINED)){
                Cursor order_type = db_readonly.rawQuery("SELECT * FROM order_type WHERE order_type_id = " + optimus.mapperTemp.readTree(optimus.getOrder().Relations).get("OrderTypeID").asLong() + " LIMIT 1" , null);
                if(order_type.moveToFirst()){
                    JsonNode node = optimus.mapperTemp.readTree(order_type.getString(order_type.getColumnIndex("data")));

                    if(node.has("assortments") && node.get("assortments").size()>0)
                        assortment_id = node.get("assortments").get(0).asLong();
                }
                order_type.close();
            }

           // If there is still no assortment, a client flagged has_restricted_assortment gets the
           // newest active assortment whose parameters contain a colon followed by the order's
           // ItemID and whose Restricted flag is 1. The LIKE is only a text match, so ItemID 12
           // also matches :123.
           if(assortment_id == 0 && optimus.getOrder() != null && optimus.getOrder().client != null && optimus.getOrder().client.has_restricted_assortment){
                Cursor dr_assort = db_readonly.rawQuery("SELECT assortment_id FROM product_assortment WHERE account_id = ? AND active = 1 " +
                        " AND (parameters LIKE '%:"+ optimus.getOrder().ItemID +"%') " +
                        " AND json_extract(parameters, '$.Restricted') = 1 " +
                        " ORDER BY doe DESC LIMIT 1", new String[]{Long.toString(optimus.getUser_2().account_id)});
                if(dr_assort.moveToFirst()){
                    assortment_id = dr_assort.getLong(0);
                }
                dr_assort.close();
            }

            // Reads the pID list of the chosen assortment. A missing row or a missing Products key
            // leaves the list empty, and the assortment filter is then skipped below unless
            // show_restricted is set.
            if(assortment_id != 0 && !optimus.getUser_2().JOINED) {
                Cursor dr_assort;

                dr_assort = db_readonly.rawQuery("SELECT * FROM product_assortment WHERE account_id = ? AND active = 1 AND assortment_id = ?", new String[]{Long.toString(user.account_id), Long.toString(assortment_id)});
                if (dr_assort.moveToFirst()) {
                    try {
                        JsonNode parameters = optimus.mapperTemp.readTree(dr_assort.getString(dr_assort.getColumnIndex("parameters")));
                        if (parameters.get("Products") != null)
                            for (JsonNode product : parameters.get("Products")) {
                                product_ids_by_assortment.add(product.get("pID").asLong());
                            }
                    } catch (Exception e) {
                        optimus.AddError("Product GET", e.getMessage(), e);
                    }
                }
                dr_assort.close();
            }

            // JOINED users collect products from every active assortment reachable through the
            // order types of the account. The cross join with warehouses repeats an assortment
            // once per matching warehouse, which only repeats ids. An order type with no
            // warehouses listed contributes nothing, because json_each yields no rows.
            if (optimus.getUser_2().JOINED) {
                Cursor dr_assort = db_readonly.rawQuery("SELECT product_assortment.* " +
                        " FROM order_type, " +
                        " json_each(json_extract(data, '$.assortments')) a, " +
                        " json_each(json_extract(data, '$.warehouses')) w " +
                        " JOIN warehouse ON w.value = warehouse.warehouse_id " +
                        " JOIN product_assortment ON a.value = product_assortment.assortment_id " +
                        " WHERE order_type.account_id = " + user.account_id + " AND " +
                        " product_assortment.active ", null);
                if (dr_assort != null && dr_assort.getCount() > 0) {
                    while (dr_assort.moveToNext()) {
                        try {
                            JsonNode parameters = optimus.mapperTemp.readTree(dr_assort.getString(dr_assort.getColumnIndex("parameters")));
                            if (parameters.get("Products") != null)
                                for (JsonNode product : parameters.get("Products")) {
                                    product_ids_by_assortment.add(product.get("pID").asLong());
                                }
                        } catch (Exception e) {
                            optimus.AddError("Product GET", e.getMessage(), e);
                        }
                    }
                }
                dr_assort.close();
            }

            // show_restricted adds the products of the user's active discount lists to the same id
            // list. The IN filter below then applies even when the list is empty, and SQLite's
            // empty IN matches nothing.
            if(show_restricted) {
                Cursor dt = db_readonly.rawQuery("SELECT * FROM discount_user_product WHERE account_id = ? AND active = 1 ", new String[]{Long.toString(user.account_id)});
                while (dt.moveToNext()) {
                    try {
                        Long from = dt.getLong(dt.getColumnIndex("start_date"));
                        Long to = dt.getLong(dt.getColumnIndex("end_date"));
                        if ((from != 0L && from > System.currentTimeMillis()) ||
                                (to != 0L && to < System.currentTimeMillis()))
                            continue;
                        ArrayNode users = (ArrayNode) new ObjectMapper().readTree(dt.getString(dt.getColumnIndex("users")));
                        boolean add = false;
                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i).get("UserID").asLong() == optimus.getUser_2().id) {
                                add = true;
                                break;
                            }
                        }
                        // discounted products of the current user are restricted through the assortment list
                        if (add) {
                            ArrayNode products = (ArrayNode) new ObjectMapper().readTree(dt.getString(dt.getColumnIndex("products")));
                            for (int i = 0; i < products.size(); i++) {
                                product_ids_by_assortment.add(products.get(i).get("ProductID").asLong());
                            }
                        }
                    }catch (Exception e){
                        optimus.AddError("Product GET", e.getMessage(), e);
                    }
                }
                dt.close();
            }

            // When the account data names a non-empty end_points.already_ordered.url, the local
            // already_ordered filter is switched off, so the search does not narrow by order
            // history.
            if (already_ordered && user.account_data != null && user.account_data.has("end_points") && user.account_data.get("end_points").has("already_ordered") && user.account_data.get("end_points").get("already_ordered").has("url") && !"".equals(user.account_data.get("end_points").get("already_ordered").get("url").asText()))
                already_ordered = false;

            String clientRestriction = " ";
            // Limits order joins to the open order's client, or else to the visit's client. Orders
            // placed for the client directly or for one of its delivery places through c2 both
            // count. This is appended only when already_ordered or sort 3 or 4 adds the order
            // joins.
            if(optimus.getOrder() != null && optimus.getOrder().client != null)
                clientRestriction = " AND (client.client_id = " + ((optimus.getOrder() != null)? optimus.getOrder().client.ClientID : optimus.getVisit().client.ClientID) + 
                                    " OR c2.client_id = " + ((optimus.getOrder() != null)? optimus.getOrder().client.ClientID : optimus.getVisit().client.ClientID) +")";
            else if(optimus.getVisit() != null && optimus.getVisit().client != null)
                clientRestriction = " AND (client.client_id = " + ((optimus.getOrder() != null)? optimus.getOrder().client.ClientID : optimus.getVisit().client.ClientID) +
                        " OR c2.client_id = " + ((optimus.getOrder() != null)? optimus.getOrder().client.ClientID : optimus.getVisit().client.ClientID) +")";
            String deliveryPlaceRestriction = " ";

            // The delivery place limit follows the same order-then-visit choice; an order without
            // a delivery place falls through to the visit's.
            if(optimus.getOrder() != null && optimus.getOrder().delivery_place != null)
                deliveryPlaceRestriction = " AND delivery_place.delivery_place_id = " + ((optimus.getOrder() != null)? optimus.getOrder().delivery_place.DeliveryPlaceID : optimus.getVisit().delivery_place.DeliveryPlaceID);
            else if(optimus.getVisit() != null && optimus.getVisit().delivery_place != null)
                deliveryPlaceRestriction = " AND delivery_place.delivery_place_id = " + ((optimus.getOrder() != null)? optimus.getOrder().delivery_place.DeliveryPlaceID : optimus.getVisit().delivery_place.DeliveryPlaceID);

            // quotes are doubled so the search text stays inside the LIKE literals
            String q_sql = (q != null) ? q.replace("'", "''") : null;

            StringBuilder name_query = new StringBuilder();
            // Every word must occur in the name, so 'cola zero' becomes name LIKE '%cola%' AND
            // name LIKE '%zero%'. Splitting on single spaces means a double space yields an empty
            // word, and its '%%' matches any name.
            if (q != null && !TextUtils.isEmpty(q.trim())) {
                String[] splited = q_sql.split(" ");

                for (String s : splited) {
                    if (name_query.length() > 0)
                        name_query.append(" AND ");

                    name_query.append(" product.name LIKE '%");
                    name_query.append(s);
                    name_query.append("%' COLLATE NOCASE ");
                }
            }

            // The category link is always LEFT JOINed, so a product in several categories yields
            // several rows until GROUP BY product_id collapses them. The order joins come in for
            // already_ordered and for sort orders 3 and 4.
            String query = "SELECT product._id, product.name, product.product_id, product.code, product.barcode " +
                    " FROM product " +
                    " LEFT JOIN product_category_association ON " +
                    " product.product_id = product_category_association.product_id " +
                    ((BrandID>0L) ? " LEFT JOIN product_brand_association ON " +
                                    " product.product_id = product_brand_association.product_id " : "") +
                    ((already_ordered || sort_order == 3 || sort_order == 4) ? " INNER JOIN order_item ON product.product_id = order_item.product_id " +
                                                                                " INNER JOIN orders ON order_item.order_id = orders.order_id " +
                                                                                " LEFT JOIN client ON orders.item_id = client.client_id AND orders.option_id = 38 " +
                                                                                " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 " +
                                                                                " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id " +
                                                                                " LEFT JOIN location ON orders.item_id = location.parent_id AND orders.option_id = 31 "  : "");

            // Sort 5 lists products never ordered by the open order's client or delivery place.
            // The LEFT JOIN finds their orders, and HAVING MAX(o.order_id) IS NULL keeps only
            // products without any. With no order, both ids are 0.
            if(sort_order == 5){
                query +=    " LEFT JOIN order_item oi ON product.product_id = oi.product_id " +
                        " LEFT JOIN orders o ON oi.order_id = o.order_id AND " +
                        " ((o.option_id = 38 AND o.item_id = "+ ((optimus.getOrder() != null && optimus.getOrder().client != null)? optimus.getOrder().client.ClientID : 0L) + ") OR " +
                        " (o.option_id = 18 AND o.item_id = "+ ((optimus.getOrder() != null && optimus.getOrder().delivery_place != null)? optimus.getOrder().delivery_place.DeliveryPlaceID : 0L) + ")) ";
            }

            // prices requires a price row for the order's client, or 0 without a client, and
            // without an order any client-specific price row. actions requires a price or discount
            // row that has started and not ended, for the order's client or for all clients. The
            // text matches all name words, or code, barcode, description or an alternative_search
            // entry containing the whole text.
            query += ((prices) ? " INNER JOIN price_list ON product.product_id = price_list.product_id " : "") +
                    ((actions) ? " INNER JOIN (select product_id, from_date, to_date, client_id from price_list " +
                            "union select product_id, from_date, to_date, client_id from discount) as actions on product.product_id = actions.product_id" : "") +
                            " WHERE product.account_id = " + user.account_id +
                    ((q != null && !TextUtils.isEmpty(q.trim())) ? " AND ((" + name_query.toString() + ") COLLATE NOCASE OR " +
                            " product.code LIKE '%" + q_sql + "%' COLLATE NOCASE OR " +
                            " product.barcode LIKE '%" + q_sql + "%' COLLATE NOCASE OR " +
                            " product.description LIKE '%" + q_sql + "%' COLLATE NOCASE OR " +
                            " EXISTS (SELECT p.value FROM json_each(json_extract(product.data, '$.alternative_search')) p " +
                            " WHERE p.value LIKE '%" + q_sql + "%' COLLATE NOCASE ) " +
                            ")" : "") +
                    ((only_active) ? " AND product.active = 1 " : "") +
                    ((CategoryID > 0L) ? " AND product_category_association.category_id = " + CategoryID : "") +
                    ((BrandID > 0L) ? " AND product_brand_association.brand_id = " + BrandID : "") +
                    ((TypeID > 0L) ? " AND product.type_id = " + TypeID : "") +
                    ((actions) ? " AND (actions.from_date > 0 AND actions.from_date <= " + System.currentTimeMillis() + ")" +
                                 " AND (actions.to_date = 0 OR actions.to_date >= " + System.currentTimeMillis() + " ) " : "") +
                    ((actions && optimus.getOrder() != null) ? " AND ( actions.client_id = " + ((optimus.getOrder().client != null) ? optimus.getOrder().client.ClientID : 0L) + " OR actions.client_id = 0 ) " : "") +
                    ((prices) ? (optimus.getOrder() != null)? " AND price_list.client_id = " + ((optimus.getOrder().client != null) ? optimus.getOrder().client.ClientID : 0L) : "" : "") +
                    ((prices && optimus.getOrder() == null)? " AND price_list.client_id > 0 " : "") +
                    (((assortment_id != 0 && product_ids_by_assortment.size() > 0) || show_restricted) ? " AND product.product_id IN (" + TextUtils.join(",", product_ids_by_assortment) + ")" : "") +
                    ((optimus.getUser_2().JOINED) ? " AND product.product_id IN (" + TextUtils.join(",", product_ids_by_assortment) + ")" : "") +
                    ((product_ids_by_discount.size() > 0) ? " AND product.product_id IN (" + TextUtils.join(",", product_ids_by_discount) + ")" : "") +
                    ((user.product_categories.size() > 0) ? " AND product_category_association.category_id IN (" + TextUtils.join(",", user.product_categories) + ")" : "") +
                    ((user.SHOW_FILTER_CATEGORIES && optimus.getOrder() != null && optimus.getOrder().selected_category_list.size() > 0) ? " AND product_category_association.category_id IN (" + ((optimus.getOrder() != null) ? TextUtils.join(",", optimus.getOrder().selected_category_list): "") + ")" : "") +
                    ((user.account_data.has("SHOW_PRODUCTS_BY_WAREHOUSE") && user.account_data.get("SHOW_PRODUCTS_BY_WAREHOUSE").asBoolean() && optimus.getOrder() != null && optimus.getOrder().WarehouseID>0) ? " AND EXISTS (SELECT product_id FROM warehouse_product WHERE warehouse_id = " + optimus.getOrder().WarehouseID + " AND product_id = product.product_id ) " : "") +

                    ((store_check && user.STORE_CHECK && optimus.getOrder() != null && optimus.getOrder().delivery_place != null) ? " AND EXISTS ( " +
                            "                                 SELECT         CAST(json_extract(p.value, '$.id') AS integer) AS id " +
                            "                                 FROM item_data, json_each(json_extract(item_data.data, '$.store_check.categories')) c " +
                            " , json_each(json_extract(c.value, '$.unlisted_articles')) p " +
                            "                                 WHERE json_extract(c.value, '$.id') IN ( " +
                            "                                    SELECT pc.category_id " +
                            "                                    FROM product_category pc " +
                            "                                    WHERE pc.account_id = " + user.account_id +
                            "                                   AND pc.code IN (SELECT code " +
                            "                                                                     FROM  product_category " +
                            "                                                                     where account_id = " + user.account_id +
                            ((optimus.getOrder().selected_category_list.size() > 0) ? " AND (category_id = " + optimus.getOrder().selected_category_list.get(0) + " OR parent_id = "+optimus.getOrder().selected_category_list.get(0)+")" : "") +
                            "                                                                    GROUP BY code) " +
                            "                                         ) " +
                            "                                 AND item_data.account_id = " + user.account_id +
                            "                                 AND item_data.item_id = " + optimus.getOrder().delivery_place.DeliveryPlaceID +
                            "                                 AND item_data.option_id =  18 " +
                            "                                 AND json_extract(p.value, '$.id') = product.product_id " +
                            "                                 AND NOT EXISTS (SELECT oi._id " +
                            "                                          FROM order_item oi  " +
                            "                                          INNER JOIN orders o ON oi._order_id = o._id " +
                            "                                          WHERE o.account_id = " + user.account_id + " " +
                            "                                          AND " +
                            "                                                  oi.product_id = json_extract(p.value, '$.id') " +
                            "                                          AND o.order_date >= " + System.currentTimeMillis() + " - (24 * 60 * 60 * 1000) " +
                            "                                          AND o.item_id = item_data.item_id " +
                            "                                          AND o.option_id = 18) " +
                            "                   ) " : "") +
                    ((filter_by_order && optimus.getOrder() != null) ? " AND product.product_id IN (" + TextUtils.join(",", product_ids_by_order)  + ")" : "") +
                    ((already_ordered || sort_order == 3 || sort_order == 4) ? clientRestriction + deliveryPlaceRestriction : "") +
                    " GROUP BY product.product_id " +
                    ((sort_order == 3 || sort_order == 4) ? " HAVING MAX(orders.order_date) = orders.order_date " : "") +
                    ((sort_order == 5) ? " HAVING MAX(o.order_id) IS NULL " : "") +
                    ((sort_order == 0) ? " ORDER BY product.name ASC " : "") +
                    ((sort_order == 1) ? " ORDER BY product.priority DESC, product.name " : "") +
                    ((sort_order == 2) ? " ORDER BY product.name DESC " : "") +
                    ((sort_order == 3) ? " ORDER BY orders.order_date DESC " : "") +
                    ((sort_order == 4) ? " ORDER BY orders.order_date ASC " : "") +
                    ((sort_order == 5) ? " ORDER BY product.name ASC " : "") +
                    ((sort_order == 6) ? " ORDER BY product.units_in_stock DESC " : "") ;

            // Sorts 3 and 4 use HAVING MAX(order_date) = order_date, so each grouped row comes
            // from the product's latest order, and they sort by that date. Sort 1 puts higher
            // priority first, and sort 6 puts the highest stock first.
            dr_tmp = db_readonly.rawQuery(query, null);
            // runs the query now so that errors are reported here
            dr_tmp.getCount();
        }catch (Exception e){
            optimus.AddError("Product GET", e.getMessage(), e);
        }
        return dr_tmp;
    }

    /**
     * Returns the active products whose ids appear in p, optionally narrowed by a search word, in
     * the order p lists them. Elements may be objects with a pID or bare numbers, so [{"pID":7},3]
     * gives IN (7,3) and ORDER BY CASE product_id WHEN 7 THEN 0 WHEN 3 THEN 1 END. A null or empty
     * p gives IN (), which returns no rows.
     */
    public static Cursor GET(String _SearchWord, JsonNode p) {

        Cursor c = null;

        try {


            ArrayList<Long> pids = new ArrayList<>();
            StringBuilder caseString = new StringBuilder();

            int i = 0;

            // a failing entry stops reading the list; the products read so far are still queried
            if (p != null)
            try {
                Iterator<JsonNode> it = p.iterator();
                while (it.hasNext()) {

                    JsonNode node = it.next();

                    if (node.has("pID")) {
                        pids.add(node.get("pID").asLong());
                        caseString.append(" WHEN " +  node.get("pID").asLong() + " THEN " + i);
                    } else {
                        // A node without pID that is not a number reads as 0 through asLong, so it
                        // adds id 0 to the list.
                        pids.add(node.asLong());
                        caseString.append(" WHEN " +  node.asLong() + " THEN " + i);
                    }

                    i++;
                }
            } catch (Exception ex) {
                optimus.AddError("Product GET", ex.getMessage(), ex);
            }


            StringBuilder placeholders = new StringBuilder();
            String searchWord = _SearchWord == null ? null : _SearchWord.replace("'", "''");

            // Each space-separated word must appear in the name, while code and barcode are
            // matched against the whole text. Quotes are doubled first so that the words stay
            // inside the literals.
            if (_SearchWord == null || TextUtils.isEmpty(_SearchWord.trim())) {

            } else {
                String[] parts = searchWord.split(" ");

                for (String s : parts) {
                    if (placeholders.length() > 0)
                        placeholders.append(" AND ");

                    placeholders.append(" product.name LIKE '%"
                            + s
                            + "%' ");
                }
            }

            // the CASE keeps the products in the order in which they were passed
            c = db_readonly.rawQuery("SELECT product._id, " +
                            "product.name, " +
                            "product.product_id, " +
                            "product.code, " +
                            "product.barcode " +
                            " FROM product " +
                            " LEFT JOIN product_category_association ON " +
                            " product.product_id = product_category_association.product_id " +
                            " WHERE product.account_id = " + optimus.getUser_2().account_id
                            + ( _SearchWord == null || TextUtils.isEmpty(_SearchWord.trim()) ? "" :
                            " AND ((" + placeholders.toString() + ")" + " OR product.code LIKE '%" + searchWord + "%' COLLATE NOCASE" +
                            " OR product.barcode LIKE '%" + searchWord + "%' COLLATE NOCASE )")
                            + " AND product.active = 1 " +
                            " AND product.product_id IN (" +
                            TextUtils.join(",", pids)
                            + ") GROUP BY product.product_id "
                            + (caseString.length() <= 0 ? "" :
                            " ORDER BY CASE product.product_id " +
                                    caseString.toString() +
                                    " END " +
                                    "")
                    ,
                    null);

            c.getCount();

        } catch (Exception ex) {
            optimus.AddError("Product GET", ex.getMessage(), ex);
        }

        return c;

    }


    /**
     * Searches every product of the account by name words, code, barcode, description or
     * alternative_search entries, without an id list; activeOnly limits the result to active
     * products. Rows are grouped by product_id with no ORDER BY, so SQLite decides their order.
     */
    public static Cursor GET_ForExpirationDates(String _SearchWord, Boolean activeOnly) {

        Cursor c = null;

        try {


            StringBuilder placeholders = new StringBuilder();
            String searchWord = _SearchWord == null ? null : _SearchWord.replace("'", "''");

            if (_SearchWord == null || TextUtils.isEmpty(_SearchWord.trim())) {

            } else {
                String[] parts = searchWord.split(" ");

                for (String s : parts) {
                    if (placeholders.length() > 0)
                        placeholders.append(" AND ");

                    placeholders.append(" product.name LIKE '%"
                            + s
                            + "%' ");
                }
            }

            c = db_readonly.rawQuery("SELECT product._id, " +
                            "product.name, " +
                            "product.product_id, " +
                            "product.code, " +
                            "product.barcode " +
                            " FROM product " +
                            " LEFT JOIN product_category_association ON " +
                            " product.product_id = product_category_association.product_id " +
                            " WHERE product.account_id = " + optimus.getUser_2().account_id
                            + ( _SearchWord == null || TextUtils.isEmpty(_SearchWord.trim()) ? "" :
                            " AND ((" + placeholders.toString() + ")" + " OR product.code LIKE '%" + searchWord + "%' COLLATE NOCASE" +
                                    " OR product.barcode LIKE '%" + searchWord + "%' COLLATE NOCASE" +
                                    " OR product.description LIKE '%" + searchWord + "%' COLLATE NOCASE " +
                                    "OR EXISTS (SELECT p.value FROM json_each(json_extract(product.data, '$.alternative_search')) p " +
                                    "WHERE p.value LIKE '%" + searchWord + "%' COLLATE NOCASE) )")
                            + (activeOnly ? " AND product.active = 1 " : "")
                            + " GROUP BY product.product_id "
                    ,
                    null);

            c.getCount();

        } catch (Exception ex) {
            optimus.AddError("Product GET", ex.getMessage(), ex);
        }

        return c;

    }



    /**
     * Finds active products whose name, code or barcode contains the text and that belong to a
     * category whose name contains #POS#. Products without such a category fail the LIKE on a NULL
     * name and are dropped despite the LEFT JOIN. A null text is concatenated as the word null.
     * Results are sorted by ascending priority, then by name.
     */
    public static Cursor GET_POS(String _SearchWord) {

        Cursor c = null;

        try {

            String searchWord = _SearchWord == null ? null : _SearchWord.replace("'", "''");

            c = db_readonly.rawQuery("SELECT product._id, " +
                            "product.name, " +
                            "product.product_id, " +
                            "product.code, " +
                            "product.barcode " +
                            " FROM product " +
                            " LEFT JOIN product_category_association ON " +
                            " product.product_id = product_category_association.product_id " +
                            " LEFT JOIN product_category ON product_category_association.category_id = product_category.category_id " +
                            " WHERE product.account_id = " + optimus.getUser_2().account_id
                            + " AND (product.name LIKE '%"
                            + searchWord
                            + "%'"
                            + " OR product.code LIKE '%"
                            + searchWord
                            + "%'"
                            + " OR product.barcode LIKE '%"
                            + searchWord
                            + "%') "
                            + " AND product.active = 1 " +
                            " AND product_category.name LIKE '%#POS#%' " +
                            " GROUP BY product.product_id " +
                            " ORDER BY product.priority, product.name "
                    ,
                    null);

            c.getCount();

        } catch (Exception ex) {
            optimus.AddError("Product GET_POS", ex.getMessage(), ex);
        }

        return c;

    }


    /**
     * Returns active products matching name, code or barcode, except rows whose category data,
     * with spaces removed, contains "marketing_material":true. Products without any category drop
     * out too, because NOT LIKE on NULL data is not true. A product that also sits in a
     * non-marketing category still appears through that row.
     */
    public static Cursor GET_Free_Action(String _SearchWord) {

        Cursor c = null;

        try {

            String searchWord = _SearchWord == null ? null : _SearchWord.replace("'", "''");

            c = db_readonly.rawQuery("SELECT product._id, " +
                            "product.name, " +
                            "product.product_id, " +
                            "product.code, " +
                            "product.barcode, " +
                            "product.name AS product_name " +

                            " FROM product " +
                            " LEFT JOIN product_category_association ON " +
                            " product.product_id = product_category_association.product_id " +
                            " LEFT JOIN product_category ON product_category_association.category_id = product_category.category_id " +
                            " WHERE product.account_id = " + optimus.getUser_2().account_id
                            + " AND (product.name LIKE '%"
                            + searchWord
                            + "%'"
                            + " OR product.code LIKE '%"
                            + searchWord
                            + "%'"
                            + " OR product.barcode LIKE '%"
                            + searchWord
                            + "%') "
                            + " AND product.active = 1 " +
                            " AND REPLACE(product_category.data, ' ', '') NOT LIKE '%\"marketing_material\":true%' " +
                            " GROUP BY product.product_id " +
                            " ORDER BY product.priority, product.name "
                    ,
                    null);

            c.getCount();

        } catch (Exception ex) {
            optimus.AddError("Product GET_POS", ex.getMessage(), ex);
        }

        return c;

    }




    /**
     * Looks up one active product by local _id within the account, with the same columns as
     * GET_Free_Action, including the product_name alias.
     */
    public static Cursor GET_Free_Action_ByID(long id) {

        Cursor c = null;

        try {

            c = db_readonly.rawQuery("SELECT product._id, " +
                            "product.name, " +
                            "product.product_id, " +
                            "product.code, " +
                            "product.barcode, " +
                            "product.name AS product_name " +

                            " FROM product " +

                            " WHERE product.account_id = " + optimus.getUser_2().account_id
                            + " AND product._id = " + id
                            + " AND product.active = 1 " +

                            " LIMIT 1 "
                    ,
                    null);

            c.getCount();

        } catch (Exception ex) {
            optimus.AddError("Product GET_POS", ex.getMessage(), ex);
        }

        return c;

    }

    /**
     * Returns every package of the product within the account, sorted by code. There is no try
     * block here, so a failing query reaches the caller.
     */
    public static Cursor GET_Packages(Long product_id) {

        Cursor c = null;

        c = db_readonly.rawQuery("SELECT * " +
                " FROM package " +
                " WHERE account_id = " + optimus.getUser_2().account_id + " AND product_id = " + product_id +
                " ORDER BY code",
                null);

        c.getCount();

        return c;
    }

    /**
     * Returns the id of an assortment assigned to the delivery place, or 0. The LIKE on a colon
     * followed by the id only prefilters rows; each DeliveryPlaces array is then checked for an
     * exact dpID. An assortment counts when now lies between startDate and endDate, or when either
     * is 0. The loop runs over all rows, so with several matches the last one read wins.
     */
    public static Long hasAssortments(Long delivery_place_id) {
        Long assortmentID = 0l;

        try {

            Cursor assignments = db_readonly.rawQuery("SELECT * FROM product_assortment WHERE account_id = ? AND active = 1 AND (parameters LIKE '%:" + delivery_place_id + "%')",
                    new String[]{Long.toString(optimus.getUser_2().account_id)});

            while (assignments.moveToNext()) {
                try {

                    JsonNode p = optimus.mapperTemp.readTree(assignments.getString(assignments.getColumnIndex("parameters")));

                    if (p.get("DeliveryPlaces") != null) {
                        ArrayNode DeliveryPlaces = (ArrayNode) p.get("DeliveryPlaces");
                        // A row without startDate or endDate throws here; it is logged and the
                        // scan moves on to the next row.
                        java.util.Date startDate = new java.util.Date(p.get("startDate").asLong());
                        java.util.Date endDate = new java.util.Date(p.get("endDate").asLong());

                        if (((startDate.getTime() <= (new java.util.Date(System.currentTimeMillis())).getTime() && endDate.getTime() >= (new java.util.Date(System.currentTimeMillis())).getTime()) || p.get("startDate").asLong() == 0 || p.get("endDate").asLong() == 0))
                            for (JsonNode dp: DeliveryPlaces) {
                                if (dp.get("dpID").asLong() == delivery_place_id) {
                                    assortmentID = assignments.getLong(assignments.getColumnIndex("assortment_id"));
                                    break;
                                }

                            }
                    }
                } catch (Exception ex) {
                    optimus.AddError("Product hasAssortments", ex.getMessage(), ex);
                }
            }

            assignments.close();
        } catch (Exception ex) {
            optimus.AddError("Product hasAssortments", ex.getMessage(), ex);
        }

        return assortmentID;
    }

    /**
     * Lists the assortments assigned to the delivery place, each as an object with id, name, the
     * mandatory and restricted flags, the product count and the full parameters. Clients with a
     * restricted assortment see only restricted ones, newest first. Otherwise, when the open order
     * names an order type that lists assortments, only those are considered. Each candidate must
     * pass the same date window and exact dpID check as hasAssortments.
     */
    public static ArrayNode GET_Assortments(Long delivery_place_id) {

        ArrayNode jroot = JsonNodeFactory.instance.arrayNode();

        try {
            Cursor assignments = null;

            if (optimus.getOrder() != null && optimus.getOrder().client != null && optimus.getOrder().client.has_restricted_assortment) {
               assignments = db_readonly.rawQuery("SELECT * FROM product_assortment WHERE account_id = ? AND active = 1 AND (parameters LIKE '%:" + delivery_place_id + "%') AND json_extract(parameters, '$.Restricted') = 1 ORDER BY doe DESC",
                        new String[]{Long.toString(optimus.getUser_2().account_id)});
            } else {
                ArrayList<Long> order_assortments = new ArrayList<>();
                if (optimus.getOrder() != null && optimus.mapperTemp.readTree(optimus.getOrder().Relations).has("OrderTypeID"))   {
                    Cursor ordertype = db_readonly.rawQuery("SELECT * FROM order_type WHERE order_type_id = " + optimus.mapperTemp.readTree(optimus.getOrder().Relations).get("OrderTypeID").asLong() + " LIMIT 1", null);

                    if (ordertype.moveToFirst()) {
                        JsonNode data = optimus.mapperTemp.readTree(ordertype.getString(ordertype.getColumnIndex("data")));


                        if (data.has("assortments") && data.get("assortments").size() > 0) {
                            for (JsonNode a : data.get("assortments")) {
                                order_assortments.add(a.asLong());
                            }
                        }
                    }

                    ordertype.close();
                }

                assignments = db_readonly.rawQuery("SELECT *" +
                                " FROM product_assortment " +
                                " WHERE account_id = ? " +
                                " AND active = 1 " +
                                " AND (parameters LIKE '%:" + delivery_place_id + "%') " +
                                (order_assortments.size() > 0 ? " AND assortment_id IN (" + TextUtils.join(",", order_assortments) + ") " : " ")
                        , new String[]{Long.toString(optimus.getUser_2().account_id)});
            }

            // The finally closes the cursor even when a row fails. A failing row, for instance one
            // missing Mandatory or Products, ends the loop, and the entries gathered before it are
            // still returned.
            try {
            while (assignments.moveToNext()) {

                JsonNode p = optimus.mapperTemp.readTree(assignments.getString(assignments.getColumnIndex("parameters")));

                if (p.get("DeliveryPlaces") != null) {
                    ArrayNode DeliveryPlaces = (ArrayNode) p.get("DeliveryPlaces");
                    boolean match = false;
                    java.util.Date startDate = new java.util.Date(p.get("startDate").asLong());
                    java.util.Date endDate = new java.util.Date(p.get("endDate").asLong());

                    if (((startDate.getTime() <= (new java.util.Date(System.currentTimeMillis())).getTime() && endDate.getTime() >= (new java.util.Date(System.currentTimeMillis())).getTime()) || p.get("startDate").asLong() == 0 || p.get("endDate").asLong() == 0))
                        for (JsonNode dp: DeliveryPlaces) {
                            if (dp.get("dpID").asLong() == delivery_place_id) {
                                match = true;
                                break;
                            }
                        }

                    if (match) {
                        ObjectNode jObject = JsonNodeFactory.instance.objectNode();
                        jObject.put("assortment_id", assignments.getLong(assignments.getColumnIndex("assortment_id")));
                        jObject.put("name", assignments.getString(assignments.getColumnIndex("name")));
                        jObject.put("mandatory", p.get("Mandatory").asBoolean());
                        jObject.put("restricted", p.get("Restricted") != null ? p.get("Restricted").asBoolean() : false);
                        jObject.put("products_count", p.get("Products").size());
                        jObject.put("data", p);

                        jroot.add(jObject);

                    }
                }
            }

            } finally {
                assignments.close();
            }
        } catch (Exception ex) {
            optimus.AddError("Product GET_Assortments", ex.getMessage(), ex);
        }


        return jroot;

    }

    /**
     * Returns the highest manual discount percentage the current user may give on the product, and
     * 0 at once when ADD_DISCOUNT is off. For discount types other than 6, it scans user discount
     * lists that are valid now and name the user, and takes the product's MaxPercentage; a later
     * matching list overwrites an earlier one. Type 6 asks DL_Prices.CHECK_DiscountMethod6 for the
     * order client's percentage. A result of 0 falls back to the user's MAX_DISCOUNT.
     */
    public static double GET_Allowed_Discount(Long product_id) {

        double Max_Disc = 0.0;

        try {

            if (!optimus.getUser_2().ADD_DISCOUNT)
                return 0.0d;

            if (optimus.getUser_2().DISCOUNT_TYPE != 6) {

                Cursor cur = db_readonly.rawQuery("SELECT * " +
                        " FROM discount_user_product " +
                        " WHERE account_id = ?" +
                        " AND active = 1", new String[]{Long.toString(optimus.getUser_2().account_id)});

                while (cur.moveToNext()) {
                    try {
                        Long start_date = cur.getLong(cur.getColumnIndex("start_date"));
                        Long end_date = cur.getLong(cur.getColumnIndex("end_date"));

                        // Zero start or end dates are open, so only lists that have started, or
                        // have no start, and have not ended, or have no end, are considered.
                        if ((start_date != 0 && start_date > System.currentTimeMillis()) || (end_date != 0 && end_date < System.currentTimeMillis()))
                            continue;

                        boolean found = false;
                        //users
                        ArrayNode users = (ArrayNode) new ObjectMapper().readTree(cur.getString(cur.getColumnIndex("users")));
                        //for every user in users array, check user id
                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i).get("UserID").asLong() == optimus.getUser_2().id) {
                                found = true;
                                break;
                            }
                        }

                        //if user not found, continue
                        if (!found)
                            continue;

                        //get products discounts list
                        ArrayNode products = (ArrayNode) new ObjectMapper().readTree(cur.getString(cur.getColumnIndex("products")));

                        //for every product in products, check product id
                        for (int i = 0; i < products.size(); i++) {
                            //if product found, break;
                            if (products.get(i).get("ProductID").asLong() == product_id) {
                                Max_Disc = products.get(i).get("MaxPercentage").asDouble();
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("Product GET_Allowed_Discount", ex.getMessage(), ex);
                    }
                }

                cur.close();

                if (Max_Disc == 0)
                    Max_Disc = optimus.getUser_2().MAX_DISCOUNT;
            } else {
                if (optimus.getOrder() != null && optimus.getOrder().client != null) {
                    // Without an open order that has a client, type 6 keeps 0, and the fallback
                    // below then returns MAX_DISCOUNT.
                    Cursor cur = DL_Prices.CHECK_DiscountMethod6(product_id, optimus.getOrder().client.ClientID);

                    if (cur != null && cur.moveToFirst())
                        Max_Disc = cur.getDouble(cur.getColumnIndex("percentage"));

                    cur.close();
                }
            }


        }
        catch (Exception ex)
        {
            optimus.AddError("GET_Allowed_Discount", ex.getMessage(), ex);
        }

        // This also covers failures: when an exception occurs before any value is found, Max_Disc
        // is still 0, so MAX_DISCOUNT is returned.
        if (Max_Disc == 0.0)
            Max_Disc = optimus.getUser_2().MAX_DISCOUNT;

        return Max_Disc;
    }

    /**
     * Lists the current user's forms with option_id 40, newest first, with the location, delivery
     * place or client name for the form's for_item_id, chosen by for_option_id 31, 18 or 38. When
     * id is 38, 18 or 31 and item_id is positive, only forms for that client, delivery place or
     * location remain; any other id keeps them all. There is no try block, so errors reach the
     * caller.
     */
    public static Cursor GET_Product_Free_Action(Long id, Long item_id){
        Cursor cur = db_readonly.rawQuery("SELECT form.*, " +

                " location.name AS location_name, " +
                " delivery_place.name AS delivery_place_name, " +
                " client.name AS client_name " +
                " FROM form " +

                " LEFT JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id" +
                " AND form.for_option_id = 18 " +

                " LEFT JOIN client ON form.for_item_id = client.client_id " +
                " AND form.for_option_id = 38 " +

                " LEFT JOIN location ON form.for_item_id = location.location_id " +
                " AND form.for_option_id = 31 " +

                " WHERE form.account_id = " + optimus.getUser_2().account_id +
                " AND form.user_id = " + optimus.getUser_2().id +
                " AND form.option_id = 40 " +
                ((id > 0) && id == 38 && item_id > 0 ? " AND client.client_id = " + item_id : "") +
                ((id > 0) && id == 18 && item_id > 0 ? " AND delivery_place.delivery_place_id = " + item_id : "") +
                ((id > 0) && id == 31 && item_id > 0 ? " AND location.location_id = " + item_id : "") +
                " ORDER BY form.doe DESC", null);

        cur.getCount();

        return cur;
    }

    /**
     * Sets sync and action_id to 0 on the account's product_free_action row with this _id, but
     * only while its action_id is negative, and then broadcasts PRODUCT_FREE_ACTION_UPDATED. It
     * returns 1 even when no row matched, and 0 only when the update or the broadcast throws.
     */
    public static int Update_Product_Free_Action_View(Long id) {

        try {

            ContentValues values = new ContentValues();

            values.put("sync", 0);
            values.put("action_id", 0);

            db.update("product_free_action", values, " account_id = ? AND _id = ? AND action_id < 0 ", new String[]{Long.toString(optimus.getUser_2().account_id),Long.toString(id)});


            Common.send_broadcast("PRODUCT_FREE_ACTION_UPDATED",null,null);
            return 1;

        } catch (Exception ex) {
            optimus.AddError("Product_Action_Free_AddOrUpdate", ex.getMessage(), ex);

            return 0;
        }

    }


    /**
     * Returns the form row with this local _id and no account filter; an unknown id gives an empty
     * cursor rather than null.
     */
    public static Cursor GET_Product_Action_Free(Long id) {
        Cursor cur = null;
        try {
            cur = db_readonly.rawQuery("select * from form where _id = " + id ,null);
            cur.getCount();
        }
        catch (Exception ex)
        {
            optimus.AddError("GET_Product_Action_Free", ex.getMessage(),ex);
        }

        return cur;
    }

    /**
     * Counterpart of GET_Free_Action: it returns only active products in a category whose data,
     * with spaces removed, marks marketing_material true, matched by name words, code or barcode.
     * There is no GROUP BY, so a product in two such categories appears twice.
     */
    public static Cursor GET_Product_For_Marketing(String _SearchWord) {
        Cursor cur = null;

        try {

            StringBuilder placeholders = new StringBuilder();
            String searchWord = _SearchWord == null ? null : _SearchWord.replace("'", "''");

            if (_SearchWord == null || TextUtils.isEmpty(_SearchWord.trim())) {

            } else {
                String[] parts = searchWord.split(" ");

                for (String s : parts) {
                    if (placeholders.length() > 0)
                        placeholders.append(" AND ");

                    placeholders.append(" product.name LIKE '%"
                            + s
                            + "%' ");
                }
            }

            cur = db_readonly.rawQuery("SELECT product._id, " +
                            "product.product_id, " +
                            "product.barcode, " +
                            "product.code, " +
                            "product.name AS product_name, " +
                            "product.description " +
                            " FROM product" +
                            " INNER JOIN product_category_association ON " +
                            " product.product_id = product_category_association.product_id " +
                            " INNER JOIN product_category ON product_category_association.category_id = product_category.category_id " +
                            " WHERE product.account_id = " + optimus.getUser_2().account_id + " AND product.active "
                            + " AND product_category.data IS NOT NULL "
                            + " AND REPLACE(product_category.data, ' ', '') LIKE '%\"marketing_material\":true%' "
                            + ( _SearchWord == null || TextUtils.isEmpty(_SearchWord.trim()) ? "" :
                            " AND ((" + placeholders.toString() + ")" + " OR product.code LIKE '%" + searchWord + "%'" +
                                    " OR product.barcode LIKE '%" + searchWord + "%')")
                            + " ORDER BY product.name ASC"
                    ,
                    null);

            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError("GET_Product_For_Marketing", ex.getMessage(), ex);
        }

        return cur;
    }

    /**
     * Returns products linked as related, with the file name and url of their documents that have
     * option_id 4. A product with several such documents appears once per document. Because the
     * option test sits in WHERE, a product whose documents all have another option_id is dropped,
     * while one with no documents is kept with null file_name and url.
     */
    public static ArrayNode GET_Related(Long ProductID) {
        ArrayNode data = JsonNodeFactory.instance.arrayNode();

        try {
            String sql = "SELECT " +
                    " product._id, product.product_id, product.name, product.code, product.barcode " +
                    " , document.file_name, document.url " +
                    " FROM product_related " +
                    " INNER JOIN product ON " +
                    " product_related.product_related_id = product.product_id " +
                    " LEFT JOIN document ON " +
                    " product.product_id = document.item_id " +
                    " WHERE product_related.account_id = ? " +
                    " AND product.account_id = product_related.account_id " +
                    " AND product_related.product_id = ? AND (document.option_id IS NULL OR document.option_id = 4) ";

            Cursor cur = db_readonly.rawQuery(sql, new String[]{
                    Long.toString(optimus.getUser_2().account_id),
                    Long.toString(ProductID)
            });

            data = Common.cur2ArrayNode(cur);

            cur.close();
        }
        catch (Exception ex) {
            optimus.AddError("Product GET_Related", ex.getMessage(), ex);
        }

        return data;
    }

    /**
     * Uses the same query shape as GET_Related over product_similar, so the document rules there
     * apply to similar products as well.
     */
    public static ArrayNode GET_Similar(Long ProductID) {
        ArrayNode data = JsonNodeFactory.instance.arrayNode();

        try {
            String sql = "SELECT " +
                    " product._id, product.product_id, product.name, product.code, product.barcode " +
                    " , document.file_name, document.url " +
                    " FROM product_similar " +
                    " INNER JOIN product ON " +
                    " product_similar.product_similar_id = product.product_id " +
                    " LEFT JOIN document ON " +
                    " product.product_id = document.item_id " +
                    " WHERE product_similar.account_id = ? " +
                    " AND product.account_id = product_similar.account_id " +
                    " AND product_similar.product_id = ? AND (document.option_id IS NULL OR document.option_id = 4) ";

            Cursor cur = db_readonly.rawQuery(sql, new String[]{
                    Long.toString(optimus.getUser_2().account_id),
                    Long.toString(ProductID)
            });

            data = Common.cur2ArrayNode(cur);

            cur.close();
        }
        catch (Exception ex) {
            optimus.AddError("Product GET_Similar", ex.getMessage(), ex);
        }

        return data;
    }

    /**
     * Uses the same query shape as GET_Related over product_replacement, with the same
     * one-row-per-document and option 4 filtering.
     */
    public static ArrayNode GET_Replacement(Long ProductID) {
        ArrayNode data = JsonNodeFactory.instance.arrayNode();

        try {
            String sql = "SELECT " +
                    " product._id, product.product_id, product.name, product.code, product.barcode " +
                    " , document.file_name, document.url " +
                    " FROM product_replacement " +
                    " INNER JOIN product ON " +
                    " product_replacement.product_replacement_id = product.product_id " +
                    " LEFT JOIN document ON " +
                    " product.product_id = document.item_id " +
                    " WHERE product_replacement.account_id = ? " +
                    " AND product.account_id = product_replacement.account_id " +
                    " AND product_replacement.product_id = ? AND (document.option_id IS NULL OR document.option_id = 4) ";

            Cursor cur = db_readonly.rawQuery(sql, new String[]{
                    Long.toString(optimus.getUser_2().account_id),
                    Long.toString(ProductID)
            });

            data = Common.cur2ArrayNode(cur);

            cur.close();
        }
        catch (Exception ex) {
            optimus.AddError("Product GET_Replacement", ex.getMessage(), ex);
        }

        return data;
    }

    /**
     * Returns true when the product is listed under unlisted_articles of a store-check category
     * for this object and has not been ordered there in the last 24 hours. Categories are matched
     * by code, so any category sharing a code with CategoryID or its children counts, and
     * CategoryID 0 allows every code of the account. Errors are logged and give false.
     */
    public static Boolean GET_StoreCheck_By_Product(Long ProductID, Long ItemID, Long CategoryID, Integer OptionID) {
        Boolean result = false;

        try {
            String sql = "SELECT " +
                    " _id  " +
                    "        FROM item_data, json_each(json_extract(item_data.data, '$.store_check.categories')) c " +
                    " , json_each(json_extract(c.value, '$.unlisted_articles')) p " +
                    "        WHERE json_extract(c.value, '$.id') IN (SELECT pc.category_id " +
                    "                                                FROM product_category pc " +
                    "                                                WHERE pc.account_id = " + optimus.getUser_2().account_id +
                    "                                                AND pc.code IN (SELECT code " +
                    "                                                                     FROM  product_category " +
                    "                                                                     where account_id = " + optimus.getUser_2().account_id + (CategoryID > 0 ? " AND (category_id = " + CategoryID + " OR parent_id = " + CategoryID + ")" : "") +
                    "                                                                    GROUP BY code)" +
                    "                                         ) " +
                    "        AND item_data.account_id = " + optimus.getUser_2().account_id +
                    "        AND item_data.item_id = " + ItemID +
                    "        AND item_data.option_id =  " + OptionID +
                    "        AND NOT EXISTS (" +
                    "SELECT oi._id " +
                    " FROM order_item oi " +
                    " INNER JOIN orders o ON oi._order_id = o._id " +
                    " WHERE o.account_id = " + optimus.getUser_2().account_id +
                    " AND  oi.product_id = json_extract(p.value, '$.id') " +
                    " AND o.order_date >= (" + System.currentTimeMillis() + " - (24 * 60 * 60 * 1000))" +
                    " AND o.item_id = " + ItemID +
                    " AND o.option_id = 18) " +
                    "        AND json_extract(p.value, '$.id') = " + ProductID;

            Cursor cur = db_readonly.rawQuery(sql, null);

            if (cur.getCount() > 0) {
                result = true;
            }

            cur.close();
        } catch (Exception ex) {
            optimus.AddError("Product GET_StoreCheck_By_Product", ex.getMessage(), ex);
        }

        return result;

    }

    /**
     * Builds the store-check summary for one object: one entry per stored category with id, grp
     * flag, name, stored count and stored unlisted-article count. The entries are narrowed to
     * CategoryID and, through shared codes, to the user's allowed categories. Each entry then gets
     * its unlisted articles that were not ordered in the last 24 hours, and group entries get
     * their count replaced by the sum of their children.
     */
    public static ArrayNode GET_StoreCheck_By_Object(Integer OptionID, Long ItemID, Long CategoryID) {
        ArrayNode data = JsonNodeFactory.instance.arrayNode();

        try {
            String sql = "SELECT" +
                    " CAST(json_extract(c.value, '$.id') AS integer) AS category_id " +
                    " ,CAST(json_extract(c.value, '$.grp') AS integer) AS grp " +
                    " ,COALESCE(product_category.name, '') AS name" +
                    " ,CAST(json_array_length(c.value, '$.unlisted_articles') AS INTEGER) AS temp_unlisted_articles_count " +
                    " ,json_extract(c.value, '$.count') AS count" +
                    " FROM item_data, json_each(json_extract(item_data.data, '$.store_check.categories')) c " +
                    " LEFT JOIN product_category ON " +
                    " json_extract(c.value, '$.id') = product_category.category_id " +
                    " WHERE item_data.account_id = ? " +
                    " AND item_data.item_id = ? " +
                    " AND item_data.option_id = ? " +
                    (CategoryID > 0 ? " AND json_extract(c.value, '$.id') = " + CategoryID : "") +
                    (optimus.getUser_2().product_categories.size() > 0 ? " AND json_extract(c.value, '$.id') IN (SELECT pc.category_id " +
                            "                                                FROM product_category pc " +
                            "                                                WHERE pc.account_id = " + optimus.getUser_2().account_id +
                            "                                                AND pc.code IN (SELECT code " +
                            "                                                                     FROM  product_category " +
                            "                                                                     where account_id = " + optimus.getUser_2().account_id + (optimus.getUser_2().product_categories.size() > 0 ? " AND (category_id IN (" + TextUtils.join(",", optimus.getUser_2().product_categories) + ") OR parent_id IN (" + TextUtils.join(",", optimus.getUser_2().product_categories) + "))" : "") +
                            "                                                                    GROUP BY code)" +
                            "                                         )" : "") + " ORDER BY product_category.name ";

            Cursor cur = db_readonly.rawQuery(sql, new String[]{
                    Long.toString(optimus.getUser_2().account_id),
                    Long.toString(ItemID),
                    "18"
            });

            data = Common.cur2ArrayNode(cur);

            cur.close();

            for(JsonNode cup : data) {
                // a group category takes the summed count of its child categories
                if (cup.get("grp") != null && cup.get("grp").asInt() == 1) {
                    // Sums the counts of the other stored categories whose code belongs to a child
                    // of this group, so children with counts 4 and 6 give the group a count of 10.
                    Cursor cup_cursor = db_readonly.rawQuery("SELECT " +
                            " SUM(json_extract(c.value, '$.count')) AS count" +
                            " FROM item_data, json_each(json_extract(item_data.data, '$.store_check.categories')) c " +
                            " WHERE item_data.account_id = ? " +
                            " AND item_data.item_id = ? " +
                            " AND item_data.option_id = ? " +
                            " AND json_extract(c.value, '$.id') != " + cup.get("category_id").asLong() +
                            " AND json_extract(c.value, '$.id') IN (SELECT pc.category_id " +
                            "                                                FROM product_category pc " +
                            "                                                WHERE pc.account_id = " + optimus.getUser_2().account_id +
                            "                                                AND pc.code IN (SELECT code " +
                            "                                                                     FROM  product_category " +
                            "                                                                     WHERE account_id = " + optimus.getUser_2().account_id +
                            "                                                                    AND parent_id = " + cup.get("category_id").asLong() +
                            "                                                                     GROUP BY code)" +
                            "                                         )", new String[]{
                            Long.toString(optimus.getUser_2().account_id),
                            Long.toString(ItemID),
                            "18"
                    });

                    cup_cursor.getCount();
                    if (cup_cursor.moveToFirst()) {
                        ((ObjectNode)cup).put("count", cup_cursor.getLong(0));
                    }
                    cup_cursor.close();
                }

                // Selects the articles of this category, or of any category sharing a code with it
                // or its children, that were not ordered for this object in the last 24 hours.
                // unlisted_articles_count is the size of that list, while
                // temp_unlisted_articles_count keeps the stored total.
                String unlisted_articles = "SELECT " +
                        "        CAST(json_extract(p.value, '$.id') AS integer) AS id " +
                        "       FROM item_data, json_each(json_extract(item_data.data, '$.store_check.categories')) c " +
                        ", json_each(json_extract(c.value, '$.unlisted_articles')) p " +
                        "        WHERE json_extract(c.value, '$.id') IN (SELECT pc.category_id " +
                        "                                                FROM product_category pc " +
                        "                                                WHERE pc.account_id = " + optimus.getUser_2().account_id +
                        "                                                AND pc.code IN (SELECT code " +
                        "                                                                     FROM  product_category " +
                        "                                                                     where account_id = " + optimus.getUser_2().account_id + (cup.get("category_id").asInt() > 0 ? " AND (category_id = " + cup.get("category_id").asInt() + " OR parent_id = " + cup.get("category_id").asInt() + ")" : "") +
                        "                                                                    GROUP BY code)" +
                        "                                         ) " +
                        "        AND item_data.account_id = " + optimus.getUser_2().account_id +
                        "        AND item_data.item_id = " + ItemID +
                        "        AND item_data.option_id =  " + OptionID +
                        "        AND NOT EXISTS (" +
                        "SELECT oi._id " +
                        " FROM order_item oi " +
                        " INNER JOIN orders o ON oi._order_id = o._id " +
                        " WHERE o.account_id = " + optimus.getUser_2().account_id +
                        " AND  oi.product_id = json_extract(p.value, '$.id') " +
                        " AND o.order_date >= (" + System.currentTimeMillis() + " - (24 * 60 * 60 * 1000))" +
                        " AND o.item_id = " + ItemID +
                        " AND o.option_id = 18)";

                Cursor unlisted_articles_cursor = db_readonly.rawQuery(unlisted_articles, null);
                unlisted_articles_cursor.getCount();
                ArrayNode unlisted_articles_array = Common.cur2ArrayNode(unlisted_articles_cursor);

                ((ObjectNode)cup).put("unlisted_articles", unlisted_articles_array);
                ((ObjectNode) cup).put("unlisted_articles_count", unlisted_articles_array.size());

                unlisted_articles_cursor.close();
                }

        } catch (Exception ex) {
            optimus.AddError("Product GET_StoreCheck_By_Object", ex.getMessage(), ex);
        }

        return data;
    }

    /**
     * Picks a colour from the days since the product's last order. When the product has orders,
     * account rules in colors.Orders come first, and the first range with from <= days < to, or to
     * of 0 as an open end, wins; for 20 days, ranges {0,15} and {15,0} give the second. Otherwise
     * 0–15 days is green, 16–30 yellow, and over 30 red only when an order exists. Other cases
     * keep the default, whose leading 00 alpha pair makes it transparent.
     */
    public static String GET_Color(Product product, JsonNode colors, int NoOrdersDays) {
        String color = "#00FFFFFF";

        try {
            if (product != null && colors != null && colors.has("Orders") && product.OrderLastDate > 0) {
                for (JsonNode o : colors.get("Orders")) {
                    int from = o.get("from").asInt();
                    int to = o.get("to").asInt();

                    if (NoOrdersDays >= from && (NoOrdersDays < to || to == 0)) {
                        color = o.get("color").asText();

                        return color;
                    }
                }
            }

            // default colours by days without orders
            if (NoOrdersDays <= 15 && NoOrdersDays >= 0) {
                color = optimus.getInstance().getResources().getString(R.color.status_green);
            }

            if (NoOrdersDays <= 30 && NoOrdersDays > 15) {
                color = optimus.getInstance().getResources().getString(R.color.status_yellow);
            }

            if (NoOrdersDays > 30 && product.OrderLastDate > 0) {
                color = optimus.getInstance().getResources().getString(R.color.status_red);
            }
        } catch (Exception ex) {
            optimus.AddError("Product GET_Color", ex.getMessage(), ex);
        }

        return color;
    }

    /**
     * Looks the text up through the main product search with only_active set and no other filter,
     * so barcode, name words, code, description and alternative search text all match as
     * substrings, and the first row by name wins. The result is an order-line template with zero
     * price, quantity and discount and InputType barcode_scanner, or null when nothing matches.
     */
    public static ObjectNode GET_By_Barcode(String barcode) {
        ObjectNode data = null;

        try {
            Cursor cur = GET(barcode, false, false, 0l, 0l, 0l, false, false, 0, 0l, false, false, true);
            if (cur.moveToFirst()) {
                data = optimus.mapperTemp.createObjectNode();

                data.put("ProductID", cur.getLong(cur.getColumnIndex("product_id")));
                data.put("Name", cur.getString(cur.getColumnIndex("name")));
                data.put("Price_WS", 0);
                data.put("CategoryID", 0);
                data.put("UserDiscountPercentage", 0.0);
                data.put("Quantity", 0);
                data.put("InputType", "barcode_scanner");
                data.put("Note","");
                data.put("custom",false);
            }
            cur.close();

        } catch (Exception ex) {
            optimus.AddError("Product GET_By_Barcode", ex.getMessage(), ex);
        }

        return data;
    }

    /**
     * Returns the active placement categories whose competition products appear in the current
     * retail product activity. Non-sales products match the competition item id, and sales
     * products match the item's product_related_id. It needs an open visit, otherwise it returns
     * null, and any logged error also gives null. The activity comes from the first row of
     * DL_RetailProductActivity.GET with an empty filter; without such a row both lists stay empty
     * and the IN clauses match nothing.
     */
    public static Cursor GET_PlacementCategoriesFomPOSM() {
        try {
            if (optimus.getVisit() == null) {
                return null;
            }

            String sql = "SELECT " +
                    "delivery_place_placement_category.category_id, delivery_place_placement_category.name " +
                    " FROM delivery_place_placement_category, json_each(json_extract(delivery_place_placement_category.data, '$.Competition_Products')) " +
                    " JOIN competition_item ON competition_item.item_id = json_extract(json_each.value, '$.pID') " +
                    " WHERE delivery_place_placement_category.account_id = " +  optimus.getUser_2().account_id +
                    " AND delivery_place_placement_category.active = 1 " +
                    " AND competition_item.active =  1 ";

            List<Long> products_sales = new ArrayList<>();
            List<Long> products = new ArrayList<>();

            Cursor cursor = DL_RetailProductActivity.GET("");

            if(cursor != null && cursor.moveToFirst()) {
                String cur_data = cursor.getString(cursor.getColumnIndex("data"));

                // Activity data without a products array makes the loop throw, and the method then
                // returns null after logging.
                ArrayNode data = (ArrayNode) optimus.mapperTemp.readTree(cur_data).get("products");

                for(JsonNode obs : data) {
                    if(obs.get("sales").asBoolean())
                        products_sales.add(obs.get("id").asLong());
                    else
                        products.add(obs.get("id").asLong());
                }
            }

            if (cursor != null)
                cursor.close();

            sql += " AND (competition_item.item_id IN (" + TextUtils.join(",", products) + ")" +
                    " OR json_extract(competition_item.data, '$.product_related_id') IN (" + TextUtils.join(",", products_sales) + "))";

            sql += " GROUP BY  delivery_place_placement_category.category_id, delivery_place_placement_category.name ";

            return db.rawQuery(sql, null);
        } catch (Exception ex) {
            optimus.AddError("Product GET_CategoryPositionsFomProducts", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Returns the visit's activity products that belong to the given placement category, each with
     * quantity and price set to 0. The category's competition items are read once and then
     * searched with JsonPath for every visit product. The zeros are written into the nodes parsed
     * from the activity data, not into stored data. Without an activity row the result is an empty
     * array.
     */
    public static ArrayNode GET_POSMFromPlacementCategory(long category_id) {
        try {
            if (optimus.getVisit() == null) {
                return null;
            }

            ArrayNode products_from_visit = optimus.mapperTemp.createArrayNode();
            ArrayNode products_posm = optimus.mapperTemp.createArrayNode();

            Cursor cursor = DL_RetailProductActivity.GET("");

            if(cursor != null && cursor.moveToFirst()) {
                String cur_data = cursor.getString(cursor.getColumnIndex("data"));
                products_from_visit = (ArrayNode) optimus.mapperTemp.readTree(cur_data).get("products");
            }

            if (cursor != null)
                cursor.close();

            String sql = "SELECT competition_item.item_id AS competition_id" +
                    ", json_extract(competition_item.data, '$.product_related_id') AS product_id" +
                    " FROM delivery_place_placement_category, json_each(json_extract(delivery_place_placement_category.data, '$.Competition_Products')) " +
                    " JOIN competition_item ON competition_item.item_id = json_extract(json_each.value, '$.pID') " +
                    " WHERE delivery_place_placement_category.account_id = " +  optimus.getUser_2().account_id +
                    " AND delivery_place_placement_category.category_id = " + category_id +
                    " GROUP BY competition_item.item_id ";

            // Reads each competition item of the category once, with its related product id taken
            // from the item's data for the sales match.
            Cursor cur = db.rawQuery(sql, null);
            ArrayNode products_from_category = Common.cur2ArrayNode(cur);
            cur.close();

            for(JsonNode obs : products_from_visit) {
                boolean found_posm = false;

                // sales products match on the related product, others on the competition item
                if(obs.get("sales").asBoolean())
                    found_posm = ((JSONArray) JsonPath.parse(products_from_category.toString()).read("$.[?(@.product_id == " + obs.get("id").asLong() + ")]")).size() > 0;
                else
                    found_posm = ((JSONArray) JsonPath.parse(products_from_category.toString()).read("$.[?(@.competition_id == " + obs.get("id").asLong() + ")]")).size() > 0;

                if(found_posm) {
                    ((ObjectNode)obs).put("quantity", 0);
                    ((ObjectNode)obs).put("price", 0);
                    products_posm.add(obs);
                }
            }

            return products_posm;
        } catch (Exception ex) {
            optimus.AddError("Product GET_POSMFromPlacementCategory", ex.getMessage(), ex);
            return null;
        }
    }
}
