/*
 * Contact record linked by id fields to a client, delivery place, location, contact type and
 * country. Ids default to 0 and the text fields to null. It carries an empty JSON object for extra
 * data, active defaults to true, and doe holds the creation time in milliseconds.
 */
package ba.optimus.models;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Contact {

	public long _id = 0L;
    public long contact_id = 0L;
    public long client_id = 0L;
    public long delivery_place_id = 0L;
    public long location_id = 0L;
    public long contact_type_id = 0L;
    public long country_id = 0L;
    /**
     * Each instance gets its own empty object node, so edits never reach another contact.
     */
    public ObjectNode data = JsonNodeFactory.instance.objectNode();
    
    public String contact_type = null;
    public String last_name = null;
    public String first_name = null;
    public String address = null;
    public String pobox = null;
    public String postal_code = null;
    public String city = null;
    public String region = null;
    public String telephone = null;
    public String mobile = null;
    public String fax = null;
    public String email = null;
    public String website = null;
    public String password = null;
    public String uid = null;
    
    public boolean active = true;
    public long doe = System.currentTimeMillis();
	
}
