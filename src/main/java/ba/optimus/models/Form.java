package ba.optimus.models;

import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.UUID;

public class Form {

	public long _id = 0L;
    public long form_id = 0L;
    public long account_id = 0L;
    public long user_id = 0L;
    public int option_id = 0;
    public int for_option_id = 0;
    public long for_item_id = 0L;
    public long latitude = 0L;
    public long longitude = 0L;
    public JsonNode data = JsonNodeFactory.instance.objectNode();
    public boolean active = true;
    public boolean is_deleted = false;
    public boolean sync = false;
    public long doe = System.currentTimeMillis();
	public ArrayList<Document> documents = new ArrayList<Document>();
    /**
     * A fresh random UUID for every new instance.
     */
    public String uid = UUID.randomUUID().toString();
    
    /**
     * Builds an Order from a proposal form and hands it to optimus.setOrder. Returns 1 on success,
     * and -1 when option_id is not 34, the parent option is 31, an item can't be added, or anything
     * throws.
     */
    public int createOrderFromProposal() {
    	try {
    		if(option_id != 34) {
    			return -1;
    		}
    		
    		// A missing "parent_option_id" makes get return null, and the exception ends in -1.
    		if(data.get("parent_option_id").asInt() == 31) {
    			return -1;
    		}
    		
    		int delivery_place_or_client = data.get("parent_option_id").asInt();
    		long id_item_or_client = data.get("parent_id").asLong();
    		
    		Order order = new Order();
    		DeliveryPlace deliveryPlace = null;
    		Client client = null;
    		// 38: client, 18: delivery place
    		switch(delivery_place_or_client) {
    			case 38:
    				client = DL_Clients.GetByClientID(id_item_or_client);
    				break;
    			case 18:
    				deliveryPlace = DL_Clients.GetByDeliveryPlaceID(id_item_or_client);
    				client = DL_Clients.GetByClientID(deliveryPlace.ClientID);
    				break;
    			default:
    				break;
    		}
    		order.client = client;
    		order.delivery_place = deliveryPlace;
    		
    		order.Note = data.has("description") ? data.get("description").asText() : "";
    		
    		if(order.client != null) {
    			order.ItemID = order.client.ClientID;
    			order.OptionID = 38;
    		} 
    		// This runs second, so when a delivery place exists, ItemID and OptionID follow it
    		// (18), not the client.
    		if(order.delivery_place != null) {
    			order.ItemID = order.delivery_place.DeliveryPlaceID;
    			order.OptionID = 18;
    		}
    		
    		order.OrderDiscount = data.has("proposal_discount") ? data.get("proposal_discount").asDouble() : 0.0;
    		
    		// Missing "data" or "items" throws and fails the whole call, and so does an item that can't
    		// be read or added; a missing note gives an empty one.
    		for(JsonNode jsonItem : data.get("data").get("items")) { 
    			try {
    				ObjectNode orderItem  = JsonNodeFactory.instance.objectNode();
	    			orderItem.put("ProductID", jsonItem.get("product_id").asLong());
	    			orderItem.put("Quantity", jsonItem.get("quantity").asDouble());
	        		orderItem.put("Price_WS", jsonItem.get("price_ws").asDouble());
	        		orderItem.put("Note", jsonItem.path("note").asText());
	    			orderItem.put("custom", false);
	        		// Discounts are zero unless the current user's flags allow them.
	        		if (optimus.getUser_2().ADD_DISCOUNT) {
	            		orderItem.put("UserDiscountPercentage", jsonItem.get("user_discount_percentage").asDouble());
	            	} else {
	            		orderItem.put("UserDiscountPercentage", 0);
	            	}
	        		if (optimus.getUser_2().CUSTOM_CLIENT_DISCOUNT) {
	        			// Lines saved by the proposal dialog carry no client discount; a missing key gives 0.
	        			orderItem.put("ClientDiscountPercentage", jsonItem.path("client_discount_percentage").asDouble());
	            	} else {
	            		orderItem.put("ClientDiscountPercentage", 0);
	            	}
        			if (order.addItem(orderItem) < 0) {
        				return -1;
        			}
        		} catch(Exception ex) {
        			return -1;
        		}
        	}
    		
    		// Only reached when no exception escaped the steps above.
    		optimus.setOrder(order);
    		
    		return 1;
    	} catch(Exception ex) {
    		return -1;
    	}
    }
	
}
