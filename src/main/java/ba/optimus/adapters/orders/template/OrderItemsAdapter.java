/*
 * Shows the products of an order as list rows, each with name, code and barcode, a price line,
 * quantity, totals and a product image. The list is kept in its own field because the superclass
 * is built without items, which is why getCount and getItem are overridden to read that list. Rows
 * are recycled through a ViewHolder stored in the view's tag. Which prices appear depends on flags
 * of the user returned by optimus.getUser_2().
 */
package ba.optimus.adapters.orders.template;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.OrderItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class OrderItemsAdapter extends ArrayAdapter<OrderItem> {

    private Context mContext;

    /**
     * The list the adapter displays. It is the one passed in, not a copy, so changes to it show up
     * on the next refresh.
     */
    private ArrayList<OrderItem> items;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OrderItem getItem(int position) {
        try {
            // A position above the list size falls back to the last item. Any exception, such as
            // on an empty list, is logged and null is returned.
            if (position <= this.getCount()) {
                return items.get(position);
            }
            return items.get(this.getCount() - 1);
        } catch (Exception ex) {
            optimus.AddError("OrderItemsAdapter getItem", ex.getMessage(), ex);
            return null;
        }
    }

    public OrderItemsAdapter(Context context, int resource, ArrayList<OrderItem> items) {
        super(context, resource);
        this.items = items;
        this.mContext = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View currentCell = convertView;
        try {

            // Views and holders are created only for a new cell; recycled cells keep their holder
            // in the tag and are just refilled below.
            if (currentCell == null) {
                final LayoutInflater cellInflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                currentCell = cellInflater.inflate(R.layout.lst_item_2, parent, false);

                final ViewHolder holder = new ViewHolder();
                holder.lit_header = (TextView) currentCell.findViewById(R.id.lit_header);
                holder.lit_avatar = (TextView) currentCell.findViewById(R.id.lit_avatar);
                holder.lit_sub_text = (TextView) currentCell.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = (TextView) currentCell.findViewById(R.id.lit_sub_total);
                holder.lit_sup_text = (TextView) currentCell.findViewById(R.id.lit_sup_text);
                holder.lit_sup_total = (TextView) currentCell.findViewById(R.id.lit_sup_total);
                holder.lit_text = (TextView) currentCell.findViewById(R.id.lit_text);
                holder.lit_total = (TextView) currentCell.findViewById(R.id.lit_total);
                holder.img = (ImageView) currentCell.findViewById(R.id.imageView);
                currentCell.setTag(holder);
            }

            String txt = this.getItem(position).ProductName;

            final ViewHolder holder = (ViewHolder) currentCell.getTag();

            holder.lit_text.setText(txt);

            // Html.fromHtml collapses ordinary spaces, so &nbsp; entities keep a visible gap
            // between code and barcode.
            holder.lit_sup_text.setText(Html.fromHtml(this.getItem(position).Code + " &nbsp;&nbsp;&nbsp;&nbsp;" + this.getItem(position).Barcode));

            String sub_txt = "";

            // The price line is HTML joined with &nbsp; gaps. Wholesale price, retail price and
            // user discount each appear only when the user's flag is set, and the item discount
            // percentage always appears. With only SHOW_DISCOUNT set, the line holds the user
            // discount followed by the item discount, each followed by a % sign.
            if (optimus.getUser_2().SHOW_WS_PRICE)
                sub_txt += Common.GenerateFormat(this.getItem(position).Price_WS) + "&nbsp;&nbsp;&nbsp;";
            if (optimus.getUser_2().SHOW_RT_PRICE)
                sub_txt += Common.GenerateFormat(this.getItem(position).Price_RT) + "&nbsp;&nbsp;&nbsp;";
            if (optimus.getUser_2().SHOW_DISCOUNT)
                sub_txt += Common.GenerateFormat(this.getItem(position).UserDiscountPercentage) + "% &nbsp;&nbsp;&nbsp;";
            sub_txt += Common.GenerateFormat(this.getItem(position).DiscountPercentage) + "% &nbsp;&nbsp;&nbsp;";

            holder.lit_sub_text.setText(Html.fromHtml(sub_txt));
            // Quantity is prefixed with "x ", as in "x 3".
            holder.lit_sup_total.setText("x " + this.getItem(position).Quantity);

            holder.lit_total.setText(Common.GenerateFormat(this.getItem(position).Total));

            holder.lit_sub_total.setText(Common.GenerateFormat(this.getItem(position).GrandTotal));

            // The avatar gets the first two letters of the product name but is hidden right after,
            // so only the image is shown in its place.
            if (txt.length() > 1)
                txt = txt.substring(0, 2);

            holder.lit_avatar.setText(txt);

            holder.lit_avatar.setVisibility(View.GONE);

            // Glide loads the product URL scaled with fitCenter. An empty URL shows the no_image
            // drawable instead, so a recycled cell never keeps the previous product's picture.
            if (!this.getItem(position).URL.equals("")) {
                Glide.with(mContext)
                        .load(this.getItem(position).URL)
                        .apply(new RequestOptions().fitCenter())
                        .into(holder.img);
            } else {
                Glide.with(mContext).load(R.drawable.no_image).into(holder.img);
            }


        } catch (Exception ex) {
            optimus.AddError("OrderItemsAdapter getView", ex.getMessage(), ex);
        }

        return currentCell;

    }

}
