package ba.optimus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

public class DL_Products {

    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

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

            while (assignments.moveToNext()) {

                JsonNode p = optimus.mapperTemp.readTree(assignments.getString(assignments.getColumnIndex("parameters")));

                if (p.get("DeliveryPlaces") != null) {
                    ArrayNode DeliveryPlaces = (ArrayNode) p.get("DeliveryPlaces");
                    boolean match = false;
                    java.util.Date startDate = new java.util.Date(p.get("startDate").asLong());
                    java.util.Date endDate = new java.util.Date(p.get("endDate").asLong());

                    if (((startDate.getTime() <= (new java.util.Date(System.currentTimeMillis())).getTime() && endDate.getTime() >= (new java.util.Date(System.currentTimeMillis())).getTime()) || p.get("startDate").asLong() == 0 || p.get("endDate").asLong() == 0))
                        for (JsonNode dp: DeliveryPlaces) {
                            if (dp.get("dpID").asLong() == optimus.getOrder().delivery_place.DeliveryPlaceID) {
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

            assignments.close();
        } catch (Exception ex) {
            optimus.AddError("Product GET_Assortments", ex.getMessage(), ex);
        }


        return jroot;

    }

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

        if (Max_Disc == 0.0)
            Max_Disc = optimus.getUser_2().MAX_DISCOUNT;

        return Max_Disc;
    }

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

}
