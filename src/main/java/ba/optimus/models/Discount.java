/*
 * Discount rule with date, quantity, payment-delay and delivery-delay ranges plus payment,
 * order-type, category and brand filters, all zero by default. Its data field is a new empty
 * object node made by optimus.mapperTemp.
 */
package ba.optimus.models;

import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

public class Discount {

	public long client_id = 0L;
	public long from_date = 0L;
	public long to_date = 0L;
	public double quantity_from = 0.0;
	public double quantity_to = 0.0;
	public double discount_from = 0.0;
	public int payment_delay_from = 0;
	public int payment_delay_to = 0;
	public int delivery_delay_from = 0;
	public int delivery_delay_to = 0;
	public int payment_method_id = 0;
	public int order_type_id = 0;
	public int calculation_mode = 0;
	public int product_category_id = 0;
	public int product_brand_id = 0;
	public JsonNode data = optimus.mapperTemp.createObjectNode();

	public Discount() {

	}

	

}
