package ba.optimus.data;
import android.database.Cursor;
import android.text.TextUtils;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Discount;
import ba.optimus.models.Product;

import io.requery.android.database.sqlite.SQLiteDatabase;
import java.util.Arrays;

/**
 * Reads products priced for the current order from the local database.
 */
public class DL_Products {

    /**
     * Taken once, when the class is first loaded; every query below shares this handle.
     */
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * Loads a product by product_id together with its category and brand links, the matching
     * price-list row and its discount data. It then applies the discount rule chosen by the user's
     * DISCOUNT_TYPE. ids[0] is the client id and ids[1] the delivery place id, and both are
     * optional. Returns null when no product row exists.
     */
    public static Product GET_For_Order(long productId, Long... ids) {

        Product product = null;
        Cursor cursor = null;

        try {

            cursor = db_readonly.rawQuery("SELECT " +
                    "product._id, product.product_id, product.name, product.code, product.barcode " +
                    " FROM product " +
                    " WHERE product.product_id = ? ", new String[]{ Long.toString(productId)});

            // Only the first matching product row is used.
            if (cursor.moveToFirst()) {

                product = new Product();
                cursor.getLong(cursor.getColumnIndex("_id"));
                product.ProductID = cursor.getLong(cursor.getColumnIndex("product_id"));
                product.Name = cursor.getString(cursor.getColumnIndex("name"));
                product.Code = cursor.getString(cursor.getColumnIndex("code"));
                product.Barcode = cursor.getString(cursor.getColumnIndex("barcode"));

                // Each cursor is closed before the same variable is reused for the next query.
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

                // A missing client or delivery place id becomes 0, so only the general rows stored
                // with 0 match. The warehouse filter is added only when the current order has a
                // positive WarehouseID. Rows with warehouse 0 or NULL always qualify.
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

                // The ORDER BY puts the most specific rows first, so the first row fills every
                // field. WS_Base is still 0 at that point. A row whose ws_base is 0 leaves this
                // guard open, so the next row fills all the fields again.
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

                    // A row with a date range, client or delivery place overwrites the prices
                    // again. So the last such row in the sort order decides Price_RT and Price_WS.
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

                // A missing client id becomes -1 here, so no client row matches and no group
                // discount is found. Product-level rows match by product_id. Rows with product_id
                // 0 match through the product's categories or brands. DESC with LIMIT 1 prefers a
                // row bound to the given delivery place over one with 0.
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

                // The matching is the same as for the discount group, restricted to actions whose
                // start/end window contains the current time. A date of 0 means that side of the
                // window is open.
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

                // Without a client id no row matches, and all five client discounts keep their
                // previous values.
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

                // The rule list is loaded only for these DISCOUNT_TYPE values. For other types,
                // nothing is added to product.discount here.
                if (Arrays.asList(4,5,8,9,10).contains(optimus.getUser_2().DISCOUNT_TYPE)) {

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
                        // Missing or unparseable JSON leaves discount.data unset instead of
                        // failing the whole product.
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
                // discount1_val and discount2_val are absolute amounts taken off Price_WS and
                // Price_RT. The *_perc variables track percentages for some branches and are
                // recomputed after the switch.
                Double discount1_perc = 0d;
                Double discount2_val = 0d;
                Double discount2_perc = 0d;

                switch (optimus.getUser_2().DISCOUNT_TYPE) {
                    // In case 1, all percentages are added and each is taken from the full price.
                    // For example, with Price_WS 100, group 10, client discounts summing to 5, no
                    // action and a price-list discount of 2, 17 comes off.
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
                    // In case 2, each WS percentage applies to what remains after the earlier
                    // ones. For example, with Price_WS 100, a group discount of 10 and a client
                    // discount of 10 take 10 and then 9, for 19 off.
                    case 2:
                        discount1_val += (product.PriceList.Price_WS - discount1_val) * ((product.PriceList.DiscountGroupPercentage)/100);
                        discount1_val += (product.PriceList.Price_WS - discount1_val) * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                        discount1_val += (product.PriceList.Price_WS - discount1_val) * ((product.PriceList.DiscountGroupActionPercentage)/100);
                        discount1_val += (product.PriceList.Price_WS - discount1_val) * ((product.PriceList.DiscountPerecentage)/100);
                        if (optimus.getOrder() != null && optimus.getOrder().client != null && optimus.getOrder().client.DiscountPercentage > 0) {
                            discount1_val += (product.PriceList.Price_WS - discount1_val) * ((optimus.getOrder().client.DiscountPercentage)/100);
                        }
                        discount2_val += (product.PriceList.Price_RT - discount1_val) * ((product.PriceList.DiscountGroupPercentage)/100);
                        discount2_val += (product.PriceList.Price_RT - discount1_val) * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                        discount2_val += (product.PriceList.Price_RT - discount1_val) * ((product.PriceList.DiscountGroupActionPercentage)/100);
                        discount2_val += (product.PriceList.Price_RT - discount1_val) * ((product.PriceList.DiscountPerecentage)/100);
                        if (optimus.getOrder() != null && optimus.getOrder().client != null && optimus.getOrder().client.DiscountPercentage > 0) {
                            discount2_val += (product.PriceList.Price_RT - discount1_val) * ((optimus.getOrder().client.DiscountPercentage)/100);
                        }
                        break;
                    // Case 4 applies no discount, so both amounts stay 0.
                    case 4:
                        break;
                    // Case 8 keeps the single largest source. A later source replaces the earlier
                    // ones only when its percentage exceeds discount1_perc. For the client product
                    // discount, only ClientDiscount1 is compared, but the sum of all five is
                    // applied.
                    case 8:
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
                                // A rule from the discount table overrides here only when three
                                // things hold. It must be bound to this client. It must name one
                                // of the product's categories. Its discount_from must exceed the
                                // best percentage so far.
                                if (discount.client_id > 0 && discount.client_id == (ids.length > 0 ? ids[0] : -1) && discount.product_category_id > 0 && product.product_category.contains((long) discount.product_category_id) && discount.discount_from > discount1_perc) {
                                    discount1_val = product.PriceList.Price_WS * discount.discount_from/100;
                                    discount2_val = product.PriceList.Price_RT * discount.discount_from/100;
                                    discount1_perc = discount.discount_from;
                                }
                            }
                        }
                        break;
                    // Case 9 first adds every source on the full price. Matching rules from the
                    // discount table can then raise or replace that total.
                    case 9:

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

                        // The combined discount is expressed as a percent of the base WS price,
                        // rounded to 6 decimals. For example, 17 off 100 gives 17.0.
                        tempPercenrage = Math.round((discount1_val/product.PriceList.Price_WS_BASE*100*1000000d))/1000000d;

                        if (product.discount.size() > 0) {

                            // Whole days from the order date to the payment or delivery date.
                            // Integer division truncates, so 36 hours counts as 1 day. This line
                            // reads the current order without a null check.
                            int PaymentDays = (int)((optimus.getOrder().PaymentDate - optimus.getOrder().OrderDate)/ 86400000L);
                            int DeliveryDays = (int)((optimus.getOrder().DeliveryDate - optimus.getOrder().OrderDate)/ 86400000L);

                            for(Discount discount: product.discount) {
                                // A value of 0 means "any" for several fields: payment method,
                                // client, category, to_date and both upper delay bounds. The SQL
                                // order (priority DESC, quantity_from ASC, payment_method_id DESC)
                                // decides which mode 1-3 rule is reached first and ends the loop.
                                if ((discount.payment_method_id == 0 || discount.payment_method_id == optimus.getOrder().PaymentMethodID) &&
                                        PaymentDays >= discount.payment_delay_from && (PaymentDays <= discount.payment_delay_to || discount.payment_delay_to == 0) &&
                                        discount.from_date <= System.currentTimeMillis() && (discount.to_date >= System.currentTimeMillis() || discount.to_date == 0) &&
                                        DeliveryDays >= discount.delivery_delay_from && (DeliveryDays <= discount.delivery_delay_to || discount.delivery_delay_to == 0) &&
                                        (discount.client_id == 0 || discount.client_id == (ids.length > 0 ? ids[0] : -1)) &&
                                        (discount.product_category_id == 0 || product.product_category.contains((long)discount.product_category_id))) {

                                    // A mode 0 rule replaces the combined discount only when its
                                    // percentage is higher than the current total. Mode 0 rules do
                                    // not stop the loop.
                                    if (discount.calculation_mode == 0 && discount.discount_from > tempPercenrage) {
                                        tempPercenrage = discount.discount_from;
                                        discount1_val = product.PriceList.Price_WS * tempPercenrage/100;
                                        discount2_perc = discount.discount_from;
                                        discount2_val = product.PriceList.Price_RT * discount2_perc/100;
                                    }

                                    // modovi 1-3 zavrsavaju obradu popusta
                                    if (discount.calculation_mode == 1) {
                                        // Mode 1 adds the rule's percentage to the current one.
                                        // For example, a current 10% and a rule of 5 give 15% of
                                        // Price_WS.
                                        discount1_val = (product.PriceList.Price_WS * (tempPercenrage + discount.discount_from))/100;
                                        discount2_val = (product.PriceList.Price_RT * (discount2_perc + discount.discount_from))/100;
                                        break;
                                    }

                                    if (discount.calculation_mode == 2) {
                                        // Mode 2 applies the rule's percentage to the remainder.
                                        // For example, with Price_WS 100 and 10 already off, a
                                        // rule of 5 gives 10 + 90 * 0.05 = 14.5.
                                        discount1_val = discount1_val + (product.PriceList.Price_WS - discount1_val) * (discount.discount_from/100);
                                        discount2_val = discount2_val + (product.PriceList.Price_RT - discount1_val) * discount.discount_from/100;
                                        break;
                                    }

                                    if (discount.calculation_mode == 3) {
                                        // Mode 3 drops every other source and uses only the rule's
                                        // percentage.
                                        discount1_val = product.PriceList.Price_WS * discount.discount_from/100;
                                        discount2_val = product.PriceList.Price_RT * discount.discount_from/100;
                                        break;
                                    }
                                }
                            }
                        }

                        break;
                    // Cases 10 and 11 share all their code. They differ only in how the action
                    // percentage is applied at the end.
                    case 10:
                    case 11:

                        // discount1_val is always 0 on entry to this case. So this applies
                        // whenever the order's client has a positive DiscountPercentage.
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
                                    // Every matching rule adds to a running percentage, and the
                                    // amounts are recomputed from the full price. For example,
                                    // rules of 3 and 4 give 7% of Price_WS. Once any rule matches,
                                    // the client-level amount set above is replaced.
                                    discount1_perc += discount.discount_from;
                                    discount1_val = product.PriceList.Price_WS * discount1_perc/100;

                                    discount2_perc += discount.discount_from;
                                    discount2_val = product.PriceList.Price_RT * discount2_perc/100;
                                }
                            }
                        }

                        // When the first or second client product discount is positive, everything
                        // computed so far in this case is replaced. The sum of all five values is
                        // then applied to the full prices.
                        if (product.PriceList.ClientDiscount1 > 0 || product.PriceList.ClientDiscount2 > 0) {
                            discount1_val = product.PriceList.Price_WS * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                            discount2_val = product.PriceList.Price_RT * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5)/100);
                        }

                        // tip 10: akcijski popust na preostali iznos
                        if (product.PriceList.DiscountGroupActionPercentage > 0 && optimus.getUser_2().DISCOUNT_TYPE == 10) {
                            // Type 10 takes the action percentage from what remains. For example,
                            // with Price_WS 100, 20 already off and an action of 10, another 8
                            // comes off, for 28.
                            discount1_val += (product.PriceList.Price_WS - discount1_val) * (product.PriceList.DiscountGroupActionPercentage/100);
                            discount2_val += (product.PriceList.Price_WS - discount1_val) * (product.PriceList.DiscountGroupActionPercentage/100);
                        }

                        // tip 11: akcijski popust na punu cijenu
                        if (product.PriceList.DiscountGroupActionPercentage > 0 && optimus.getUser_2().DISCOUNT_TYPE == 11) {
                            // Type 11 takes the action percentage from the full price. With the
                            // same numbers, 10 more comes off, for 30.
                            discount1_val += product.PriceList.Price_WS * (product.PriceList.DiscountGroupActionPercentage/100);
                            discount2_val += product.PriceList.Price_WS * (product.PriceList.DiscountGroupActionPercentage/100);
                        }

                        break;
                    // In the default case, each later positive source replaces the earlier one.
                    // The price-list percentage and then the client-level percentage are used only
                    // when nothing else has set an amount.
                    default:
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

                // Final percentages are relative to the undiscounted base prices and rounded to 6
                // decimals. For example, 14.5 off a base of 100 gives 14.5. A base of 0 with an
                // amount of 0 gives NaN, which Math.round turns into 0.
                discount1_perc = Math.round((discount1_val/product.PriceList.Price_WS_BASE*100*1000000d))/1000000d;
                discount2_perc = Math.round((discount2_val/product.PriceList.Price_RT_BASE*100*1000000d))/1000000d;

                // From here on Price_WS and Price_RT hold net prices, while the *_BASE fields keep
                // the prices before discount.
                product.PriceList.Price_WS = product.PriceList.Price_WS - discount1_val;
                product.PriceList.DiscountPerecentage = discount1_perc;
                product.PriceList.Price_RT = product.PriceList.Price_RT - discount2_val;
                product.PriceList.DiscountPerecentage_RT = discount2_perc;

                // Guarded so that a cursor already closed above is not closed a second time.
                if (!cursor.isClosed()) {
                    cursor.close();
                }

            } else {
                // With no product row, the method returns null.
                cursor.close();
                product = null;
            }

        } catch (Exception ex) {
            // Errors are reported and not rethrown. A failure after the product row was read
            // returns a partly filled Product, not null.
            optimus.AddError("Product GET_For_Order", ex.getMessage(), ex);
        }

        return product;

    }


}
