/*
 * Lists order templates held in a Jackson ArrayNode, each row showing name, description and
 * start-to-end date range. Tapping a row starts a new global order filled with the template's
 * products and opens OrderActivity. Only one order may exist at a time: when optimus.getOrder()
 * already returns an order, a notification is shown instead. Row data is refreshed into the
 * ViewHolder on every getView, and the click handler reads the holder from the tag when clicked.
 */
package ba.optimus.adapters.orders.template;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.activities.orders.template.OrderActivity;
import ba.optimus.data.DL_Order_Templates;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;
import ba.optimus.models.OrderTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;

public class TemplatesAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;
    /**
     * Each element is a JSON object read by key: _id, id, start_date, end_date, description and
     * name.
     */
    ArrayNode items;
    static SimpleDateFormat dt;
    static SimpleDateFormat dt1;


    public TemplatesAdapter(Context context, ArrayNode items, Fragment fragment) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.items = items;


    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the position itself rather than the JSON element; callers read items directly.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        try {
            final ViewHolder holder;

            if (view == null) {
                view = mInflater.inflate(R.layout.lst_item_2, viewGroup, false);
                holder = new ViewHolder();
                holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
                holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
                holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
                holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
                holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.lit_total = (TextView) view.findViewById(R.id.lit_total);
                holder.lit_productquantity = (TextView) view.findViewById(R.id.lit_productquantity);
                holder.img = (ImageView) view.findViewById(R.id.imageView);

                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {

                            // The order lives in shared global state, so starting a second one
                            // while one is in progress is refused here.
                            if(optimus.getOrder() != null) {
                                Notifications.showNotification(mContext, "Molimo za pažnju", "Postoji već narudžba u toku", 0);
                                return;
                            }

                            ViewHolder h = (ViewHolder) v.getTag();
                            // The template is loaded by the local _id; the server id h.ID is what
                            // is passed on to the activity.
                            OrderTemplate template = DL_Order_Templates.GET(h._id);
                            // When no template is stored under that id, no order is created, but
                            // the order screen below is still opened.
                            if(template != null) {
                                optimus.setOrder(Order.create_new_order());

                                JsonNode products = template.data.get("products");
                                // Each template product becomes one order item. product_id,
                                // quantity and discount map to ProductID, Quantity and
                                // UserDiscountPercentage. Price_WS starts at 0.0, the note is
                                // empty and custom is false.
                                for (JsonNode product : products) {
                                    ObjectNode item_on = JsonNodeFactory.instance.objectNode();
                                    item_on.put("ProductID", product.get("product_id").asLong());
                                    item_on.put("Quantity", product.get("quantity").asLong());
                                    item_on.put("UserDiscountPercentage", product.get("discount").asDouble());
                                    item_on.put("Price_WS", 0.0);
                                    item_on.put("Note", "");
                                    item_on.put("custom", false);

                                    optimus.getOrder().addItem(item_on);
                                }
                            }


                            Intent intent = new Intent(mContext, OrderActivity.class);
                            intent.putExtra("order_template_id", h.ID);
                            mContext.startActivity(intent);

                        } catch (Exception ex) {
                            optimus.AddError("TemplatesAdapter newView", ex.getMessage(), ex);
                        }
                    }
                });

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Both ids are rewritten on each call, so a recycled view's click uses the row it now
            // shows.
            holder._id = items.get(i).get("_id").asLong();
            holder.ID = items.get(i).get("id").asLong();

            holder.lit_avatar.setBackgroundResource(R.drawable.circle_ll_yellow);

            // Dates are stored as epoch milliseconds; DateFormat.format accepts a Number and
            // treats it as milliseconds.
            holder.lit_sup_text.setText(dt.format(items.get(i).get("start_date").asLong()) + " - " + dt.format(items.get(i).get("end_date").asLong()));

            // A JSON null or an absent key gives empty text.
            String lit_sub_text = items.get(i).path("description").asText("");

            holder.lit_sub_text.setText(lit_sub_text);
            String txt2 = items.get(i).path("name").asText("");

            holder.lit_text.setText(txt2);

            if (txt2.length() > 1)
                holder.lit_avatar.setText(txt2.substring(0, 2));

            return view;
        } catch (Exception ex) {
            optimus.AddError("TemplatesAdapter", ex.getMessage(), ex);
            return view;
        }


    }

    static {
        // Shared by all instances and set once when the class loads, before any getView can run.
        dt = new SimpleDateFormat("dd.MM.yyyy");
        dt1 = new SimpleDateFormat("HH:mm");
    }
}
