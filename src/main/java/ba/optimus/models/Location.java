/*
 * Location record that can point to a parent via ParentID, with Long coordinates and Active
 * defaulting to 1. DOE holds the creation time in milliseconds, and the record also carries a JSON
 * data object and a documents list.
 */
package ba.optimus.models;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.ArrayList;
import java.util.Date;

public class Location {

    public long _id = 0L;
	public long LocationID=0L;
    public long ParentID = 0L;
    public String Name = "";
    public String Description = "";
    public String Code = "";
    public Long Latitude = 0L;
    public Long Longitude = 0L;
    public int Active = 1;
    public long DOE = new Date().getTime();
    public JsonNode data = JsonNodeFactory.instance.objectNode();
	public ArrayList<Document> documents = new ArrayList<Document>();

}
