package ba.optimus.models;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

/**
 * A client (buyer) as stored in the client table. _id is the local row id, ClientID the server
 * id. settings holds the parsed data column.
 */
public class Client {

    public long _id = 0L;
    public long ClientID = 0L;
    public String Name = "";
    public String code = "";
    public String Address = "";
    public String City = "";
    public String Description = "";
    public String EmailAddress = "";
    public String Telephone = "";
    public String Mobile = "";
    public String Fax = "";
    public String WebSite = "";
    public String IDNumber = "";
    public long CategoryID = 0L;
    public String Category = "";
    public long GroupID = 0L;
    public String Group = "";
    /**
     * Degrees times 10^7, as in the client table.
     */
    public Long Latitude = 0L;
    public Long Longitude = 0L;
    public double CreditLimit = 0;
    public double CurrentLimit = 0;
    public int CheckCreditLimit = 0;
    public double DiscountPercentage = 0;
    public double MaxOrderValue = 0;
    public double MaxOrderCount = 0;
    public int PaymentDelay = 0;
    public int DeliveryDelay = 0;
    public boolean has_restricted_assortment = false;
    public boolean ALLOW_REPORT_DEBTS = false;
    public boolean ORDERS_CODE_REQUIRED = false;
    public JsonNode settings;
    public ArrayList<PaymentMethod> PaymentMethods = new ArrayList<PaymentMethod>();
    public ArrayList<PaymentDate> PaymentDates = new ArrayList<PaymentDate>();

}
