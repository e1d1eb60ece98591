/*
 * Models a sales order kept in memory as the app's current order: its line items, dates, payment
 * and status fields, totals, and a JSON Relations string that holds location, assisted-selection
 * and per-item discount data. Items are added, updated or removed through addItem and removeItem,
 * and each change triggers calculate_totals. That method runs on an RxJava IO thread and reprices
 * every item from the product price list, using the user's DISCOUNT_TYPE and the payment method
 * settings. It then sums the order totals, rewrites Relations, stores the order as current,
 * optionally saves it and broadcasts ORDER_UPDATED. The static helpers read and write the assisted
 * data of whichever order optimus currently holds, not of a given instance. Because totals are
 * computed asynchronously, figures read right after a change may still be old until working
 * returns to false and the broadcast is sent.
 */
package ba.optimus.models;

import android.database.Cursor;
import android.text.TextUtils;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Orders;
import ba.optimus.data.DL_Prices;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import br.com.zbra.androidlinq.Linq;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * All state is public and mutable. The static methods work on optimus.getOrder(), while the
 * instance methods change this object and may also store it as the current order.
 */
public class Order {

    public long _id = 0;
    public long OrderID = 0;
    public int OptionID = 0;
    public Long ItemID = 0L;
    /**
     * Taken from optimus.getUser_2() at construction time; every new Order also reads the current
     * user for DeliveryDate and PaymentDate below.
     */
    public long UserID = optimus.getUser_2().id;
    public long OrderDate = System.currentTimeMillis();
    public int PaymentMethodID = 0;
    public int OrderStatusID = 0;
    public String PaymentMethodName = "";
    public String OrderStatusName = "";
    public String OrderReference = "";
    public String Note = "";
    /**
     * Defaults to now plus the user's delivery_delay in days, at 24*60*60*1000 ms per day; a delay
     * of 0 or less falls back to one day. Example: delivery_delay 3 gives now plus 259,200,000 ms.
     */
    public long DeliveryDate = new Date().getTime() + (optimus.getUser_2().delivery_delay > 0 ? optimus.getUser_2().delivery_delay * 24 * 60 * 60 * 1000 : 24 * 60 * 60 * 1000);
    /**
     * Now plus PAYMENT_VALUE days. Unlike DeliveryDate, a value of 0 is accepted and gives the
     * order time itself; only a negative value falls back to one day. calculate_totals turns the
     * gap back into whole days for discount rules.
     */
    public long PaymentDate = new Date().getTime() + (optimus.getUser_2().PAYMENT_VALUE >= 0 ? 24 * 60 * 60 * 1000 * optimus.getUser_2().PAYMENT_VALUE : 24 * 60 * 60 * 1000);
    public double Total = 0;
    public double TaxTotal = 0;
    public double DiscountPercentage = 0;
    public double DiscountTotal = 0;
    public double GrandTotal = 0;
    /**
     * Order-wide percentage that calculate_totals adds to each item's UserDiscountPercentage when
     * recalculate_total_discount is true.
     */
    public double OrderDiscount = 0;
    public long Latitude = 0;
    public long Longitude = 0;
    /**
     * Line items, unique by ProductID through addItem. calculate_totals reads a copy of this list,
     * so changes made while it runs are picked up only by the next run.
     */
    public ArrayList<OrderItem> items = new ArrayList<>();
    public int Sync = 0;
    public boolean active = true;
    public boolean is_deleted = false;
    public long AccountID = 1;
    public long VisitID = 0;
    public long _VisitID = 0;    
    /**
     * A JSON object stored as text. The code here reads or writes its keys start_location,
     * modified_by, assisted, OrderTypeID and items; each writer parses the string, changes the
     * tree and stores it back as a new string.
     */
    public String Relations = "{}";
    public Client client;
    public DeliveryPlace delivery_place;
    public long WarehouseID = 0;
    public long DOE = System.currentTimeMillis();
    public long modification_date = System.currentTimeMillis();
    /**
     * A random identifier created for each instance, separate from _id and OrderID.
     */
    public String uid = UUID.randomUUID().toString();
    /**
     * True while calculate_totals is working on this order; it is cleared when the run finishes or
     * fails.
     */
    public Boolean working = false;
    /**
     * Category ids checked by set_prices_and_discounts; when the list is empty, that method does
     * nothing.
     */
    public ArrayList<Long> selected_category_list = new ArrayList<>();

    /**
     * Builds an order with default fields and seeds Relations with the start location and an empty
     * modified_by array. If reading the location throws, the error is logged and the order is
     * returned with Relations still at "{}".
     */
    public static Order create_new_order(){
        Order order = new Order();

        try{
            ObjectNode location  = JsonNodeFactory.instance.objectNode();
            location.put("dt", System.currentTimeMillis());
            // Coordinates are stored as long integers scaled by 10,000,000, which keeps seven
            // decimal places; for example, 43.8563125 becomes 438563125.
            location.put("latitude", (long)(optimus.get_current_location().getLatitude() * 10000000));
            location.put("longitude", (long)(optimus.get_current_location().getLongitude() * 10000000));
            location.put("accuracy", optimus.get_current_location().getAccuracy());
            location.put("provider", optimus.get_current_location().getProvider());

            ObjectNode relations = JsonNodeFactory.instance.objectNode();
            relations.put("start_location", location);

            ArrayNode modified_by = JsonNodeFactory.instance.arrayNode();
            relations.put("modified_by", modified_by);

            order.Relations = relations.toString();

        } catch (Exception ex){
            optimus.AddError("Order create_new_order", ex.getMessage(), ex);
        }

        return order;
    }

    /**
     * Records an assisted selection on the current order held by optimus, not on any particular
     * instance. Only wms_type 4 adds data; any other type still creates an empty assisted object
     * if needed and stores the order again.
     */
    public static void add_assisted_data(int wms_type, JsonNode data){
        try{
            // There is nothing to attach to without a current order.
            if(optimus.getOrder() == null || optimus.getOrder().Relations == "")
                return;

            // Only IOException from parsing is caught, so other runtime errors, such as a failed
            // cast or a missing type_id, reach the caller.
            ObjectNode rel = (ObjectNode)optimus.mapperTemp.readTree(optimus.getOrder().Relations);
            if(rel.get("assisted") == null){
                rel.put("assisted", JsonNodeFactory.instance.objectNode());
            }

            if(wms_type == 4){
                if(rel.get("assisted").get("product_lists") == null){
                    ((ObjectNode)rel.get("assisted")).put("product_lists", JsonNodeFactory.instance.arrayNode());
                }

                // An entry is added only when no existing product list has the same type_id, so
                // repeated calls with the same data keep a single entry.
                Boolean found = false;
                for (JsonNode element :  rel.get("assisted").get("product_lists")) {
                    if(element.get("type_id").asInt() == data.get("type_id").asInt()){
                        found = true;
                    }
                }
                if(!found){
                    ((ArrayNode)rel.get("assisted").get("product_lists")).add(data);
                }
            }

            // Writing the string back and calling setOrder stores the changed order as current
            // again.
            optimus.getOrder().Relations = rel.toString();
            optimus.setOrder(optimus.getOrder());
        } catch (IOException ex){
            optimus.AddError("Order add_assisted", ex.getMessage(),ex);
        }
    }

    /**
     * Reports whether the current order already has an assisted product list with this type_id. A
     * missing order, a missing assisted section, any wms_type other than 4, or a parse error all
     * give false.
     */
    public static boolean check_assisted_data_added(int wms_type, int type_id){
        try{
            if(optimus.getOrder() == null || optimus.getOrder().Relations == "")
                return false;

            ObjectNode rel = (ObjectNode)optimus.mapperTemp.readTree(optimus.getOrder().Relations);
            if(rel.get("assisted") == null){
                return false;
            }

            if(wms_type == 4){
                if(rel.get("assisted").get("product_lists") == null){
                    return false;
                }

                for (JsonNode element :  rel.get("assisted").get("product_lists")) {
                    if(element.get("type_id").asInt() == type_id){
                        return true;
                    }
                }
            }


        } catch (IOException ex){
            optimus.AddError("Order check_assisted_data_added", ex.getMessage(),ex);
        }

        return false;
    }

    /**
     * Public entry point for recalculation. The optional db_update flag saves the order when its
     * first value is true. The method returns before the work runs, because calculate_totals is
     * asynchronous.
     */
    public void CalculateTotal(boolean recalculate_total_discount, boolean update_active_order, boolean... db_update){
        this.calculate_totals(recalculate_total_discount, update_active_order, db_update);
    }

    /**
     * Adds or updates an item from a JSON node with ProductID, Quantity, UserDiscountPercentage,
     * Price_WS, Note and custom. Returns 0 when an existing item with that ProductID was updated,
     * 1 when a new item was added or the input was rejected, and -1 when an exception occurred,
     * for instance a missing required key.
     */
    public int addItem(ObjectNode item){
        try{
            Long ProductID = item.get("ProductID").asLong();
            Double Quantity = item.get("Quantity").asDouble();
            Double UserDiscountPercentage = item.get("UserDiscountPercentage").asDouble();
            // ClientDiscountPercentage is the only key that may be absent; it defaults to 0, while
            // the other keys are read directly.
            Double ClientDiscountPercentage = item.get("ClientDiscountPercentage") != null ? item.get("ClientDiscountPercentage").asDouble() : 0;
            Double Price_WS = item.get("Price_WS").asDouble();
            String Note = item.get("Note").asText();
            Boolean custom = item.get("custom").asBoolean();
            // The whole input is kept as the item's data string; calculate_totals later parses it
            // and adds a discounts array.
            String data = item.toString();

            OrderItem itm = new OrderItem();
            // A zero quantity, or a ProductID of 0 or less, is rejected with 1 and changes
            // nothing; a negative quantity is accepted.
            if(ProductID > 0 && Quantity != 0){
                // A second add for the same product replaces its quantity, discounts, note and
                // data instead of adding another line.
                for (OrderItem element : this.items) {
                    if(element.ProductID == ProductID){
                        element.Quantity = Quantity;
                        element.UserDiscountPercentage = UserDiscountPercentage;
                        element.ClientDiscountPercentage = ClientDiscountPercentage;
                        element.Note = Note;
                        element.custom = custom;
                        element.data = data;
                        // Only a custom item keeps a manually given price, and both its wholesale
                        // and retail prices take Price_WS.
                        if(custom){
                            element.Price_WS = Price_WS;
                            element.Price_RT = Price_WS;
                        }
                        // Recalculation starts asynchronously with both flags set but without a
                        // database save.
                        this.CalculateTotal(true, true);
                        return 0;
                    }
                }

                itm.Quantity = Quantity;
                itm.Note = Note;
                itm.UserDiscountPercentage = UserDiscountPercentage;
                itm.ClientDiscountPercentage = ClientDiscountPercentage;
                itm.ProductID = ProductID;

                // New custom items drop their client and product discounts, so the given price is
                // used as it is.
                if(custom){
                    itm.Price_WS = Price_WS;
                    itm.Price_RT = Price_WS;
                    itm.custom = true;
                    itm.ClientDiscountPercentage = 0;
                    itm.DiscountProductPercentage = 0;
                }

                itm.data = data;

                this.items.add(itm);

                this.CalculateTotal(true, true);

            } else {
                return 1;
            }
        } catch (Exception ex) {
            optimus.AddError("Order addItem", ex.getMessage(), ex);
            return -1;
        }

        return 1;
    }

    /**
     * Removes the first item with the given ProductID and recalculates. Returns 1 when an item was
     * removed, 0 when the id is 0 or less or is not found, and -1 on an exception.
     */
    public int removeItem(Long ProductID){
        try {
            if(ProductID > 0){
                for (final OrderItem element : this.items) {
                    if(element.ProductID == ProductID){

                        // Returning straight after the removal keeps the for-each loop from
                        // advancing over the changed list.
                        this.items.remove(element);
                        this.CalculateTotal(true, true);

                        return 1;
                    }
                }
            } else {
                return 0;
            }
        } catch (Exception ex){
            optimus.AddError("Order removeItem", ex.getMessage(), ex);
            return -1;
        }

        return 0;
    }

    /**
     * Linear search by ProductID; returns null when no item matches or when the search throws.
     */
    public OrderItem getItem(Long ProductID){
        try{
            for (final OrderItem element : this.items) {
                if(element.ProductID == ProductID){
                    return element;
                }
            }
        } catch(Exception ex){
            optimus.AddError("Order getItem", ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * Reprices every item and rebuilds the order totals on an RxJava IO thread. For each item it
     * loads the product with the client and delivery place context and sets prices through the
     * DISCOUNT_TYPE switch. It then derives the per-unit DiscountTotal and line totals from either
     * the wholesale or the retail base price and records the applied discounts in the item's data.
     * Finally it writes the totals and Relations back to this order.
     */
    private void calculate_totals(Boolean recalculate_total_discount, Boolean update_active_order, boolean... db_update){
        Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() {
                try{
                    // Set before any work starts, so other code can tell that the totals are being
                    // rebuilt.
                    working = true;

                    // Sums are built in local variables and copied to the fields only after the
                    // loop, so the fields never hold a half-summed total.
                    double DiscountTotal = 0;
                    double Total = 0;
                    double TaxTotal = 0;
                    double GrandTotal = 0;
                    ArrayNode items_array = JsonNodeFactory.instance.arrayNode();

                    // OrderTypeID is optional in Relations; 0 is used when it is absent.
                    JsonNode relations = optimus.mapperTemp.readTree(Relations);
                    Long OrderType_Id = 0L;

                    if(relations.has("OrderTypeID")){
                        OrderType_Id = relations.get("OrderTypeID").asLong();
                    }

                    // These two switches come from the payment method's data JSON. A price_type of
                    // 1 makes the line totals below use retail prices, and a discount_type of 1
                    // resets non-custom items to base prices without discounts. Both stay 0 when
                    // the method or its data is missing.
                    int puno_upraviti_cijenu = 0;
                    int set_cijena2_za_proizvod_ako_je_cijena1_0 = 0;

                    // Separate try blocks mean a bad payment method only logs an error, and the
                    // calculation goes on with both switches at 0.
                    try {
                        ObjectNode payment_method = DL_Additional.GET_PaymentMethod(PaymentMethodID);
                        // The data field is itself a JSON string nested inside the payment method
                        // object, so it is parsed separately.
                        if (payment_method != null && payment_method.get("data") != null && !TextUtils.isEmpty(payment_method.get("data").asText())) {
                            try {
                                ObjectNode payment_data = (ObjectNode) optimus.mapperTemp.readTree(payment_method.get("data").asText());
                                if (payment_data.get("price_type") != null)
                                    puno_upraviti_cijenu = payment_data.get("price_type").asInt();

                                if (payment_data.get("discount_type") != null)
                                    set_cijena2_za_proizvod_ako_je_cijena1_0 = payment_data.get("discount_type").asInt();
                            } catch (Exception ep) {
                                optimus.AddError("calculate_totals CHECK FOR PAYMENT 1", ep.getMessage(), ep);
                            }
                        }
                    } catch (Exception ep) {
                        optimus.AddError("calculate_totals CHECK FOR PAYMENT 2", ep.getMessage(), ep);
                    }

                    JsonNode order_type_data = null;
                    // Order type data is needed only for DISCOUNT_TYPE 3, where its use_discounts
                    // flag decides whether category, client and payment-date discounts apply.
                    if (optimus.getUser_2().DISCOUNT_TYPE == 3) {
                        Cursor c = DL_Additional.Get_Order_Type(OrderType_Id);
                        if (c.moveToFirst()) {
                            order_type_data = !TextUtils.isEmpty(c.getString(c.getColumnIndex("data"))) ? optimus.mapperTemp.readTree(c.getString(c.getColumnIndex("data"))) : null;
                        }
                        c.close();
                    }

                    // Iterating a copy keeps the loop's list fixed even if items is changed from
                    // another thread while this runs.
                    final ArrayList<OrderItem> items_snapshot = new ArrayList<>(items);
                    for (final OrderItem element : items_snapshot) {

                        ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();

                        // GET_For_Order receives the client id and the delivery place id, each -1
                        // when not set.
                        Product product = DL_Products.GET_For_Order(element.ProductID, new Long[]{(client != null ? client.ClientID : -1L), (delivery_place != null ? delivery_place.DeliveryPlaceID : -1L)});

                        // An item whose product is not found is marked with status 3 and left out
                        // of the totals and of the rebuilt items array.
                        if (product == null) {
                            OrderStatusID = 3;
                            continue;
                        }

                        // Display fields are refreshed from the product on every run.
                        element.ProductName = product.Name;
                        element.Code = product.Code;
                        element.Barcode = product.Barcode;

                        // The negative sign only survives for custom items. Non-custom items get their
                        // prices overwritten from the price list right below.
                        if(OrderStatusID == 10){
                            element.Price_WS = -Math.abs(element.Price_WS);
                            element.Price_RT = -Math.abs(element.Price_RT);
                        }

                        // Custom items skip this whole block and keep their own prices, but every
                        // item still goes through the total calculation below.
                        if(!element.custom){
                            element.Price_WS = product.PriceList.Price_WS;
                            element.Price_RT = product.PriceList.Price_RT;
                            element.Price_WS_BASE = product.PriceList.Price_WS_BASE;
                            element.Price_RT_BASE = product.PriceList.Price_RT_BASE;

                            // Each case sets Price_WS and Price_RT, and most also set
                            // DiscountPercentage, for the chosen discount scheme. arrayNode
                            // collects the discount entries that are stored with the item.
                            switch (optimus.getUser_2().DISCOUNT_TYPE){
                                // category, client and payment date discounts, if the order type allows them
                                case 3:
                                    if(order_type_data != null && order_type_data.get("use_discounts").asBoolean()){
                                        ObjectNode discountObject = JsonNodeFactory.instance.objectNode();

                                        double discountPrice3 = 0.0;
                                        double discountPrice3c = 0.0;
                                        // The category discount is tried first and the client
                                        // discount second. When both exist, the client one
                                        // overwrites discountPrice3 and the recorded type, since
                                        // both are computed from the list price.
                                        Cursor c =  DL_Prices.CHECK_DiscountMethod3ForCategory(element.ProductID, Order.this);
                                        if(c != null){
                                            if(c.moveToFirst() && c.getCount() > 0){
                                                discountPrice3 = product.PriceList.Price_WS - ((c.getDouble(c.getColumnIndex("discount_from")) / 100) * product.PriceList.Price_WS);
                                                discountObject.put("discount_type", "CATEGORY_DISCOUNT");
                                                discountObject.put("discount_percentage", c.getDouble(c.getColumnIndex("discount_from")));
                                            }

                                            c.close();
                                        }

                                        Cursor cc =  DL_Prices.CHECK_DiscountMethod3ForClient(element.ProductID, Order.this);
                                        if(cc != null){
                                            if(cc.moveToFirst() && cc.getCount() > 0){
                                                discountPrice3 = product.PriceList.Price_WS - ((cc.getDouble(cc.getColumnIndex("discount_from")) / 100) * product.PriceList.Price_WS);
                                                discountObject.put("discount_type", "CLIENT_DISCOUNT");
                                                discountObject.put("discount_percentage", cc.getDouble(cc.getColumnIndex("discount_from")));
                                            }

                                            cc.close();
                                        }

                                        // Example: a list price of 100 with a client discount of
                                        // 10 gives a discountPrice3 of 90, a DiscountPercentage of
                                        // 10 and a DiscountTotal of 10, and the item price becomes
                                        // 90.
                                        if(discountPrice3 > 0) {
                                            element.DiscountPercentage = (((element.Price_WS - discountPrice3) * 100) / product.PriceList.Price_WS);
                                            element.DiscountTotal = (product.PriceList.Price_WS - discountPrice3);
                                            element.Price_WS = discountPrice3;
                                            element.Price_RT = discountPrice3;

                                            arrayNode.add(discountObject);

                                            discountPrice3 = 0.0;
                                        }

                                        ObjectNode discountPaymentObject = JsonNodeFactory.instance.objectNode();
                                        Cursor ccc =  DL_Prices.CHECK_DiscountMethod3ForPaymentDate(element.ProductID, Order.this);
                                        if(ccc != null){
                                            if(ccc.moveToFirst() && ccc.getCount() > 0){
                                                // The payment-date discount is taken from the
                                                // already discounted element price, so it compounds:
                                                // 90 with 5 percent gives 85.5, and the percentage
                                                // against the list price becomes 14.5.
                                                discountPrice3c = element.Price_WS - ((ccc.getDouble(ccc.getColumnIndex("discount_from")) / 100) * element.Price_WS);
                                                discountPaymentObject.put("discount_type", "PAYMENT_DATE_DISCOUNT");
                                                discountPaymentObject.put("discount_percentage", ccc.getDouble(ccc.getColumnIndex("discount_from")));
                                            }

                                            ccc.close();
                                        }

                                        if(discountPrice3c > 0) {
                                            element.DiscountPercentage = (((product.PriceList.Price_WS - discountPrice3c) * 100) / product.PriceList.Price_WS);
                                            element.DiscountTotal = (product.PriceList.Price_WS - discountPrice3c);
                                            element.Price_WS = discountPrice3c;
                                            element.Price_RT = discountPrice3c;

                                            arrayNode.add(discountPaymentObject);
                                        }

                                    } else {
                                        // Without an order type that allows discounts, the item
                                        // keeps list prices and its totals use the retail base.
                                        // The switch is a method-wide variable, so once it is set
                                        // here it stays 1 for all later items of this run.
                                        puno_upraviti_cijenu = 1;
                                    }
                                    break;
                                // quantity, payment and delivery based product discounts
                                case 4:
                                case 5:
                                    // Discounts are recomputed from scratch on each run.
                                    element.DiscountTotal = 0;
                                    element.DiscountPercentage = 0;

                                    double DiscountPrice_WS = 0;
                                    double DiscountPrice_RT = 0;

                                    // When the product has no discount rules, the item simply
                                    // keeps list prices.
                                    if(product.discount.size() > 0){
                                        // Payment and delivery gaps are counted in whole days,
                                        // truncated by integer division of milliseconds, so a gap
                                        // of 1.9 days counts as 1.
                                        int payment_time = (int)((PaymentDate - OrderDate) / 86400000);
                                        int delivery_time = (int)((DeliveryDate - OrderDate) / 86400000);
                                        int OrderTypeID = 0;
                                        if(optimus.mapperTemp.readTree(Relations).has("OrderTypeID")){
                                            OrderTypeID = optimus.mapperTemp.readTree(Relations).get("OrderTypeID").asInt();
                                        }

                                        double DiscountPercentage = 0;
                                        double DiscountPercentage_RT = 0;

                                        for (final Discount discount : product.discount) {
                                            // A rule applies only when every condition holds:
                                            // quantity in [quantity_from, quantity_to), then
                                            // payment method, order type, payment and delivery day
                                            // ranges, validity dates, client, category and brand.
                                            // A 0 in a to-bound, an id or the end date means no
                                            // limit.
                                            if(element.Quantity >= discount.quantity_from && (element.Quantity < discount.quantity_to || discount.quantity_to == 0)){
                                                if(discount.payment_method_id == 0 || discount.payment_method_id == PaymentMethodID){
                                                    if(discount.order_type_id == 0 || discount.order_type_id == OrderTypeID){
                                                        if(payment_time >= discount.payment_delay_from && (payment_time <= discount.payment_delay_to || discount.payment_delay_to == 0)){
                                                            if(delivery_time >= discount.delivery_delay_from && (delivery_time <= discount.delivery_delay_to || discount.delivery_delay_to == 0)){
                                                                if(discount.from_date <= System.currentTimeMillis()){
                                                                    if(discount.to_date >= System.currentTimeMillis() || discount.to_date == 0){
                                                                        if(discount.client_id == 0 || discount.client_id == (client != null ? client.ClientID : 0)){
                                                                            if(discount.product_category_id == 0 || product.product_category.contains((long) discount.product_category_id)){
                                                                                if(discount.product_brand_id == 0 || product.product_brand.contains((long) discount.product_brand_id)){
                                                                                    //highest discount wins
                                                                                    if(discount.calculation_mode == 0){
                                                                                        // Mode 0 keeps the largest single percentage: rules
                                                                                        // of 5 and 12 give 12.
                                                                                        if(discount.discount_from > DiscountPercentage){
                                                                                            DiscountPercentage = discount.discount_from;
                                                                                            DiscountPercentage_RT = DiscountPercentage;
                                                                                            DiscountPrice_WS = element.Price_WS * discount.discount_from / 100;
                                                                                            DiscountPrice_RT = element.Price_RT * discount.discount_from / 100;
                                                                                        }
                                                                                    }

                                                                                    //adding discounts
                                                                                    if(discount.calculation_mode == 1){
                                                                                        // Mode 1 sums the percentages of all matching rules:
                                                                                        // 5 and 10 give 15, so a price of 100 loses 15.
                                                                                        DiscountPercentage += discount.discount_from;
                                                                                        DiscountPercentage_RT += discount.discount_from;

                                                                                        DiscountPrice_WS = element.Price_WS * DiscountPercentage / 100 ;
                                                                                        DiscountPrice_RT = element.Price_RT * DiscountPercentage_RT / 100 ;
                                                                                    }

                                                                                    // cascading discounts, each one applied to the already discounted price
                                                                                    if(discount.calculation_mode == 2){
                                                                                        // Mode 2 applies each rule to the price left after
                                                                                        // the previous ones. On 100, 10 then 10 gives an
                                                                                        // amount off of 10 + 90 × 0.1 = 19, which is 19
                                                                                        // percent.
                                                                                        DiscountPrice_WS = (DiscountPrice_WS + ((element.Price_WS - DiscountPrice_WS) * discount.discount_from / 100));
                                                                                        DiscountPercentage = (DiscountPrice_WS / element.Price_WS) * 100 ;

                                                                                        DiscountPrice_RT = (DiscountPrice_RT + ((element.Price_RT - DiscountPrice_RT) * discount.discount_from / 100));
                                                                                        DiscountPercentage_RT = (DiscountPrice_RT / element.Price_RT) * 100 ;
                                                                                    }

                                                                                    //just override discounted price
                                                                                    if(discount.calculation_mode == 3){
                                                                                        // Mode 3 sets the percentage from this rule alone,
                                                                                        // and the break stops the rule loop, so rules after
                                                                                        // it in the list are ignored.
                                                                                        DiscountPercentage = discount.discount_from;
                                                                                        DiscountPrice_WS = element.Price_WS * discount.discount_from / 100;
                                                                                        DiscountPrice_RT = element.Price_RT * discount.discount_from / 100;
                                                                                        break;
                                                                                    }

                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // For DISCOUNT_TYPE 5, a price list that already carries
                                        // its own DiscountPerecentage wins, and the rule result is
                                        // not applied to the prices.
                                        if(!(optimus.getUser_2().DISCOUNT_TYPE == 5 && product.PriceList.DiscountPerecentage > 0)) {
                                            element.DiscountPercentage = DiscountPercentage;
                                            // DiscountPrice_WS and DiscountPrice_RT are amounts to
                                            // subtract, not prices.
                                            element.Price_WS = (element.Price_WS - DiscountPrice_WS);
                                            element.Price_RT = (element.Price_RT - DiscountPrice_RT);
                                        }
                                    }
                                    break;
                                case 10:
                                case 11:
                                    // In these cases prices stay at list values; the discounts
                                    // below are only recorded as entries in the item's data.
                                    element.Price_WS = product.PriceList.Price_WS;
                                    element.Price_RT = product.PriceList.Price_RT;
                                    element.DiscountPercentage = product.PriceList.DiscountPerecentage;
                                    element.ClientDiscountPercentage = 0;

                                    // A price-list client discount is recorded as one entry, with
                                    // ClientDiscount1 and ClientDiscount2 summed. The product
                                    // discount rules are checked only when there is no such
                                    // discount.
                                    if(product.PriceList.ClientDiscount1 > 0 || product.PriceList.ClientDiscount2 > 0){
                                        ObjectNode discountObject1 = optimus.mapperTemp.createObjectNode();
                                        discountObject1.put("discount_type", "DISCOUNT_CLIENT_PRODUCT");
                                        discountObject1.put("discount_percentage", product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2);

                                        arrayNode.add(discountObject1);
                                    } else if(product.discount.size() > 0){
                                        // This branch reads the dates, payment method and client
                                        // from optimus.getOrder(), the current order, rather than
                                        // from this instance.
                                        int payment_time = (int)((optimus.getOrder().PaymentDate - optimus.getOrder().OrderDate) / 86400000);
                                        int delivery_time = (int)((optimus.getOrder().DeliveryDate - optimus.getOrder().OrderDate) / 86400000);


                                        // Each matching rule adds its own entry. This scheme has
                                        // no quantity, order type or calculation mode check.
                                        for (final Discount discount : product.discount) {
                                            if(discount.payment_method_id == 0 || discount.payment_method_id == optimus.getOrder().PaymentMethodID){
                                                if(payment_time >= discount.payment_delay_from && (payment_time <= discount.payment_delay_to || discount.payment_delay_to == 0)){
                                                    if(discount.from_date <= System.currentTimeMillis()){
                                                        if(discount.to_date >= System.currentTimeMillis() || discount.to_date == 0){
                                                            if(delivery_time >= discount.delivery_delay_from && (delivery_time <= discount.delivery_delay_to || discount.delivery_delay_to == 0)){
                                                                if(discount.client_id == 0 || discount.client_id == (optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0)){
                                                                    if(discount.product_category_id == 0 || product.product_category.contains((long)discount.product_category_id)){
                                                                        ObjectNode discountObject = optimus.mapperTemp.createObjectNode();
                                                                        discountObject.put("discount_type", "DISCOUNT");
                                                                        discountObject.put("discount_percentage", discount.discount_from);

                                                                        arrayNode.add(discountObject);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The client's general discount is recorded only when no other
                                    // discount entry has been added for the item.
                                    if(optimus.getOrder() != null && optimus.getOrder().client != null && optimus.getOrder().client.DiscountPercentage > 0 && arrayNode.size() == 0){
                                        ObjectNode discountObject = optimus.mapperTemp.createObjectNode();
                                        discountObject.put("discount_type", "DISCOUNT_CLIENT");
                                        discountObject.put("discount_percentage", optimus.getOrder().client.DiscountPercentage);

                                        arrayNode.add(discountObject);
                                    }

                                    // A group action discount is recorded in addition to whatever
                                    // was added above.
                                    if(product.PriceList.DiscountGroupActionPercentage > 0){
                                        ObjectNode discountObject1 = optimus.mapperTemp.createObjectNode();
                                        discountObject1.put("discount_type", "DISCOUNT_GROUP_ACTION");
                                        discountObject1.put("discount_percentage", product.PriceList.DiscountGroupActionPercentage);

                                        arrayNode.add(discountObject1);
                                    }

                                    break;
                                // group, client and action discounts calculated on the base price
                                case 7:
                                    // Later checks overwrite earlier ones, so the priority is the
                                    // action discount, then the item's client discount, then the
                                    // price list's client discounts, then the group discount.
                                    element.DiscountTotal = 0;
                                    element.DiscountPercentage = 0;

                                    Double DiscountPrice_BASE_WS = 0.0;
                                    Double DiscountPrice_BASE_RT = 0.0;

                                    if(product.PriceList.DiscountGroupPercentage > 0){

                                        DiscountPrice_BASE_WS = product.PriceList.Price_WS_BASE * (product.PriceList.DiscountGroupPercentage / 100);
                                        DiscountPrice_BASE_RT = product.PriceList.Price_RT_BASE * (product.PriceList.DiscountGroupPercentage / 100);
                                    }

                                    if(product.PriceList.ClientDiscount1 > 0){

                                        // The five client discount fields are summed, but only
                                        // when ClientDiscount1 is above 0.
                                        DiscountPrice_BASE_WS = product.PriceList.Price_WS_BASE * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100);
                                        DiscountPrice_BASE_RT = product.PriceList.Price_RT_BASE * ((product.PriceList.ClientDiscount1 + product.PriceList.ClientDiscount2 + product.PriceList.ClientDiscount3 + product.PriceList.ClientDiscount4 + product.PriceList.ClientDiscount5) / 100 );
                                    }

                                    if(element.ClientDiscountPercentage > 0){
                                        DiscountPrice_BASE_WS = product.PriceList.Price_WS_BASE * (element.ClientDiscountPercentage / 100);
                                        DiscountPrice_BASE_RT = product.PriceList.Price_RT_BASE * (element.ClientDiscountPercentage / 100);
                                    }

                                    if(product.PriceList.DiscountGroupActionPercentage > 0){
                                        DiscountPrice_BASE_WS = product.PriceList.Price_WS_BASE * (product.PriceList.DiscountGroupActionPercentage / 100);
                                        DiscountPrice_BASE_RT = product.PriceList.Price_RT_BASE * (product.PriceList.DiscountGroupActionPercentage / 100);
                                    }

                                    // A zero amount, whether from no discount or a zero base,
                                    // falls back to the price list's DiscountPerecentage;
                                    // wholesale and retail are tested separately.
                                    if(DiscountPrice_BASE_WS == 0.0){
                                        DiscountPrice_BASE_WS = product.PriceList.Price_WS_BASE * (product.PriceList.DiscountPerecentage / 100);
                                    }

                                    if(DiscountPrice_BASE_RT == 0.0){
                                        DiscountPrice_BASE_RT = product.PriceList.Price_RT_BASE * (product.PriceList.DiscountPerecentage / 100);
                                    }

                                    //fall back to the client's own discount when no other discount applies
                                    if(DiscountPrice_BASE_WS == 0.0){
                                        if(client != null && client.DiscountPercentage > 0){
                                            DiscountPrice_BASE_WS = product.PriceList.Price_WS_BASE * (client.DiscountPercentage / 100);
                                        }
                                    }

                                    if(DiscountPrice_BASE_RT == 0.0){
                                        if(client != null && client.DiscountPercentage > 0){
                                            DiscountPrice_BASE_RT = product.PriceList.Price_RT_BASE * (client.DiscountPercentage / 100);
                                        }
                                    }

                                    // This is the discount as a percentage of the base price,
                                    // rounded to six decimals. Example: a base of 200 with an
                                    // action of 8 percent gives an amount of 16, a price of 184
                                    // and a percentage of 8.0.
                                    double DiscountPercentage = Math.round(((DiscountPrice_BASE_WS / product.PriceList.Price_WS_BASE) * 100) * 1000000) / 1000000.0;
                                    Double DiscountPercentage_RT = Math.round(((DiscountPrice_BASE_RT / product.PriceList.Price_RT_BASE) * 100) * 1000000) / 1000000.0;

                                    // Subtracts the amount from the item's base price, which was
                                    // copied from the same price list above.
                                    element.Price_WS = element.Price_WS_BASE - (DiscountPrice_BASE_WS);
                                    element.DiscountPercentage = DiscountPercentage;

                                    element.Price_RT = element.Price_RT_BASE - (DiscountPrice_BASE_RT);

                                    break;
                                default://standard method
                                    // The standard scheme takes the list prices and the list
                                    // discount percentage as they are.
                                    element.Price_WS = product.PriceList.Price_WS;
                                    element.Price_RT = product.PriceList.Price_RT;
                                    element.DiscountPercentage = product.PriceList.DiscountPerecentage;

                                    // item's client discount, capped by the price list's client or group discount
                                    if(optimus.getUser_2().CUSTOM_CLIENT_DISCOUNT){
                                        // Example: with ClientDiscount1 at 0 and a group discount
                                        // of 7, the cap is 7, so an item client discount of 10 is
                                        // cut to 7 and a base price of 100 becomes 93.
                                        double max_client_discount = product.PriceList.ClientDiscount1 > 0 ? product.PriceList.ClientDiscount1 : product.PriceList.DiscountGroupPercentage;
                                        double client_discount = element.ClientDiscountPercentage <= max_client_discount ? element.ClientDiscountPercentage : max_client_discount;
                                        element.DiscountPercentage = client_discount;

                                        double client_discount_value = product.PriceList.Price_WS_BASE * (client_discount / 100);
                                        element.Price_WS = element.Price_WS_BASE - client_discount_value;
                                        // The discount amount computed from the wholesale base is
                                        // also subtracted from the retail base price.
                                        element.Price_RT = element.Price_RT_BASE - client_discount_value;
                                    }

                                    break;
                            }

                            // Payment methods with a discount_type of 1 override every scheme
                            // above and put the item back at base prices with all its discounts
                            // cleared.
                            if(set_cijena2_za_proizvod_ako_je_cijena1_0 == 1){
                                element.ClientDiscountPercentage = 0;

                                element.DiscountTotal = 0;
                                element.DiscountPercentage = 0;
                                element.UserDiscountPercentage = 0;

                                element.Price_WS = product.PriceList.Price_WS_BASE;
                                element.Price_RT = product.PriceList.Price_RT_BASE;
                            }
                        }

                        // From here on, each item's line figures are computed against the
                        // wholesale base price, or against the retail base when
                        // puno_upraviti_cijenu is 1. DiscountTotal is the per-unit amount below
                        // base after the user and order discounts are taken off the current price.
                        if(puno_upraviti_cijenu != 1){
                            // The client's general discount is copied into the item only as a
                            // record for the discount entries below; it does not change the price
                            // here.
                            if(product.PriceList.DiscountPerecentage == 0 && client != null && client.DiscountPercentage > 0 && set_cijena2_za_proizvod_ako_je_cijena1_0 != 1 && optimus.getUser_2().DISCOUNT_TYPE != 10){
                                element.ClientDiscountPercentage = client.DiscountPercentage;
                            }

                            // Example: base 100, Price_WS 90, a user discount of 5 and an
                            // OrderDiscount of 0 give 90 − 4.5 = 85.5, so DiscountTotal is 14.5
                            // and the percentage is 14.5. With recalculate_total_discount false,
                            // the user and order discounts are ignored.
                            element.DiscountTotal = (product.PriceList.Price_WS_BASE - (element.Price_WS - ((recalculate_total_discount ? element.UserDiscountPercentage + OrderDiscount : 0 ) / 100) * element.Price_WS));
                            element.DiscountPercentage = Math.round(((element.DiscountTotal / product.PriceList.Price_WS_BASE) * 100) * 1000000) / 1000000.0;
                            element.Tax = product.PriceList.WS_TaxPercentage;
                            // The line total is the quantity times the net unit price: 2 × 85.5 =
                            // 171.
                            element.Total = (element.Quantity * (product.PriceList.Price_WS_BASE - element.DiscountTotal));


                        } else {

                            // The retail path mirrors the one above but uses retail base prices
                            // and tax, and it records the client discount even for DISCOUNT_TYPE
                            // 10.
                            if(product.PriceList.DiscountPerecentage_RT == 0 && client != null && client.DiscountPercentage > 0 && set_cijena2_za_proizvod_ako_je_cijena1_0 != 1){
                                element.ClientDiscountPercentage = client.DiscountPercentage;
                            }

                            element.DiscountTotal = (product.PriceList.Price_RT_BASE - (element.Price_RT - ((recalculate_total_discount ? element.UserDiscountPercentage + OrderDiscount : 0 ) / 100) * element.Price_RT));
                            element.DiscountPercentage = Math.round(((element.DiscountTotal / product.PriceList.Price_RT_BASE) * 100) * 1000000) / 1000000.0;
                            element.Tax = product.PriceList.RT_TaxPercentage;
                            element.Total = (element.Quantity * (product.PriceList.Price_RT_BASE - element.DiscountTotal));
                        }

                        // Tax is charged on the net line total: 171 at 17 percent adds 29.07,
                        // giving 200.07.
                        element.TaxTotal = (element.Total * (element.Tax / 100));
                        element.GrandTotal = (element.Total + element.TaxTotal);

                        GrandTotal += (element.GrandTotal);
                        TaxTotal += (element.TaxTotal);
                        // DiscountTotal is per unit, so it is multiplied by the quantity for the
                        // order sum.
                        DiscountTotal += (element.DiscountTotal * element.Quantity);
                        Total += (element.Total);

                        // Entries for the user and client percentages are appended after the
                        // scheme's own discount entries.
                        if(recalculate_total_discount && element.UserDiscountPercentage > 0) {
                            ObjectNode discountObject1 = optimus.mapperTemp.createObjectNode();
                            discountObject1.put("discount_type", "USER_DISCOUNT");
                            discountObject1.put("discount_percentage", element.UserDiscountPercentage);

                            arrayNode.add(discountObject1);
                        }

                        if(element.ClientDiscountPercentage > 0) {
                            ObjectNode discountObject1 = optimus.mapperTemp.createObjectNode();
                            discountObject1.put("discount_type", "CLIENT_DISCOUNT");
                            discountObject1.put("discount_percentage", element.ClientDiscountPercentage);

                            arrayNode.add(discountObject1);
                        }

                        // A parse error in the item's data ends the whole run through the outer
                        // catch, before any totals are written.
                        ObjectNode element_data = (ObjectNode)optimus.mapperTemp.readTree(element.data);

                        // Discounts are written into data only when some were found, so an item
                        // with none keeps any discounts array left from an earlier run.
                        if(arrayNode.size() > 0){
                            element_data.put("discounts", arrayNode);
                            element.data = element_data.toString();
                        }

                        try{
                            items_array.add(element_data);
                        } catch (Exception ex3){
                            optimus.AddError("calculate_totals element.data add node", ex3.getMessage(), ex3);
                        }
                    }

                    Order.this.GrandTotal = GrandTotal;
                    Order.this.TaxTotal = TaxTotal;
                    Order.this.DiscountTotal = DiscountTotal;
                    // The order discount percentage is the discount over the gross amount: a
                    // DiscountTotal of 29 and a Total of 171 give 29 / 200 × 100 = 14.5. It is 0
                    // when Total is 0 or less.
                    Order.this.DiscountPercentage = (Total > 0 ? (DiscountTotal / (DiscountTotal + Total)) * 100 : 0);
                    Order.this.Total = Total;

                    // The items snapshot in Relations is replaced only when at least one item
                    // produced data; otherwise the previous items entry is kept.
                    if(items_array.size() > 0){
                        ObjectNode new_relations = (ObjectNode) optimus.mapperTemp.readTree(Relations);
                        new_relations.put("items", items_array);

                        Relations = new_relations.toString();
                    }

                    // Any skipped item makes the two counts differ and sets status 3, matching the
                    // per-item check above.
                    if(items_array.size() != items_snapshot.size()){
                        OrderStatusID = 3;
                    }

                    // The flag is cleared before setOrder and the save below, so the stored order
                    // is not marked as busy.
                    working = false;

                    // Orders of joined users are not pushed back as the current order here.
                    if(!optimus.getUser_2().JOINED){
                        optimus.setOrder(Order.this);
                    }

                    // Saving happens only when the first db_update value is true; the
                    // CalculateTotal calls in addItem and removeItem pass none.
                    if(db_update != null && db_update.length > 0 && db_update[0]){
                        DL_Orders.AddOrUpdate(Order.this, working);
                    }

                    // Listeners learn about the result through this broadcast, since the caller
                    // returned before this work ran.
                    Common.send_broadcast("ORDER_UPDATED", null, null);
                } catch (Exception ex){
                    optimus.AddError("calculate_totals call", ex.getMessage(), ex);
                }

                return 1;
            }
        })
        .subscribeOn(Schedulers.io())
        .subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object x) {
                // The success consumer clears working once more, which also covers a run that
                // ended in the inner catch.
                working = false;
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) throws Exception {
                // Only the message is kept when the Throwable is wrapped for logging.
                working = false;
                Exception ex = new Exception(t.getMessage());
                optimus.AddError("calculate_totals Throwable", ex.getMessage(), ex);
            }
        });
    }

    /**
     * For DISCOUNT_TYPE 3, and only when categories are selected, refreshes product names and list
     * prices of non-custom items. It does not recompute discounts or totals, so those stay as they
     * were until CalculateTotal runs.
     */
    public void set_prices_and_discounts(){
        try{
            if(optimus.getUser_2().DISCOUNT_TYPE != 3) return;
            if(this.selected_category_list.size() == 0) return;

            for (final OrderItem element : items) {
                ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();

                Product product = DL_Products.GET_For_Order(element.ProductID, new Long[]{(client != null ? client.ClientID : -1L), (delivery_place != null ? delivery_place.DeliveryPlaceID : -1L)});

                // Uses the same missing-product rule as calculate_totals: status 3, and the item
                // is left unchanged.
                if (product == null) {
                    OrderStatusID = 3;
                    continue;
                }

                element.ProductName = product.Name;
                element.Code = product.Code;
                element.Barcode = product.Barcode;

                if(OrderStatusID == 10){
                    element.Price_WS = -Math.abs(element.Price_WS);
                    element.Price_RT = -Math.abs(element.Price_RT);
                }

                if(!element.custom){
                    element.Price_WS = product.PriceList.Price_WS;
                    element.Price_RT = product.PriceList.Price_RT;
                    element.Price_WS_BASE = product.PriceList.Price_WS_BASE;
                    element.Price_RT_BASE = product.PriceList.Price_RT_BASE;

                }
            }

        } catch (Exception ex){
            optimus.AddError("Order set_prices_and_discounts", ex.getMessage(), ex);
        }
    }

    /**
     * Groups items by account. Each item without an account name gets its AccountID from its
     * product and the matching account_name from the user's joined_users, or an empty name when
     * none matches. The list is then sorted by that name.
     */
    public void sort_items() {
        try{
            for (OrderItem element : items) {
                // Items that already carry an account name skip the product lookup.
                if(element.AccountName != "") continue;

                // Any exception during these lookups is logged, and the sort below is then
                // skipped.
                element.AccountID = DL_Products.GET(element.ProductID).AccountID;
                element.AccountName = Linq.stream(optimus.currentUser.joined_users).where(account -> account.get("account_id").asLong() == element.AccountID).select(account -> account.get("account_name").asText()).firstOrDefault("");
            }

            // Collections.sort is stable, so items of the same account keep their existing
            // relative order.
            Collections.sort(items, new Comparator<OrderItem>() {
                @Override
                public int compare(OrderItem p1, OrderItem p2) {
                    return p1.AccountName.compareTo(p2.AccountName);
                }
            });
        } catch (Exception ex) {
            optimus.AddError("Order sort_items", ex.getMessage(), ex);
        }
    }
}
