package ba.optimus.data;
import android.database.Cursor;
import android.text.TextUtils;
import ba.optimus.helpers.optimus;
import ba.optimus.models.OrderItem;
import ba.optimus.models.User;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DL_Products {
    /**
     * This is set when the class loads, so optimus.dbHelper must be ready before the first call.
     */
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * Returns an open cursor over product rows, or null if anything fails; the caller closes it.
     * All Boolean and Long arguments must be non-null, since unboxing a null throws inside the try
     * and yields null. sort_order 0 to 6 picks an ordering; any other value leaves the rows
     * unordered.
     */
    public static Cursor GET(String q, Boolean prices, Boolean actions, Long CategoryID, Long BrandID, Long TypeID, Boolean already_ordered, Boolean show_restricted, int sort_order, Long assortment_id, Boolean store_check, Boolean filter_by_order, Boolean only_active){
        Cursor dr_tmp = null;
        try {
            // A temporary user takes precedence over the logged-in user for account and category
            // filtering.
            User user = (optimus.tempUser != null) ? optimus.tempUser : optimus.currentUser;

            ArrayList<Long> product_ids_by_assortment = new ArrayList<Long>();
            ArrayList<Long> product_ids_by_discount = new ArrayList<Long>();
            ArrayList<Long> product_ids_by_order = new ArrayList<Long>();

           // The order filter is applied later only when an order exists. Without one, this flag
           // adds no restriction.
           if (filter_by_order){
               if (optimus.getOrder() != null)
                   for (OrderItem oit : optimus.getOrder().items) {
                       product_ids_by_order.add(Long.valueOf(oit.ProductID));
                   }
           }
           // Assortment resolution runs in order and stops once assortment_id is non-zero. First
           // comes the order type's first assortment, then the newest restricted assortment of the
           // order's client.
           if(assortment_id == 0 && optimus.getOrder() != null && optimus.mapperTemp.readTree(optimus.getOrder().Relations).has("OrderTypeID") && (!optimus.getUser_2().JOINED)){
                Cursor order_type = db_readonly.rawQuery("SELECT * FROM order_type WHERE order_type_id = " + optimus.mapperTemp.readTree(optimus.getOrder().Relations).get("OrderTypeID").asLong() + " LIMIT 1" , null);
                if(order_type.moveToFirst()){
                    JsonNode node = optimus.mapperTemp.readTree(order_type.getString(order_type.getColumnIndex("data")));

                    if(node.has("assortments") && node.get("assortments").size()>0)
                        assortment_id = node.get("assortments").get(0).asLong();
                }
                order_type.close();
            }

           // The client's assortment is found by a text match of ':' plus ItemID inside the stored
           // parameters.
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

            if(assortment_id != 0 && !optimus.getUser_2().JOINED) {
                Cursor dr_assort;

                // Only the "Products" array is read; an entry's pID becomes an allowed id. A parse
                // error is logged, and the ids gathered so far are kept.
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

            // JOINED users take the products of every active assortment named by any order type of
            // the account. Because of the warehouse join, the same ids can be added many times,
            // which the IN list tolerates.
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

            if(show_restricted) {
                Cursor dt = db_readonly.rawQuery("SELECT * FROM discount_user_product WHERE account_id = ? AND active = 1 ", new String[]{Long.toString(user.account_id)});
                while (dt.moveToNext()) {
                    try {
                        Long from = dt.getLong(dt.getColumnIndex("start_date"));
                        Long to = dt.getLong(dt.getColumnIndex("end_date"));
                        // A start or end of 0 means that side is open, so start 0 and end 0 is
                        // always active. Rows outside their window are skipped.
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

            // When the account defines a non-empty already_ordered endpoint URL, the local
            // order-history join is not used.
            if (already_ordered && user.account_data != null && user.account_data.has("end_points") && user.account_data.get("end_points").has("already_ordered") && user.account_data.get("end_points").get("already_ordered").has("url") && !"".equals(user.account_data.get("end_points").get("already_ordered").get("url").asText()))
                already_ordered = false;

            // The client clause matches orders placed for the client directly or for one of its
            // delivery places (c2). It and the delivery place clause apply only when the order
            // joins are present.
            String clientRestriction = " ";
            if(optimus.getOrder() != null && optimus.getOrder().client != null)
                clientRestriction = " AND (client.client_id = " + ((optimus.getOrder() != null)? optimus.getOrder().client.ClientID : optimus.getVisit().client.ClientID) + 
                                    " OR c2.client_id = " + ((optimus.getOrder() != null)? optimus.getOrder().client.ClientID : optimus.getVisit().client.ClientID) +")";
            else if(optimus.getVisit() != null && optimus.getVisit().client != null)
                clientRestriction = " AND (client.client_id = " + ((optimus.getOrder() != null)? optimus.getOrder().client.ClientID : optimus.getVisit().client.ClientID) +
                        " OR c2.client_id = " + ((optimus.getOrder() != null)? optimus.getOrder().client.ClientID : optimus.getVisit().client.ClientID) +")";
            String deliveryPlaceRestriction = " ";

            if(optimus.getOrder() != null && optimus.getOrder().delivery_place != null)
                deliveryPlaceRestriction = " AND delivery_place.delivery_place_id = " + ((optimus.getOrder() != null)? optimus.getOrder().delivery_place.DeliveryPlaceID : optimus.getVisit().delivery_place.DeliveryPlaceID);
            else if(optimus.getVisit() != null && optimus.getVisit().delivery_place != null)
                deliveryPlaceRestriction = " AND delivery_place.delivery_place_id = " + ((optimus.getOrder() != null)? optimus.getOrder().delivery_place.DeliveryPlaceID : optimus.getVisit().delivery_place.DeliveryPlaceID);

            // quotes are doubled so the search text stays inside the LIKE literals
            String q_sql = (q != null) ? q.replace("'", "''") : null;

            StringBuilder name_query = new StringBuilder();
            // Each space-separated word must appear in the name, so "milk 1l" needs both '%milk%'
            // and '%1l%'. Code, barcode, description and alternative_search instead match the
            // whole phrase. Two spaces in a row give an empty word, whose '%%' matches any name.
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

            // The category join can repeat a product, and so can the order joins; the GROUP BY
            // below collapses them. The order joins are INNER, so already_ordered and sorts 3 and
            // 4 list only products that appear in some order. option_id decides which table
            // item_id refers to: 38 client, 18 delivery place, 31 location.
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

            // Sort 5 keeps products with no order for this order's client or delivery place. The
            // LEFT JOIN keeps every product, and the HAVING below drops those with a matching
            // order. With no order, the ids become 0, nothing matches, and every product stays.
            if(sort_order == 5){
                query +=    " LEFT JOIN order_item oi ON product.product_id = oi.product_id " +
                        " LEFT JOIN orders o ON oi.order_id = o.order_id AND " +
                        " ((o.option_id = 38 AND o.item_id = "+ ((optimus.getOrder() != null && optimus.getOrder().client != null)? optimus.getOrder().client.ClientID : 0L) + ") OR " +
                        " (o.option_id = 18 AND o.item_id = "+ ((optimus.getOrder() != null && optimus.getOrder().delivery_place != null)? optimus.getOrder().delivery_place.DeliveryPlaceID : 0L) + ")) ";
            }

            // With SQLite, bare columns next to MAX() come from the row holding the maximum, so
            // for sorts 3 and 4 orders.order_date is each product's latest order date.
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
                            "                                          AND o.item_id = item_id " +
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

            dr_tmp = db_readonly.rawQuery(query, null);
            // runs the query now so that errors are reported here
            dr_tmp.getCount();
        }catch (Exception e){
            optimus.AddError("Product GET", e.getMessage(), e);
        }
        // This is null if building or running the query threw.
        return dr_tmp;
    }
}
