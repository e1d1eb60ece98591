/*
 * Wrapper that keeps an order template's content in a single JSON object, empty at construction.
 */
package ba.optimus.models;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class OrderTemplate {

	public ObjectNode data = JsonNodeFactory.instance.objectNode();
	
	public OrderTemplate(){
		System.currentTimeMillis();
	}
	
}
