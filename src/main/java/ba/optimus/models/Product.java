/*
 * Holds one product's catalog data, stock, order history figures, price list and discount rules,
 * and computes a priced line for a given quantity. get_price works from the current order, or from
 * an empty Order when none is open, and loads the product by id when none is passed. It picks a
 * discount percentage either from the product's rules or from its price list, depending on the
 * user's DISCOUNT_TYPE, and lets the order's payment method switch that discount off. It then
 * derives discount totals, net total, tax and grand total into a JSON object, which it returns
 * even when a step fails.
 */
package ba.optimus.models;

import android.text.TextUtils;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;

public class Product {
    public long ProductID = 0;
    public long AccountID = 0;
    public int TypeID = 0;
    public String UOMName = "";
    public String Name = "";
    public String Code = "";
    public String Barcode = "";
    public String Description = "";
    public String Content = "";
    public double UnitsInStock = 0.0;


    /**
     * Source of every price and tax rate used by get_price: Price_WS and Price_RT drive the rule
     * percentages, while the _BASE prices drive the returned totals and fixed prices.
     */
    public Pricelist PriceList = new Pricelist();
    public ArrayList<Document> documents = new ArrayList<>();
    /**
     * Discount rules scanned in list order by get_price; a DIRECT rule stops the scan, so the
     * position of rules changes the result.
     */
    public ArrayList<Discount> discount = new ArrayList<Discount>();

    /**
     * Category and brand ids matched against a rule's product_category_id and product_brand_id; a
     * rule id of 0 matches any product.
     */
    public ArrayList<Long> product_category = new ArrayList<>();
    public ArrayList<Long> product_brand = new ArrayList<>();

    public Double OrderTotal = 0.0;
    public int OrderCount = 0;
    public Long OrderLastDate = 0L;
    public Double LastPrice = 0.0;
    public Double LastDiscount = 0.0;
    public Double LastQuantity = 0.0;
    public Double AvgPrice = 0.0;
    public Double MaxQuantity = 0.0;
    public String type_color = "";

    public ArrayNode packages = JsonNodeFactory.instance.arrayNode();
    public ArrayNode stocks = JsonNodeFactory.instance.arrayNode();
    public ArrayNode retail_actions = JsonNodeFactory.instance.arrayNode();
    public Boolean unlisted_by_store_check = false;
    public String store_check_color = "";


    public JsonNode data =  optimus.mapperTemp.createObjectNode();
    public JsonNode note =  optimus.mapperTemp.createObjectNode();

    /**
     * flags_ holds codes that waive single rule checks (1 payment method, 2 client, 4 payment
     * delay, 5 delivery delay); it is searched with Arrays.binarySearch, so it must be sorted
     * ascending, and it is read only when a rule fails the check it could waive.
     */
    public static ObjectNode get_price(long product_id, double quantity, Product product, int[] flags_) {
        ObjectNode priceNode = JsonNodeFactory.instance.objectNode();
        try {

            ArrayNode discounts = optimus.mapperTemp.createArrayNode();

            // Falling back to a blank Order lets the date, payment method and relation fields
            // below be read without an open order.
            Order order = optimus.getOrder()!=null ? optimus.getOrder() : new Order();
            // A passed product is used as is; otherwise it is loaded by id together with the
            // order's client and delivery place ids, with -1 where the order has none.
            if (product == null)
                product = DL_Products.GET(product_id, new Long[]{order.client!=null ? order.client.ClientID : -1, order.delivery_place!=null ? order.delivery_place.DeliveryPlaceID : -1});

            double discountPercentage = 0;
            double discountPercentage_rt = 0;
            // DISCOUNT_TYPE 4 or 5 evaluates the product's rule list; any other value takes the
            // price list's DiscountPerecentage as is and leaves the retail percentage at 0.
            if (optimus.getUser_2().DISCOUNT_TYPE == 4 || optimus.getUser_2().DISCOUNT_TYPE == 5) {
                if (product.discount.size() > 0) {
                    double discountTotal = 0;
                    double fixed_price_discount_total = 0;

                    // Delays are whole days after the order date, truncated toward zero: a payment
                    // date 2.5 days after the order gives 2.
                    int payment_delay = (int) ((order.PaymentDate - order.OrderDate) / 86400000);
                    int delivery_delay = (int) ((order.DeliveryDate - order.OrderDate) / 86400000);
                    // Relations is read as JSON text; without OrderTypeID the order counts as type
                    // 0, which only matches rules whose order_type_id is 0.
                    int order_type_id = optimus.mapperTemp.readTree(order.Relations).has("OrderTypeID") ? optimus.mapperTemp.readTree(order.Relations).get("OrderTypeID").asInt() : 0;
                    // A rule applies only if every nested check passes; an upper bound of 0 means
                    // no limit, quantity_to is exclusive while the delay upper bounds are
                    // inclusive.
                    for (Discount d : product.discount) {
                        //quantity
                        if (quantity >= d.quantity_from && (quantity < d.quantity_to || d.quantity_to == 0)) { //quantity check
                            //payment_method
                            if (d.payment_method_id == 0 || d.payment_method_id == order.PaymentMethodID || Arrays.binarySearch(flags_, 1) > -1) { //payment_method_id check
                                //"order_type_id"
                                if ((d.order_type_id == 0 || d.order_type_id == order_type_id)) { //order_type_id check
                                    //"payment_delay_from": "payment_delay_to":
                                    if ((payment_delay >= d.payment_delay_from && (payment_delay <= d.payment_delay_to || d.payment_delay_to == 0)) || Arrays.binarySearch(flags_, 4) > -1) { //payment_delay check
                                        //"delivery_delay_from": "delivery_delay_to":
                                        if ((delivery_delay >= d.delivery_delay_from && (delivery_delay <= d.delivery_delay_to || d.delivery_delay_to == 0)) || Arrays.binarySearch(flags_, 5) > -1) { //Delivery delay check
                                            // Rule dates are epoch milliseconds compared with the
                                            // current clock, both ends inclusive; to_date 0 leaves
                                            // the rule open-ended.
                                            if ((d.from_date <= System.currentTimeMillis()) && (d.to_date >= System.currentTimeMillis() || d.to_date == 0)) { //dates check
                                                if ((d.client_id == 0 || (order.client != null && d.client_id == order.client.ClientID) || Arrays.binarySearch(flags_, 2) > -1)) { //client check
                                                    //"product_category_id":
                                                    if ((d.product_category_id == 0 || product.product_category.contains((long) d.product_category_id))) { //category check
                                                        //"product_brand_id":
                                                        if ((d.product_brand_id == 0 || product.product_brand.contains((long) d.product_brand_id))) { //brand check
                                                            //"calculation_mode": 0 = SINGLE, 1 = COMBINED, 2 = CHAINED, 3 = DIRECT
                                                            if (d.calculation_mode == 0 && d.discount_from > discountPercentage) { //SINGLE
                                                                // SINGLE keeps the largest percentage seen so far
                                                                // and sets the retail percentage to the same value,
                                                                // replacing any sum built by earlier COMBINED or
                                                                // CHAINED rules.
                                                                discountPercentage = d.discount_from;
                                                                discountTotal = (product.PriceList.Price_WS * discountPercentage / 100);
                                                                discountPercentage_rt = (discountPercentage);
                                                            }

                                                            // COMBINED adds percentages: matching rules of 5 and
                                                            // 10 give 15 for both wholesale and retail.
                                                            if (d.calculation_mode == 1) { //COMBINED
                                                                discountPercentage += d.discount_from;
                                                                discountTotal = (product.PriceList.Price_WS * discountPercentage / 100);
                                                                discountPercentage_rt += (d.discount_from);
                                                            }

                                                            // CHAINED applies each percentage to what is left of
                                                            // Price_WS: with 100, rules of 10 then 10 give a
                                                            // total of 19 and so 19 percent; discountTotal is
                                                            // shared with SINGLE and COMBINED, so a chained rule
                                                            // builds on what they left.
                                                            if (d.calculation_mode == 2) { //CHAINED
                                                                discountTotal = discountTotal + ((product.PriceList.Price_WS - discountTotal) * d.discount_from / 100);
                                                                discountPercentage = (discountTotal / product.PriceList.Price_WS * 100);
                                                                // The retail percentage is the wholesale amount
                                                                // taken as a share of Price_RT, so it differs from
                                                                // the wholesale percentage when the two prices
                                                                // differ.
                                                                discountPercentage_rt = (discountTotal / product.PriceList.Price_RT * 100);
                                                            }

                                                            // DIRECT sets both percentages to its own value and
                                                            // ends the scan at once, so its fixed-price step
                                                            // below and every later rule are skipped.
                                                            if (d.calculation_mode == 3) { //DIRECT
                                                                discountPercentage_rt = discountPercentage = (d.discount_from);
                                                                break;
                                                            }

                                                            // Rules whose data carries client.fixed_price run
                                                            // this step whatever their calculation mode: false
                                                            // chains the rule into a separate
                                                            // fixed_discount_percentage and lists it under
                                                            // discounts, true sets fixed prices.
                                                            if (d.data.has("client") && d.data.get("client").has("fixed_price")) {
                                                                if(!d.data.get("client").get("fixed_price").asBoolean()){
                                                                    // Same chaining as CHAINED but on its own running
                                                                    // total: Price_WS 100 with 10 then 20 gives 10 then
                                                                    // 28, so fixed_discount_percentage ends at 28.
                                                                    fixed_price_discount_total = fixed_price_discount_total + ((product.PriceList.Price_WS - fixed_price_discount_total) * d.discount_from / 100);
                                                                    priceNode.put("fixed_discount_percentage", fixed_price_discount_total / product.PriceList.Price_WS * 100);

                                                                    ObjectNode discount_node = optimus.mapperTemp.createObjectNode();
                                                                    discount_node.put("discount_type", "DISCOUNT");
                                                                    discount_node.put("discount_percentage", d.discount_from);

                                                                    // The rule's index is copied only when its data
                                                                    // carries one.
                                                                    if(d.data.has("index") && d.data.get("index")!=null){
                                                                        discount_node.put("index", d.data.get("index").asInt());
                                                                    }

                                                                    discounts.add(discount_node);
                                                                }
                                                                else{
                                                                    // Fixed prices cut the base prices by the rule's
                                                                    // percentage, e.g. Price_WS_BASE 200 at 10 gives
                                                                    // 180; a later fixed rule overwrites them.
                                                                    priceNode.put("fixed_price_ws", product.PriceList.Price_WS_BASE - (product.PriceList.Price_WS_BASE * d.discount_from / 100));
                                                                    priceNode.put("fixed_price_rt", product.PriceList.Price_RT_BASE - (product.PriceList.Price_RT_BASE * d.discount_from / 100));
                                                                    priceNode.put("fixed_price", d.data.get("client").get("fixed_price").asBoolean());
                                                                    // Ensures fixed_discount_percentage exists, keeping
                                                                    // any value an earlier non-fixed rule has set.
                                                                    if (!priceNode.has("fixed_discount_percentage"))
                                                                        priceNode.put("fixed_discount_percentage", 0);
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

                }
            } else {
                discountPercentage = product.PriceList.DiscountPerecentage;
            }


            // Under DISCOUNT_TYPE 5 a positive price-list discount cancels the rule percentages,
            // though fixed-price fields already written stay in the node.
            if (optimus.getUser_2().DISCOUNT_TYPE == 5 && product.PriceList.DiscountPerecentage > 0) {
                discountPercentage = 0;
                discountPercentage_rt = 0;
            }

            // A discount_type of 1 in the payment method's JSON data turns the discount off; a
            // missing method, empty data or unreadable JSON leaves it at 0.
            int discount_type = 0;

            try {
                ObjectNode paymentMethod = DL_Additional.GET_PaymentMethod(order.PaymentMethodID);
                if (paymentMethod != null && paymentMethod.get("data")!=null && !TextUtils.isEmpty(paymentMethod.get("data").asText())) {
                    ObjectNode data = (ObjectNode) optimus.mapperTemp.readTree(paymentMethod.get("data").asText());
                    if (data.get("price_type") != null) {

                    }
                    if (data.get("discount_type") != null) {
                        discount_type = data.get("discount_type").asInt();
                    }
                }
            } catch (Exception ex) {
                // payment method settings are optional
            }

            // Only the two percentage fields are zeroed here; fixed-price and discounts entries
            // written earlier stay in the result.
            if (discount_type == 1) {
                priceNode.put("DiscountPercentage", 0);
                priceNode.put("DiscountPercentage_RT", 0);
            } else {
                priceNode.put("DiscountPercentage", discountPercentage);
                priceNode.put("DiscountPercentage_RT", discountPercentage_rt);
            }

            // Totals use the _BASE prices with the chosen percentages, not the Price_WS the rule
            // amounts were computed on.
            priceNode.put("Price_WS", product.PriceList.Price_WS_BASE);
            priceNode.put("Price_RT", product.PriceList.Price_RT_BASE);
            // Example: Price_WS_BASE 100, 15 percent, tax 17, quantity 2 gives DiscountTotal 15,
            // Total 170, TaxTotal 28.9 and GrandTotal 198.9.
            priceNode.put("DiscountTotal", (product.PriceList.Price_WS_BASE * priceNode.get("DiscountPercentage").asDouble()) / 100);
            priceNode.put("DiscountTotal_RT", (product.PriceList.Price_RT_BASE * priceNode.get("DiscountPercentage_RT").asDouble()) / 100);
            priceNode.put("Tax", product.PriceList.WS_TaxPercentage);
            priceNode.put("Total", (product.PriceList.Price_WS_BASE - priceNode.get("DiscountTotal").asDouble()) * quantity);
            // Tax is charged on the discounted line total, using the wholesale tax rate for the
            // whole line.
            priceNode.put("TaxTotal", priceNode.get("Total").asDouble() * (product.PriceList.WS_TaxPercentage / 100));

            priceNode.put("GrandTotal", priceNode.get("Total").asDouble() + priceNode.get("TaxTotal").asDouble());
            // discounts lists only matched rules whose client.fixed_price is false, in rule order.
            priceNode.put("discounts", discounts);


        } catch (Exception ex) {
            // A missing product or user ends up here; the node is returned with whatever fields
            // were set before the failure, never null.
            optimus.AddError("Product get price", ex.getMessage(), ex);
        }
        return priceNode;
    }
}
