/*
 * Plain data holder for one tracked record tying a user, item, group, project, client, delivery
 * place and location to start and end times and coordinates, with sync, lock and deletion flags;
 * every field is public.
 */
package ba.optimus.models;

import java.util.UUID;

public class Record {

    /**
     * Unlike the fields below, these six have no initializer and stay null until assigned.
     */
    public Long AccountID;
    public Integer Reminder;
    public Integer Snooze;
    public Client client;
    public DeliveryPlace delivery_place;
    public Location location;



    public Long _id = 0L;
    public Long ID = 0L;
    public Long ItemID = 0L;
    public Long TravelOrderID = 0L;
    public Long ProjectID = 0L;
    public Integer OptionID = 0;
    public boolean AdditionalTextRequired = false;
    public String MandatoryOptions = "";
    public Integer Duration = 0;
    public boolean Billable = false;
    public boolean Prolific = false;
    public Long UserID = 0L;
    public String UserName = "";
    public Long startLatitude = 0L;
    public Long startLongitude = 0L;
    public Long endLatitude = 0L;
    public Long endLongitude = 0L;
    public String IP = "";
    public Integer MediaID = 0;
    public Long GroupID = 0L;
    public Long InventoryItemID = 0L;
    public Long InventoryOptionID = 0L;
    public Long startTime = 0L;
    public Long endTime = 0L;
    public String Note =  "";
    /**
     * Each new instance gets a random UUID string, so two records made in the same millisecond
     * still differ by uid.
     */
    public String uid = UUID.randomUUID().toString();
    public Integer Version = 0;
    public Integer Locked = 0;
    public Integer Deviation = 0;
    public String Licence = "";
    public String GroupName = "";
    public String ItemName = "";
    /**
     * Set to the creation time in epoch milliseconds when the object is constructed.
     */
    public Long DOE = System.currentTimeMillis();
    public boolean active = true;
    public boolean is_deleted = false;
    public boolean Sync = false;

    public Long ActivityID = 0L;
    /**
     * Extra attributes kept as JSON text, starting as an empty object.
     */
    public String data = "{}";






}
