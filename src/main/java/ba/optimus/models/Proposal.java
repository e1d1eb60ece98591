/*
 * Holds a proposal's line items as a JSON array of objects keyed by product_id and keeps line
 * totals and the open form in step with it. addItem updates the matching line in place or appends
 * a new one, removeItem drops one, and each change to items is followed by CalculateTotal, which
 * also writes this object, as a JSON tree, into the current form's data under "data". getItem
 * looks a line up by product id. Failures are reported through optimus.AddError instead of being
 * thrown.
 */
package ba.optimus.models;

import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Proposal {

    public ArrayNode items;

    /**
     * Needs optimus.getUser_2() to return a user, since it reads its account_id and id; the item
     * list starts empty.
     */
    public Proposal() {
        long account_id = optimus.getUser_2().account_id;
        long user_id = optimus.getUser_2().id;
        long doe = System.currentTimeMillis();


        items = JsonNodeFactory.instance.arrayNode();
        long dor = System.currentTimeMillis();
    }

    /**
     * Each line's totals are quantity times unit price, e.g. quantity 3 at price_ws 2.5 gives
     * total_ws 7.5; a missing field throws and is logged, leaving earlier lines already updated.
     */
    public void CalculateTotal(){
        try{
            for(JsonNode node : items){
                // Every stored item must be a JSON object for this cast to succeed.
                ObjectNode i = (ObjectNode) node;
                i.put("total_ws", (i.get("quantity").asDouble() * (i.get("price_ws").asDouble())));
                i.put("total_rt", (i.get("quantity").asDouble() * (i.get("price_rt").asDouble())));

                double total_rt = i.get("total_rt").asDouble();

                double total_ws = i.get("total_ws").asDouble();

            }
            // The form is updated only when one is open; valueToTree serializes the public items
            // field, so the form sees the new totals.
            Form f = optimus.getForm();
            if(f!=null){
                ((ObjectNode) f.data).put("data", optimus.mapperTemp.valueToTree(this));
                optimus.setForm(f);
            }
        }
        catch (Exception ex){
            optimus.AddError("Proposal CalculateTotal", ex.getMessage(), ex);
        }

    }

    /**
     * Returns 1 when a line is appended or when the item is ignored for a non-positive product_id
     * or zero quantity, 0 when an existing line is updated, and -1 on any exception.
     */
    public int addItem(JsonNode i) {
        try {
            int result = 1;
            String x = i.toString();
            if (i.get("product_id").asLong() > 0 && i.get("quantity").asDouble() != 0) {

                for (JsonNode in : items) {

                    // A line for the same product keeps its position and has quantity, discount,
                    // prices and note overwritten; the incoming node must carry all five fields.
                    if (((ObjectNode) in).get("product_id").asLong() == i.get("product_id").asLong()) {
                        ((ObjectNode) in).put("quantity", i.get("quantity").asDouble());
                        ((ObjectNode) in).put("user_discount_percentage", i.get("user_discount_percentage").asDouble());
                        ((ObjectNode) in).put("price_ws", i.get("price_ws").asDouble());
                        ((ObjectNode) in).put("price_rt", i.get("price_rt").asDouble());
                        ((ObjectNode) in).put("note", i.get("note").asText());
                        CalculateTotal();
                        return 0;
                    }
                }

                // The incoming node is stored itself, so later changes to it by the caller show up
                // in the proposal.
                items.add(i);

                CalculateTotal();

                if (optimus.getForm() != null) {
                    ((ObjectNode)optimus.getForm().data).put("data", optimus.mapperTemp.readTree(optimus.mapperTemp.writeValueAsString(this)));
                    optimus.setForm(optimus.getForm());
                }
            }
            return result;
        } catch (Exception ex) {
            optimus.AddError("Proposal addItem", ex.getMessage(), ex);
            return -1;
        }
    }

    /**
     * Returns 1 after removing the first line with that product_id, 0 when the id is not positive
     * or nothing matches (after refreshing the form), and -1 on failure, including a null id.
     */
    public int removeItem(Long product_id) {
        try {
            int result = 0;
            if (product_id > 0) {
                for (int z = 0; z < items.size(); z++) {
                    JsonNode n = items.get(z);
                    if (n.get("product_id").asLong() == product_id) {
                        items.remove(z);
                        CalculateTotal();
                        return 1;
                    }
                }
            }
            ((ObjectNode)optimus.getForm().data).put("data", optimus.mapperTemp.readTree(optimus.mapperTemp.writeValueAsString(this)));
            optimus.setForm(optimus.getForm());
            return  result;
        } catch (Exception ex) {
            optimus.AddError("Proposal removeItem", ex.getMessage(), ex);
        }
        return -1;
    }

    /**
     * Returns the stored node itself, so edits to it change the proposal without recomputing
     * totals; null when absent or on error.
     */
    public JsonNode getItem(Long product_id){
        try{
            for(JsonNode in : this.items){
                if(in.get("product_id").asLong()==product_id){
                    return  in;
                }
            }
        } catch (Exception ex) {
            optimus.AddError("Proposal getItem", ex.getMessage(), ex);
        }
        return null;
    }
}
