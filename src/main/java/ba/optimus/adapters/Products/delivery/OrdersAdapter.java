/*
 * Lists delivery orders from a JSON array whose entries have "client_name", "delivery_place_name",
 * "route_id" and an "order" object. Each bind puts the order node in the avatar's tag and the
 * route id in the text's tag. The click handler reads those tags to open one of two dialogs:
 * OrderDeliveredFragment when the order has a "delivered" entry, otherwise OrderFragment with the
 * route id. Both get the host fragment. Delivered orders are drawn with their delivery time, a
 * gray background and a different avatar shape. swapItems replaces the data and redraws the list.
 */
package ba.optimus.adapters.Products.delivery;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.products.delivery.OrderDeliveredFragment;
import ba.optimus.fragments.products.delivery.OrderFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;

public class OrdersAdapter extends BaseAdapter {
    private Context        context;
    private JsonNode items;
    private Fragment fragment;
    /**
     * Day.month.year with a 24-hour time; used to format the delivery timestamp in the device's
     * default time zone.
     */
    private SimpleDateFormat dtf =  new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private LayoutInflater li;
    public OrdersAdapter(Context c, JsonNode a, Fragment f){
        this.items = a;
        this.context = c;
        this.fragment = f;
        li = LayoutInflater.from(context);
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
    public long getItemId(int position){
        return position;
    }
    @Override
    public View    getView(int position, View view, ViewGroup parent){
        try {
            ViewHolder holder;
            if(view == null){
                 view =   li.inflate(R.layout.delivered_item, parent, false);
                holder = new ViewHolder();
                holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
                holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
                holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
                holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
                holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.lit_total = (TextView) view.findViewById(R.id.lit_total);
                holder.lit_lastorder = view.findViewById(R.id.lit_lastorder);
                holder.lit_productquantity = view.findViewById(R.id.lit_productquantity);
                holder.img = (ImageView)view.findViewById(R.id.img);

                // Set once per inflated row; the captured holder's tags are rebound on every
                // getView, so a click always acts on the item the row shows at that moment.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // delivered orders open the read-only view, others the editable order
                            if(((ObjectNode)holder.lit_avatar.getTag()).get("delivered") != null){
                                OrderDeliveredFragment orderFragment = OrderDeliveredFragment.newInstance();
                                orderFragment.fragment = fragment;
                                // The dialog gets the same node instance, so changes it makes to
                                // the order are seen by this adapter's array.
                                orderFragment.node = (ObjectNode) holder.lit_avatar.getTag();
                                orderFragment.show(((AppCompatActivity) context).getSupportFragmentManager(),"orderDeliveredFragment");
                            }else {
                                OrderFragment orderFragment = OrderFragment.newInstance();
                                orderFragment.fragment = fragment;
                                orderFragment.node = (ObjectNode) holder.lit_avatar.getTag();
                                // The cast works because the bind below stores the route id as a
                                // boxed Long.
                                orderFragment.RouteID = (Long) holder.lit_text.getTag();
                                orderFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "orderFragment");
                            }
                        }catch (Exception e)
                        {
                            optimus.AddError("OrdersAdapter onClick" ,e.getMessage(),e);
                        }
                    }
                });

                view.setTag(holder);
            }else
                holder = (ViewHolder)view.getTag();

            String   text   = items.get(position).get("client_name").asText();
            holder.lit_text.setText(text.toUpperCase());
            holder.lit_avatar.setTag(items.get(position).get("order"));
            // Boxed to Long so the click handler's cast to Long succeeds.
            holder.lit_text.setTag((Long)items.get(position).get("route_id").asLong());
            holder.lit_sub_text.setText(items.get(position).get("delivery_place_name").asText().toUpperCase());
            String   avatar = text.length() > 1 ? text.substring(0,2) :text;
            // Styling is reset on every bind because a reused row may still carry the delivered
            // look of its previous item.
            holder.lit_avatar.setBackgroundResource(R.drawable.oval_shape);
            view.setBackgroundColor(Color.WHITE);
            holder.lit_sup_text.setText("");
            holder.lit_avatar.setText(avatar);
            // A "delivered" entry in the order decides both the styling here and which dialog a
            // click opens.
            if(((ObjectNode)holder.lit_avatar.getTag()).get("delivered") != null)
            {
                // "delivered.dt" is read as epoch milliseconds and formatted with dtf.
                holder.lit_sup_text.setText(dtf.format((Long)((ObjectNode)holder.lit_avatar.getTag()).get("delivered").get("dt").asLong()));
                holder.lit_sup_text.setTextColor(Color.BLACK);
                view.setBackgroundColor(context.getResources().getColor(R.color.colorLightGray));
                holder.lit_avatar.setBackgroundResource(R.drawable.oval_shape_done);
            }

            return view;
        }catch(NumberFormatException e){
            // Only number parsing failures are caught; the method then returns null.
            optimus.AddError("OrdersAdapter" , e.getMessage(),e);
        }
        return null;
    }

    /**
     * Replaces the whole array; notifyDataSetChanged makes the list ask again for counts and rows,
     * so the new data shows at once.
     */
    public void swapItems(JsonNode a)
    {
        try {
            this.items = a;
            notifyDataSetChanged();
        }catch (Exception e)
        {
            optimus.AddError("OrdersAdapter swapItems", e.getMessage(),e);
        }
    }
}
