/*
 * A plain data holder with public fields and no logic: every price, tax and discount value starts
 * at zero and every name as empty text, so an instance that was never filled reads as a zero price
 * with no discount.
 */
package ba.optimus.models;

/**
 * The price and discount figures of one product for the current client and delivery place, filled
 * by DL_Products from the price_list table and the discount tables.
 */
public class Pricelist {

    public long ClientID = 0L;
    public int WarehouseID = 0;
    public long PriceDate = 0L;
    public long FromDate = 0L;
    public long EndDate = 0L;

    public double Price_WS = 0;
    public double Price_RT = 0;
    public double Price_WS_BASE = 0;
    public double Price_RT_BASE = 0;
    public double WS_Base = 0;
    public double RT_Base = 0;
    public int WS_TaxID = 0;
    public int RT_TaxID = 0;
    public double WS_TaxPercentage = 0;
    public double RT_TaxPercentage = 0;
    public double WS_TaxValue = 0;
    public double RT_TaxValue = 0;

    /**
     * Unlike the primitive fields, DiscountPerecentage_RT is a boxed Double, so it can hold null,
     * and unboxing a null into a double throws a NullPointerException.
     */
    public double DiscountPerecentage = 0;
    public Double DiscountPerecentage_RT = 0.0;

    public double ClientDiscount1 = 0;
    public double ClientDiscount2 = 0;
    public double ClientDiscount3 = 0;
    public double ClientDiscount4 = 0;
    public double ClientDiscount5 = 0;

    public String DiscountGroupName = "";
    public double DiscountGroupPercentage = 0;
    public int DiscountGroupPaymentDelay = 0;
    public int DiscountGroupDeliveryDelay = 0;

    /**
     * The action group has the same four fields as the plain discount group, plus its own start
     * and end dates held as long values.
     */
    public String DiscountGroupActionName = "";
    public double DiscountGroupActionPercentage = 0;
    public int DiscountGroupActionPaymentDelay = 0;
    public int DiscountGroupActionDeliveryDelay = 0;
    public long DiscountGroupActionStartDate = 0L;
    public long DiscountGroupActionEndDate = 0L;

}
