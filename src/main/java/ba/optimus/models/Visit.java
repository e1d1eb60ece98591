/*
 * Holds one visit: links to a location, delivery place and client, several ids, timestamps, a
 * note, coordinates and a JSON text payload that defaults to an empty object.
 */
package ba.optimus.models;

import java.util.Date;
import java.util.UUID;

public class Visit {
    public long _id = 0;
    public Location location;
    public DeliveryPlace delivery_place;
    public Client client;
    public Long VisitID = 0l;
    public int OptionID = 0;
    public Long ItemID = 0l;
    public Long UserID = 0l;
    /**
     * Creation time in epoch milliseconds; startDT and endDT stay 0 until set.
     */
    public long dt = new Date().getTime();
    public long startDT = 0;
    public long endDT = 0;
    public String Note = "";
    public Long Latitude = 0l;
    public Long Longitude = 0l;
    /**
     * Sync is a boxed Boolean left null, so it has three states, while Locked starts false.
     */
    public Boolean Sync;
    public Boolean Locked = false;
    public boolean active = true;
    public boolean is_deleted = false;
    public String data = "{}";
    /**
     * A fresh random UUID per instance.
     */
    public String uid = UUID.randomUUID().toString();

}
