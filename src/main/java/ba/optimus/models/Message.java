/*
 * Message record linking a sender, a receiver and a group by id, with a type id, a JSON payload,
 * and sync and active flags. It has three timestamps left at 0 and a random UUID string assigned
 * to each instance.
 */
package ba.optimus.models;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

public class Message {

	public long _id = 0L;
    public long message_id = 0L;
    public long sender_id = 0L;
    public long receiver_id = 0L;
    public long group_id = 0L;
    public long option_id = 0L;
    public int type_id = 0;
    public ObjectNode data = JsonNodeFactory.instance.objectNode();
    public boolean sync = false;
    public boolean active = true;
    public long dos = 0L;
    public long doe = 0L;
    public long dou = 0L;
    public String uid = UUID.randomUUID().toString();
	
}
