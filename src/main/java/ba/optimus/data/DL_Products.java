package ba.optimus.data;

import android.database.Cursor;
import android.text.TextUtils;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

// Product data queries: categories, child category trees, brand and product type lists.
public class DL_Products  {

    /**
     * Both handles are fetched once, when the class loads, so optimus.dbHelper must already exist
     * before any method here is first called.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();


    public static Cursor GET_Categories(String query, Long parentID) {
        Cursor mCursor = null;
        try {
            // The LEFT JOIN keeps categories that have no products; their ProductCount is 0. An
            // empty query matches every name.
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
            // getCount() makes the query run here, inside the try, so SQL errors are logged
            // through AddError rather than surfacing later when the caller reads the cursor. On
            // any error the method returns null, so callers must check for null.
            mCursor.getCount();
        }
        catch (Exception e) {
            optimus.AddError("GET_Categories", e.getMessage(), e);
        }
        return mCursor;
    }

    public static Cursor GET_Categories() {
        Cursor mCursor = null;
        try {
            // Lists every active category of the account, with no parent, name or per-user
            // category filter.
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

    public static Cursor GET_Parent_Categories(String query) {
        Cursor mCursor = null;
        try {
            // ProductCount is fixed at 0 so the cursor has the same columns as GET_Categories.
            // Only categories with type_id 1 are returned.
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
     * Returns one object per category in the tree, with category_id, parent_id and name. The
     * result is empty, never null, when nothing matches or when an error is logged.
     */
    public static ArrayNode GET_Child_Categories(Long categoryID) {
        ArrayNode retValue = JsonNodeFactory.instance.arrayNode();
        try {
            // Recursive walk down from one root category. The root must have parent_id 0, belong
            // to the user's account and be active. An inactive category stops the walk, so its
            // whole subtree is left out. If no row matches the root, the result is an empty array.
            Cursor mCursor = db_readonly.rawQuery("WITH RECURSIVE tree AS (" +
                    "    SELECT category_id, parent_id, name " +
                    "        FROM product_category t1 " +
                    "        WHERE parent_id = 0 " +
                    "        AND t1.account_id = ? " +
                    "        AND t1.category_id = ? " +
                    "        AND t1.active " +
                    "    UNION ALL " +
                    "    SELECT t2.category_id, t2.parent_id, t3.name " +
                    "        FROM product_category t2 " +
                    "        INNER JOIN tree AS t3 ON (t2.parent_id = t3.category_id) " +
                    "        AND t2.account_id = ? " +
                    "        AND t2.active " +
                    " ) SELECT * FROM tree ORDER BY parent_id ", new String[] {Long.toString(optimus.getUser_2().account_id), Long.toString(categoryID), Long.toString(optimus.getUser_2().account_id)});
            mCursor.getCount();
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
	
	
    public static Cursor GET_Brands(String query, boolean ChekIsSell, boolean ChekInActiveDiscount, boolean checkDiscount, boolean checkPrice, long categoryID, long assortmentID) {
        Cursor mCursor = null;

        try {
            ArrayList<Long> productsIN = new ArrayList<>();
            if (assortmentID > 0) {
                Cursor curs = db_readonly.rawQuery("SELECT * FROM product_assortment WHERE account_id = ? AND active = 1 AND assortment_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id), Long.toString(assortmentID)});
                if (curs.moveToFirst()) {
                    try {
                        // Only the first matching assortment row is read. Its "Products" array
                        // supplies the product ids through the "pID" field. A parse error is
                        // logged and leaves productsIN as it was.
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

                        // Dates are epoch milliseconds, and 0 means unbounded on that side. With
                        // start_date = 0 and end_date = 0 the discount is always current. A start
                        // in the future or an end in the past skips the row.
                        if ((start_date != 0 && start_date > System.currentTimeMillis()) || (end_date != 0 && end_date < System.currentTimeMillis()))
                            continue;

                        ObjectMapper mapper = new ObjectMapper();

                        boolean fnd = false;
                        // A discount counts only when the current user's id appears as "UserID" in
                        // its users array. A parse error or a missing field in one row is logged,
                        // and the loop moves on to the next row.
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

            // The result lists active brands of the account that have at least one active product
            // passing every enabled filter. The query text matches either the product name or the
            // brand name.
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
            mCursor.getCount();
        }
        catch (Exception e) {
            optimus.AddError("Product GET_Brands", e.getMessage(), e);
        }

        return mCursor;
    }

    /**
     * The same assortment and discount product sets are built as in GET_Brands, and they follow
     * the same rule that an empty set matches nothing.
     */
    public static Cursor GET_Product_Types(String query, boolean ChekIsSell, boolean ChekInActiveDiscount, boolean checkDiscount, boolean checkPrice, long categoryID, long assortmentID, long brandID) {
        Cursor mCursor = null;

        try {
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

            // Same filters as GET_Brands, grouped by product type. A brandID above 0 also
            // restricts results to products of that brand.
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

}
