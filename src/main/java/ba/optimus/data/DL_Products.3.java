package ba.optimus.data;

import android.database.Cursor;
import android.text.TextUtils;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Discount;
import ba.optimus.models.Document;
import ba.optimus.models.Product;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class DL_Products {
    /**
     * This is set once when the class is first used, so dbHelper must be ready before any call
     * into this class.
     */
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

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
            // GROUP BY keeps one row per product even if the uom join yields duplicates. Only the
            // first row is read.
            cur = db_readonly.rawQuery(
                    "SELECT product.*, uom.name AS UOMName " +
                            " FROM product " +
                            " LEFT JOIN uom ON  product.uom_id = uom.uom_id " +
                            " WHERE product.product_id = ? GROUP BY product.product_id "
                    , new String[]{
                            Long.toString(product_id)
                    });

            // If the product does not exist, nothing else is queried and null is returned.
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

                // If the data column cannot be read as JSON, the exception is swallowed and data
                // and note keep their initial values.
                try {
                    String data = cur.getString(cur.getColumnIndex("data"));
                    product.data = optimus.mapperTemp.readTree(data);

                    // A missing note falls back to an empty object node, so callers always get a
                    // node when parsing succeeded.
                    product.note = product.data.has("note") ? product.data.get("note") : optimus.mapperTemp.createObjectNode();
                }
                catch (Exception ex) {

                }

                cur.close();

                // Categories and brands are collected first because the discount queries below
                // build their IN lists from them.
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

                // Without ids, client_id and delivery_place_id compare against 0, so only general
                // rows match. A from_date or to_date of 0 means no limit. The warehouse filter is
                // added only when the open order has a warehouse, and rows without a warehouse
                // always qualify.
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

                // Each row is read while WS_Base is still zero, so the first row with a non-zero
                // ws_base fills the whole record. After that, a row only overrides prices and
                // dates if its from_date, client_id or delivery_place_id is above zero. Because of
                // the ORDER BY, the last such row wins. Example: with a row for client 5 and then
                // a general row (client 0, no dates, no place), the first row fills everything and
                // the general row changes nothing.
                while (cur.moveToNext()) {
                    if (product.PriceList.WS_Base == 0) {
                        product.PriceList.Price_RT = cur.getDouble(cur.getColumnIndex("price_rt"));
                        product.PriceList.Price_WS = cur.getDouble(cur.getColumnIndex("price_ws"));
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

                // When no client id is given the client filter becomes -1, so no group discount
                // matches. Rows with delivery_place_id 0 apply to every place. The ORDER BY with
                // LIMIT 1 prefers a row for the given delivery place.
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

                // This follows the same client, place and product/category/brand rules as the
                // discount group query. In addition, a start_date or end_date of 0 leaves that
                // side of the window open.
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

                // Up to five client discounts per product. They are always used as their sum.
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

                // The ORDER BY fixes the order in which rules are checked. This matters where only
                // the first match or the last overwrite counts. Without a client id, only rules
                // with client_id 0 are loaded.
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

                    // A rule whose data does not parse is still added, just without data.
                    try {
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

                switch (optimus.getUser_2().DISCOUNT_TYPE) {
                    // every discount is calculated on the full price and summed up
                    case 1: {
                        // Every source is taken from the full price and summed. Example: Price_WS
                        // 100 with a group of 10, client discounts of 5 and a price-list value of
                        // 2 gives 17.
                        DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (product.PriceList.DiscountGroupPercentage / 100);
                        DiscountPercentage_WS_Temp += product.PriceList.Price_WS * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                        DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (product.PriceList.DiscountGroupActionPercentage / 100);
                        DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (product.PriceList.DiscountPerecentage / 100);

                        // The order client discount is used only when all the other sources add up
                        // to zero.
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
                        // Each step works on what is left after the previous ones, so the order of
                        // the steps changes the result. Example: Price_WS 100 with a group of 10
                        // and client discounts of 5 gives 10 + 90 × 0.05 = 14.5.
                        DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * (product.PriceList.DiscountGroupPercentage / 100);
                        DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                        DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * (product.PriceList.DiscountGroupActionPercentage / 100);
                        DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * (product.PriceList.DiscountPerecentage / 100);

                        // Unlike type 1, the order client discount is always compounded here when
                        // it is above zero, not only as a fallback.
                        if ((optimus.getOrder() != null) && (optimus.getOrder().client != null) && (optimus.getOrder().client.DiscountPercentage > 0)) {
                            DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * (optimus.getOrder().client.DiscountPercentage / 100);
                        }

                        DiscountPercentage_RT_Temp += (product.PriceList.Price_RT - DiscountPercentage_WS_Temp) * (product.PriceList.DiscountGroupPercentage / 100);
                        DiscountPercentage_RT_Temp += (product.PriceList.Price_RT - DiscountPercentage_WS_Temp) * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                        DiscountPercentage_RT_Temp += (product.PriceList.Price_RT - DiscountPercentage_WS_Temp) * (product.PriceList.DiscountGroupActionPercentage / 100);
                        DiscountPercentage_RT_Temp += (product.PriceList.Price_RT - DiscountPercentage_WS_Temp) * (product.PriceList.DiscountPerecentage / 100);

                        if ((optimus.getOrder() != null) && (optimus.getOrder().client != null) && (optimus.getOrder().client.DiscountPercentage > 0)) {
                            DiscountPercentage_RT_Temp += (product.PriceList.Price_RT - DiscountPercentage_WS_Temp) * (optimus.getOrder().client.DiscountPercentage / 100);
                        }

                        break;
                    }
                    // no discount
                    case 4:
                        break;
                    // only the highest discount applies
                    case 8: {
                        DiscountPercentage_WS_Temp = 0.0;
                        DiscountPercentage_RT_Temp = 0.0;

                        double DiscountPercentage_WS_Temp_2 = 0.0;

                        // The running value in DiscountPercentage_WS_Temp_2 holds the best
                        // percentage so far. Because the comparison is strict, an earlier source
                        // keeps the lead when a later one is equal. The price-list percentage is
                        // not considered in this type.
                        if ((product.PriceList.DiscountGroupPercentage > 0) && (DiscountPercentage_WS_Temp_2 < product.PriceList.DiscountGroupPercentage)) {
                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * (product.PriceList.DiscountGroupPercentage / 100);
                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * (product.PriceList.DiscountGroupPercentage / 100);
                            DiscountPercentage_WS_Temp_2 = product.PriceList.DiscountGroupPercentage;
                        }

                        // Client product discounts are ranked by ClientDiscount1 alone, but the
                        // amount applied is the sum of all five.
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

                        if (product.discount.size() > 0) {
                            // Only rules for the given client that name a category of this product
                            // compete here, with discount_from as their percentage.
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

                        // In type 9 the order client discount is added whenever an order with a
                        // client exists, even when it is zero.
                        if ((optimus.getOrder() != null) && (optimus.getOrder().client != null)) {
                            DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (optimus.getOrder().client.DiscountPercentage / 100);
                            DiscountPercentage_RT_Temp += product.PriceList.Price_RT * (optimus.getOrder().client.DiscountPercentage / 100);
                        }

                        // This is the combined percentage of the summed sources on the base price,
                        // rounded to six decimals. Example: 17 off a base of 100 gives 17.0. Mode
                        // 0 compares rules against it and mode 1 adds to it.
                        Double DiscountPercentage_WS_Temp_3 = (Math.round(((DiscountPercentage_WS_Temp / product.PriceList.Price_WS_BASE) * 100) * 1000000) / 1000000.0);
                        Double DiscountPercentage_RT_Temp_2 = 0.0;

                        if (product.discount.size() > 0) {
                            // Whole days between order date and payment date, counted as
                            // milliseconds divided by 86,400,000 and truncated toward zero.
                            // Example: 36 hours gives 1. The order is used here without a null
                            // check, so a non-empty discount list requires an open order.
                            int diff_payment_delay = (int)((optimus.getOrder().PaymentDate - optimus.getOrder().OrderDate) / (1000 * 60 * 60 * 24));
                            int diff_delivery_delay = (int)((optimus.getOrder().DeliveryDate - optimus.getOrder().OrderDate) / (1000 * 60 * 60 * 24));

                            for (Discount item1 : product.discount) {
                                // In every filter below, zero in an id field or an upper bound
                                // means no limit. The from bounds pass at equality and the to
                                // bounds pass at equality too.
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

                                // Mode 0 keeps only a rule whose discount_from is above the
                                // running percentage, so the highest one wins. Modes 1 to 3 stop
                                // at the first rule that passes the filters, so the rule order
                                // from the discount query decides which one applies.
                                if (item1.calculation_mode == 0) {
                                    if (item1.discount_from > DiscountPercentage_WS_Temp_3) {
                                        DiscountPercentage_WS_Temp_3 = item1.discount_from;
                                        DiscountPercentage_WS_Temp = product.PriceList.Price_WS * DiscountPercentage_WS_Temp_3 / 100;
                                        DiscountPercentage_RT_Temp_2 = item1.discount_from;
                                        DiscountPercentage_RT_Temp = product.PriceList.Price_WS * DiscountPercentage_RT_Temp_2 / 100;
                                    }
                                }
                                // modes 1 to 3 apply only the first matching discount
                                else if (item1.calculation_mode == 1) {
                                    // Mode 1 adds the rule percentage on top of the combined
                                    // percentage. Example: 17 plus a rule of 5 gives 22% of
                                    // Price_WS.
                                    DiscountPercentage_WS_Temp = product.PriceList.Price_WS * (DiscountPercentage_WS_Temp_3 + item1.discount_from) / 100;
                                    DiscountPercentage_RT_Temp = product.PriceList.Price_RT * (DiscountPercentage_RT_Temp_2 + item1.discount_from) / 100;
                                    break;
                                }
                                else if (item1.calculation_mode == 2) {
                                    DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * (item1.discount_from / 100);
                                    DiscountPercentage_RT_Temp += (product.PriceList.Price_RT - DiscountPercentage_WS_Temp) * item1.discount_from / 100;
                                    break;
                                }
                                else if (item1.calculation_mode == 3) {
                                    // Mode 3 replaces everything before it with the rule
                                    // percentage alone.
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
                        // Types 10 and 11 ignore the discount group and the price-list percentage.
                        // They start from the order client discount only.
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
                            int diff_payment_delay = (int)((optimus.getOrder().PaymentDate - optimus.getOrder().OrderDate) / (1000 * 60 * 60 * 24));
                            int diff_delivery_delay = (int)((optimus.getOrder().DeliveryDate - optimus.getOrder().OrderDate) / (1000 * 60 * 60 * 24));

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

                                // Every rule that passes the filters adds its discount_from, and
                                // the amount is recomputed from the running sum. Example: rules of
                                // 3 and 2 give 5% of the price, which replaces the order client
                                // discount set above.
                                discount_percentage += item1.discount_from;

                                DiscountPercentage_WS_Temp = product.PriceList.Price_WS * discount_percentage / 100;
                                DiscountPercentage_RT_Temp = product.PriceList.Price_RT * discount_percentage / 100;
                            }
                        }

                        // If ClientDiscount1 or ClientDiscount2 is set, the sum of all five client
                        // product discounts replaces whatever the rules produced.
                        if (product.PriceList.ClientDiscount1 > 0 || product.PriceList.ClientDiscount2 > 0) {
                            DiscountPercentage_WS_Temp = product.PriceList.Price_WS * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                            DiscountPercentage_RT_Temp = product.PriceList.Price_RT * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                        }

                        // The action percentage is the last step in types 10 and 11. Type 10 takes
                        // it from the price left after the earlier discounts. Type 11 takes it
                        // from the full price and adds it.
                        if (product.PriceList.DiscountGroupActionPercentage > 0 && optimus.getUser_2().DISCOUNT_TYPE == 10) {
                            DiscountPercentage_WS_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * (product.PriceList.DiscountGroupActionPercentage / 100);
                            DiscountPercentage_RT_Temp += (product.PriceList.Price_WS - DiscountPercentage_WS_Temp) * (product.PriceList.DiscountGroupActionPercentage / 100);
                        }
                        if (product.PriceList.DiscountGroupActionPercentage > 0 && optimus.getUser_2().DISCOUNT_TYPE == 11) {
                            DiscountPercentage_WS_Temp += product.PriceList.Price_WS * (product.PriceList.DiscountGroupActionPercentage / 100);
                            DiscountPercentage_RT_Temp += product.PriceList.Price_WS * (product.PriceList.DiscountGroupActionPercentage / 100);
                        }
                        break;
                    }
                    // later discounts replace earlier ones; price list and client discounts only as fallback
                    default: {
                        // Precedence is action over client product discounts over discount group.
                        // The price-list percentage and then the order client discount fill in
                        // only while the amount is still zero.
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

                // The stored percentage comes from the amount relative to the undiscounted base,
                // rounded to six decimals. Example: an amount of 1 on a base of 3 gives 33.333333.
                // A zero base price makes every amount zero, so 0/0 gives NaN and Math.round turns
                // it into 0.
                Double DiscountPercentage_WS_Temp_4 = Math.round(((DiscountPercentage_WS_Temp / product.PriceList.Price_WS_BASE) * 100) * 1000000) / 1000000.0;
                Double DiscountPercentage_RT_Temp_3 = Math.round(((DiscountPercentage_RT_Temp / product.PriceList.Price_RT_BASE) * 100) * 1000000) / 1000000.0;

                // The amounts are taken off only after both percentages are computed.
                // DiscountPerecentage is then overwritten with the total effective percentage,
                // although every branch above read it as the price-list percentage. Any new step
                // that needs the price-list value must run before this line.
                product.PriceList.Price_WS -= DiscountPercentage_WS_Temp;
                product.PriceList.DiscountPerecentage = DiscountPercentage_WS_Temp_4;

                product.PriceList.Price_RT -= DiscountPercentage_RT_Temp;
                product.PriceList.DiscountPerecentage_RT = DiscountPercentage_RT_Temp_3;

                // Only the newest active document for the product is attached.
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

                // This is an aggregate without GROUP BY, so it always returns exactly one row.
                // With no matching orders the sums are NULL. Because MAX(doe) is the only min/max
                // aggregate, SQLite takes the bare columns price_ws, user_discount_percentage and
                // quantity from the row with the latest doe.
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

                if (cur.moveToFirst()) {
                    product.OrderTotal = cur.getDouble(0);
                    // OrderCount receives the summed quantity in column 2, not a count of orders.
                    product.OrderCount = cur.getInt(2);
                    product.OrderLastDate = cur.getLong(3);
                    product.LastPrice = cur.getDouble(4);
                    product.LastDiscount = cur.getDouble(5);
                    product.LastQuantity = cur.getDouble(6);
                }

                cur.close();

                // unlisted_by_store_check is assigned inside the condition, so it is set only when
                // STORE_CHECK is on and the open order has a delivery place. The first selected
                // category is passed, or 0 when none is selected.
                if (optimus.getUser_2().STORE_CHECK && (optimus.getOrder() != null && optimus.getOrder().delivery_place != null && (product.unlisted_by_store_check = GET_StoreCheck_By_Product(product_id, optimus.getOrder().delivery_place.DeliveryPlaceID, optimus.getOrder().selected_category_list.size() > 0 ? optimus.getOrder().selected_category_list.get(0).longValue() : 0L, 18)))) {
                    product.store_check_color = optimus.getInstance().getResources().getString(2131034769);
                }

                // The first package entry always stands for single units, with package id 0 and
                // quantity 1. Real packages are added only when the payment method data holds
                // distinct_quantity and it is false. A missing key adds none.
                if (optimus.getOrder() != null && optimus.getOrder().client != null) {
                    ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                    objectNode.put("package_id", 0L);
                    objectNode.put("package_code", "");
                    objectNode.put("package_quantity", 1L);
                    objectNode.put("selected", false);
                    product.packages.add(objectNode);

                    ObjectNode paymentMethodNode = DL_Additional.GET_PaymentMethod(optimus.getOrder().PaymentMethodID);
                    if (paymentMethodNode != null && paymentMethodNode.get("data") != null && !TextUtils.isEmpty(paymentMethodNode.get("data").asText())) {
                        // If the payment method data does not parse, the error is swallowed and
                        // only the single-unit entry remains.
                        try {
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

                // Stock per warehouse is read as a whole number, limited to warehouses of the
                // current account.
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

                cur = db_readonly.rawQuery(
                        " SELECT * FROM product_type " +
                                " WHERE account_id = " + optimus.getUser_2().account_id + " AND product_type_id = " + product.TypeID + " LIMIT 1 "
                        , null);

                // With LIMIT 1 this loop runs at most once. A data value that fails to parse here
                // is not caught locally. It ends the load in the outer catch, so retail actions
                // are not read.
                while (cur.moveToNext()) {
                    String data = cur.getString(cur.getColumnIndex("data"));

                    JsonNode node = optimus.mapperTemp.readTree(data);

                    product.type_color = node.has("color") ? node.get("color").asText() : "";
                }

                cur.close();

                // Retail actions are read only when the order has a delivery place. An empty
                // delivery_places or clients array applies the action to all of them. A
                // start_showing or end_showing of 0 leaves that side open, and both bounds are
                // strict.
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
            // A failure after the first product row has been read still returns the partly filled
            // product. Only a failure before that returns null.
            optimus.AddError("Product GetByProductID", ex.getMessage(), ex);
        }

        return product;
    }

}
