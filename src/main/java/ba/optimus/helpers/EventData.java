/*
 * Carries a message together with an optional JSON node and JSON array as one object, and the
 * constructor sets all three fields.
 */
package ba.optimus.helpers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class EventData {
    public EventData(String message, JsonNode node,ArrayNode arrayNode){
        this.message = message;
        this.node = node;
        this.arrayNode = arrayNode;
    }
    public String message="";
    public JsonNode node;
    public ArrayNode arrayNode;
}
