/*
 * Lists sales report products from a JSON array and lets the user add a product to the app's
 * current order through a product dialog. The adapter keeps the current order and its client from
 * construction. Tapping a row creates an order for mDeliveryPlaceID when none exists, shows a
 * notification when the kept client differs from mClientID, and otherwise opens DialogProduct with
 * a row built from the tapped view's content descriptions. After the dialog calls reload, a
 * delayed task rereads the order and writes the product's total and quantity back into the row.
 * getView fills each row from its JSON element and from any matching order item.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.products.normal.DialogProduct;
import ba.optimus.interfaces.callBackFunction;
import ba.optimus.models.Client;
import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ReportSalesAdapter extends BaseAdapter {
    private LayoutInflater li;
    private Context context;
    /**
     * The client and delivery place this report belongs to; a new order is built for the delivery
     * place, and the client is compared against the order's client.
     */
    Long mClientID = 0L, mDeliveryPlaceID = 0L;
    private JsonNode items;

    /**
     * The order held by the adapter; the click handler and the delayed update reassign it from
     * optimus.getOrder, and getView reads it to show totals.
     */
    private Order o;
    /**
     * Loaded once from the current order's client in the constructor and not reloaded afterward.
     */
    private Client c;

    public ReportSalesAdapter(Context context, JsonNode items, Fragment f, Long mClientID, Long mDeliveryPlaceID) {
        this.items = items;
        this.context = context;
        this.mClientID = mClientID;
        this.mDeliveryPlaceID = mDeliveryPlaceID;
        this.li = LayoutInflater.from(context);

        this.o = optimus.getOrder();
        // With no current order, or one without a client, c stays null and the client check on
        // click passes.
        if (this.o != null && this.o.client != null)
            this.c = DL_Clients.GetByClientID(this.o.client.ClientID);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            View v = convertView;
            ViewHolder holder;
            if (convertView == null) {
                v = li.inflate(R.layout.layout_rows, parent, false);
                holder = new ViewHolder();
                holder.lit_header = v.findViewById(R.id.lit_header);
                holder.lit_avatar = v.findViewById(R.id.lit_avatar);
                holder.lit_sub_text = v.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = v.findViewById(R.id.lit_sub_total);
                holder.lit_sup_text = v.findViewById(R.id.lit_sup_text);
                holder.lit_sup_total = v.findViewById(R.id.lit_sup_total);
                holder.lit_text = v.findViewById(R.id.lit_text);
                holder.lit_total = v.findViewById(R.id.lit_total);
                TextView lit_salesdeliveryplace = v.findViewById(R.id.lit_salesdeliveryplace);
                holder.lit_lastorder = v.findViewById(R.id.lit_lastorder);
                holder.lit_productquantity = v.findViewById(R.id.lit_productquantity);
                holder.img = v.findViewById(R.id.img);

                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        try {
                            // If no active order, create new order
                            if (o == null) {
                                // The new order is registered globally before it is filled. When
                                // the delivery place is not found, the order stays without a
                                // client, ItemID or OptionID.
                                optimus.setOrder(Order.create_new_order());
                                optimus.getOrder().delivery_place = DL_Clients.GetByDeliveryPlaceID(mDeliveryPlaceID);
                                if(optimus.getOrder().delivery_place != null) {
                                    optimus.getOrder().ItemID = optimus.getOrder().delivery_place.DeliveryPlaceID;
                                    optimus.getOrder().OptionID = 18;
                                    optimus.getOrder().client = DL_Clients.GetByClientID(optimus.getOrder().delivery_place.ClientID);
                                    optimus.setOrder(optimus.getOrder());
                                }
                                o = optimus.getOrder();
                            }

                            // If exist active order and order client is different than this client, show notification
                            if(c!=null && c.ClientID != mClientID) {
                                Notifications.showNotification(context, "", context.getString(R.string.message_delete_another_client), 2);
                            }
                            else {
                                ObjectNode row = JsonNodeFactory.instance.objectNode();
                                // ProductID and Quantity are read back from content descriptions
                                // that getView set. A missing ProductID becomes the text "null",
                                // so parseLong throws, the outer catch logs it and no dialog
                                // opens.
                                row.put("ProductID", Long.parseLong(v.findViewById(R.id.lit_text).getContentDescription().toString()));
                                row.put("Price_WS", 0.0);
                                row.put("UserDiscountPercentage", 0);
                                row.put("Quantity", Double.parseDouble(v.findViewById(R.id.lit_total).getContentDescription().toString()));
                                row.put("Note", "");
                                DialogProduct dp = new DialogProduct();
                                // reload is the dialog's callback; the row text is refreshed only
                                // through it.
                                dp.showDialog(context, row, new callBackFunction() {
                                    @Override
                                    public void reload() {
                                        try {
                                            final Handler handler = new Handler();
                                            // Runs on the thread that made the Handler, here the
                                            // UI thread handling the click. The delay is the
                                            // interval returned by getCalculateTotalsInterval, in
                                            // milliseconds, before the order is reread.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // holder is the one captured when this view was
                                                        // created, so the update is applied only while the
                                                        // view still shows this product.
                                                        o = optimus.getOrder();
                                                        for (OrderItem oi : o.items) {
                                                            if (oi.ProductID == row.get("ProductID").asLong()
                                                                    && Long.toString(oi.ProductID).equals(holder.lit_sup_total.getTag())) {
                                                                holder.lit_total.setText(Common.GenerateFormat(oi.Total));
                                                                holder.lit_sup_total.setText("x "+Common.GenerateFormat(oi.Quantity));
                                                                break;
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        optimus.AddError("ReportSalesAdapter Handler", ex.getMessage(), ex);
                                                    }
                                                }
                                            }, optimus.getCalculateTotalsInterval());
                                        } catch (Exception ex) {
                                            optimus.AddError("ReportSalesAdapter", ex.getMessage(), ex);
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            optimus.AddError("ReportSalesAdapter", ex.getMessage(), ex);
                        }
                    }
                });
                // Returning true consumes the long press, so it triggers nothing further.
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
                v.setTag(holder);
            } else
                holder = (ViewHolder) v.getTag();

            // Stays 0 when the element has no ProductID, and then only an order item with
            // ProductID 0 would match.
            long productid = 0;
            if(items.get(position).has("ProductID")) {
                productid = items.get(position).get("ProductID").asLong();
            }

            holder.lit_text.setText(items.get(position).get("Name").asText());
            holder.lit_sub_text.setText("x " + items.get(position).get("Quantity").asText());

            // Cleared before the lookup so a recycled view does not keep another product's order
            // totals.
            holder.lit_total.setText("");
            holder.lit_sup_total.setText("");

            // These hold the JSON text of the nodes for the click handler, e.g. ProductID 42 and
            // Quantity 3.0 give "42" and "3.0".
            holder.lit_text.setContentDescription(String.valueOf(items.get(position).get("ProductID")));
            holder.lit_total.setContentDescription(String.valueOf(items.get(position).get("Quantity")));

            // Show the total and quantity already in the active order for this product
            if (o != null) {
                // The first order item with this product wins; later duplicates are not shown.
                for (OrderItem oi : o.items) {
                    if (oi.ProductID == productid) {
                        holder.lit_total.setText(Common.GenerateFormat(oi.Total));
                        holder.lit_sup_total.setText("x " + Common.GenerateFormat(oi.Quantity));
                        break;
                    }
                }
            }

            // The delayed update compares against this tag to confirm that the view still shows
            // the same product.
            holder.lit_sup_total.setTag(Long.toString(productid));

            String lit_avatartext2 = items.get(position).get("Name").asText();
            // Only the first character is used; a one-character name is kept as is.
            if (lit_avatartext2.length() > 1) lit_avatartext2 = lit_avatartext2.substring(0, 1);
            holder.lit_avatar.setText(lit_avatartext2);

            return v;
        }
        catch (NumberFormatException ex) {
            optimus.AddError("ReportSalesAdapter", ex.getMessage(), ex);
        }
       return null;
    }

}
