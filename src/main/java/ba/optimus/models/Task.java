/*
 * Holds one task: a numeric id, name and description that default to empty strings, an empty
 * Jackson ObjectNode for extra fields, and done, which the constructor sets false.
 */
package ba.optimus.models;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;

public class Task {
    public long TaskID = 0;
    public String Name = "";
    public String Description = "";
    public ObjectNode data = JsonNodeFactory.instance.objectNode();
    public boolean done;

    public Task(){
        long dt = new Date().getTime();

        done = false;
    }
}
