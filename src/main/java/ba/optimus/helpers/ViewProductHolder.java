package ba.optimus.helpers;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A class that helps us to manage different views in products item view
 * Row is custom view used in recycler view items for product screen(s)
 */

public class ViewProductHolder {
    /**
     * Every field stays null until assigned from the product row layout. The containers below are
     * shown or hidden by visibility rather than added or removed.
     */
    public Long ID, _id;

    public LinearLayout ll_image,
            ll_click_area, // used to open/close product detail
            ll_discounts, // used to show/hide product discounts container
            ll_orders, // used to show/hide last order container
            ll_pricing, // used to show/hide product price container
            ll_retail_actions, // used to show/hide product retail actions container
            ll_available_packages; // used to show/hide available product packages container

    // various view text controls used in screen to display value
    public TextView lit_title, lit_sup_title, lit_quantity, lit_package,
            lit_weigth, lit_stock, lit_total;
    public TextView lit_user_discount, lit_price_ws, lit_price_rt, lit_client_price;
    public TextView lit_price_ws_with_discount, lit_price_rt_with_discount; // to calculate real value from group price and item discount of the user
    public TextView lit_action, lit_gratis, lit_retail_action_title; // vezano za akcije na proizvod za action tab
    public TextView lit_last_order_date, lit_last_order_date_count, lit_last_order_quantity;
    public JsonNode data; // we use full product details to pass to product detail or add/update action

    /**
     * Stays null when the row layout has no image.
     */
    public ImageView img;
}
