package ba.optimus.models;

/**
 * One line of an Order, stored in the order_item table. Prices and discounts are per unit; Total,
 * TaxTotal and GrandTotal are for the whole quantity. data holds the item as JSON text.
 */
public class OrderItem {

    public long ProductID = 0L;
    public String ProductName = "";
    public String Code = "";
    public String Barcode = "";
    public String URL = "";
    public long AccountID = 0L;
    public String AccountName = "";
    public double Quantity = 0;
    public double Price_WS = 0;
    public double Price_RT = 0;
    public double Price_WS_BASE = 0;
    public double Price_RT_BASE = 0;
    public double Tax = 0;
    public double DiscountPercentage = 0;
    public double ClientDiscountPercentage = 0;
    public double UserDiscountPercentage = 0;
    public double DiscountProductPercentage = 0;
    public double DiscountTotal = 0;
    public double Total = 0;
    public double TaxTotal = 0;
    public double GrandTotal = 0;
    public String Note = "";
    public boolean custom = false;
    public String data = "{}";

}
