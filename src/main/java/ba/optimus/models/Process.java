/*
 * Named process holding a JSON data object, a JSON log and a list of documents, with name and
 * description empty by default.
 */
package ba.optimus.models;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

public class Process {

	public long process_id = 0L;
	public ObjectNode data = JsonNodeFactory.instance.objectNode();
	public ObjectNode log = JsonNodeFactory.instance.objectNode();

	public ArrayList<Document> documents = new ArrayList<Document>();
	public String name = "";
	public String description = "";

	public Process(){
		System.currentTimeMillis();
		// Seeds the log with an empty steps array, so a new process already has that key.
		this.log.put("steps", JsonNodeFactory.instance.arrayNode());
	}
	
}
