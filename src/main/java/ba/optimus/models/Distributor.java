/*
 * Distributor record with ids, name, description, code, Long coordinates and an Active flag
 * defaulting to 1. It also holds a JSON data object and a list of attached documents, which starts
 * empty.
 */
package ba.optimus.models;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.ArrayList;
import java.util.Date;

public class Distributor {

    public long DistributorID = 0L;
	public long ClientID = 0L;
    public String Name = "";
    public String Description = "";
    public String Code = "";
    public Long Latitude = 0L;
    public Long Longitude = 0L;
    public int Active = 1;
    public JsonNode data = JsonNodeFactory.instance.objectNode();
    public ArrayList<Document> documents = new ArrayList<Document>();

    public Distributor() {
        new Date().getTime();
    }
    
}
