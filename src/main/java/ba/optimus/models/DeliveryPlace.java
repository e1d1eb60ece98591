package ba.optimus.models;

/**
 * A delivery place (shop) of a client, as stored in the delivery_place table. _id is the local
 * row id, DeliveryPlaceID the server id and ClientID the server id of its client.
 */
public class DeliveryPlace {

    public long _id = 0L;
    public long DeliveryPlaceID = 0L;
    public long ClientID = 0L;
    public String Name = "";
    public String code = "";
    public String Address = "";
    public String City = "";
    public String Description = "";
    public String EmailAddress = "";
    public String Telephone = "";
    public String Mobile = "";
    public String WebSite = "";
    public String IDNumber = "";
    public String ResponsiblePerson = "";
    /**
     * Degrees times 10^7, as in the delivery_place table.
     */
    public Long Latitude = 0L;
    public Long Longitude = 0L;
    public Double MinOrderValue = 0.0;

}
