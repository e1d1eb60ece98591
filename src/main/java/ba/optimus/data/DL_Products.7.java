package ba.optimus.data;
import android.database.Cursor;
import android.text.TextUtils;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Product;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.JsonPath;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;

public class DL_Products {
    /**
     * Both handles are taken once, when the class loads, so dbHelper must be ready before any
     * method here is first called.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * Related products of one product in the current account, each with an option_id 4 document or
     * none. A product with several such documents appears once per document. A product whose only
     * documents have another option_id is dropped. Returns an empty array on error.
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

            data = (ArrayNode) Common.cur2ArrayNode(cur);

            cur.close();
        }
        catch (Exception ex) {
            optimus.AddError("Product GET_Related", ex.getMessage(), ex);
        }

        return data;
    }

    /**
     * Same shape and rules as GET_Related, read from product_similar.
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

            data = (ArrayNode) Common.cur2ArrayNode(cur);

            cur.close();
        }
        catch (Exception ex) {
            optimus.AddError("Product GET_Similar", ex.getMessage(), ex);
        }

        return data;
    }

    /**
     * Same shape and rules as GET_Related, read from product_replacement.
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

            data = (ArrayNode) Common.cur2ArrayNode(cur);

            cur.close();
        }
        catch (Exception ex) {
            optimus.AddError("Product GET_Replacement", ex.getMessage(), ex);
        }

        return data;
    }

    /**
     * Returns true when the product is among the unlisted_articles of a store-check category of
     * this item/option, and no order of this item with option_id 18 in the last 24 hours contains
     * it. Categories match by code, not id. A CategoryID above 0 limits the codes to that category
     * and its direct children; 0 or less leaves only the account filter. A null argument throws,
     * which is logged and gives false.
     */
    public static Boolean GET_StoreCheck_By_Product(Long ProductID, Long ItemID, Long CategoryID, Integer OptionID) {
        Boolean result = false;

        try {
            // The order cutoff is built from the Java clock at the moment the string is made:
            // 24*60*60*1000 = 86,400,000 ms before now. orders.order_date must therefore be in
            // epoch milliseconds.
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
     * Category rows always read option_id 18, bound as a string; OptionID only filters the
     * unlisted-article query further down. Each row gets unlisted_articles (product ids) and
     * unlisted_articles_count. temp_unlisted_articles_count is the raw JSON length, before
     * products ordered in the last 24 hours are removed, so the two counts can differ.
     */
    public static ArrayNode GET_StoreCheck_By_Object(Integer OptionID, Long ItemID, Long CategoryID) {
        ArrayNode data = JsonNodeFactory.instance.arrayNode();

        try {
            // When the user has product_categories, only categories sharing a code with one of
            // them or with one of their direct children are listed. An empty list means no
            // restriction. Names come from product_category and become '' when no row joins.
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

            data = (ArrayNode) Common.cur2ArrayNode(cur);

            cur.close();

            // Rows are edited in place, which relies on cur2ArrayNode producing object nodes.
            for(JsonNode cup : data) {
                // a group category takes the summed count of its child categories
                if (cup.get("grp") != null && cup.get("grp").asInt() == 1) {
                    // Sums the counts of the other categories whose code matches a direct child of
                    // this group, excluding the group's own row. The aggregate always returns one
                    // row, so with no children the count is still overwritten, from a NULL sum.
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

                // Same rules as GET_StoreCheck_By_Product, but lists every matching product for
                // this category (its id and its children's codes). A category_id of 0 or less
                // drops the category filter.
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
                ArrayNode unlisted_articles_array = (ArrayNode) Common.cur2ArrayNode(unlisted_articles_cursor);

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
     * Returns a colour string for how long the product has gone without orders. The default
     * "#00FFFFFF" has alpha 00, so it is fully transparent.
     */
    public static String GET_Color(Product product, JsonNode colors, int NoOrdersDays) {
        String color = "#00FFFFFF";

        try {
            if (product != null && colors != null && colors.has("Orders") && product.OrderLastDate > 0) {
                // Configured bands apply only to products that have been ordered, and the first
                // match wins. from is inclusive and to is exclusive, with to == 0 meaning
                // open-ended. Example: {from:10,to:20} covers 10 to 19 days, and 20 falls to the
                // next band.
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
                color = optimus.getInstance().getResources().getString(2131034224);
            }

            // Fallback bands: 0 to 15 and 16 to 30 days apply even to products never ordered. Over
            // 30 days applies only after an order; otherwise the colour stays transparent, as it
            // does for negative days.
            if (NoOrdersDays <= 30 && NoOrdersDays > 15) {
                color = optimus.getInstance().getResources().getString(2131034813);
            }

            if (NoOrdersDays > 30 && product.OrderLastDate > 0) {
                color = optimus.getInstance().getResources().getString(2131034769);
            }
        } catch (Exception ex) {
            optimus.AddError("Product GET_Color", ex.getMessage(), ex);
        }

        return color;
    }

    /**
     * Returns null when the cursor is empty or on error. Only the first row is used, and the rest
     * of the fields are zero defaults for a new barcode-scanned entry.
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
     * Returns an open cursor that the caller must close, or null with no visit or on error. Lists
     * active placement categories holding an active competition item that is either a non-sales
     * visit product or related, via product_related_id, to a sales visit product.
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

                // Only the first activity row is read. A missing "products" key makes the loop
                // throw, so the method logs and returns null.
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

            // With no retail activity both lists are empty and SQLite treats "IN ()" as false, so
            // no categories are returned.
            sql += " AND (competition_item.item_id IN (" + TextUtils.join(",", products) + ")" +
                    " OR json_extract(competition_item.data, '$.product_related_id') IN (" + TextUtils.join(",", products_sales) + "))";

            // A category reached through several products would repeat; grouping returns it once.
            sql += " GROUP BY  delivery_place_placement_category.category_id, delivery_place_placement_category.name ";

            Cursor cur = db.rawQuery(sql, null);

            return cur;
        } catch (Exception ex) {
            optimus.AddError("Product GET_CategoryPositionsFomProducts", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Returns the visit's products linked to this placement category, or null with no visit or on
     * error. The category query does not check the active flags.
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

            Cursor cur = db.rawQuery(sql, null);
            ArrayNode products_from_category = (ArrayNode) Common.cur2ArrayNode(cur);

            // With no activity row the list stays empty and so does the result.
            for(JsonNode obs : products_from_visit) {
                boolean found_posm = false;

                // sales products match on the related product, others on the competition item
                if(obs.get("sales").asBoolean())
                    found_posm = ((JSONArray) JsonPath.parse(products_from_category.toString()).read("$.[?(@.product_id == " + obs.get("id").asLong() + ")]")).size() > 0;
                else
                    found_posm = ((JSONArray) JsonPath.parse(products_from_category.toString()).read("$.[?(@.competition_id == " + obs.get("id").asLong() + ")]")).size() > 0;

                // The returned nodes are the objects parsed from the activity data, reset to
                // quantity 0 and price 0.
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
