/*
 * Renders order items as tile rows for the quantity-and-distributor flow and opens that flow's
 * product dialog on tap. Each row shows the name, code and barcode, quantity and product image,
 * with no prices or discounts. Items come from the caller's list through the overridden getCount
 * and getItem. getView inflates a row with a cached ViewHolder, binds it, then replaces its click
 * listener, and the dialog's reload callback rebinds the owning OrderItemsFragment.
 */
package ba.optimus.adapters.orders.quantity_and_distributor;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.orders.quantity_and_distributor.OrderItemsFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.products.quantity_and_distributors.DialogProduct;
import ba.optimus.interfaces.callBackFunction;
import ba.optimus.models.OrderItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

public class OrderItemsAdapter extends ArrayAdapter<OrderItem>
{
    //<editor-fold desc="Variables">

        private ArrayList<OrderItem> items;
        private Context mContext;
        private Fragment mFragment;
        /**
         * When true, taps on rows do nothing.
         */
        Boolean mReadOnly;

    //</editor-fold>

    //<editor-fold desc="Constructor">
        public OrderItemsAdapter(Context context, int resource, ArrayList<OrderItem> objects, Fragment fragment, Boolean readOnly)
        {
            // No objects go to the superclass, so its list stays empty and the overrides below
            // read items.
            super(context, resource);

            this.items = objects;
            this.mContext = context;
            this.mFragment = fragment;
            this.mReadOnly = readOnly;
            LayoutInflater.from(context);
        }
    //</editor-fold>

    //Functions
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OrderItem getItem(int i) {
        try
        {
            // Indices above the count fall back to the last item, e.g. with 3 items getItem(5)
            // gives index 2; any exception, including one on an empty list, is logged and null is
            // returned.
            return i <= getCount()?items.get(i):items.get(getCount()-1);
        }
        catch (Exception ex)
        {
            optimus.AddError("OrderItemsAdapter getItem",ex.getMessage(),ex);
            return null;
        }
    }

    //Tile render
    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        try
        {
            // Only a new row is inflated, with the inflater fetched from the system service each
            // time; lit_header, lit_lastorder and lit_productquantity are not looked up or bound
            // here.
            if (convertView == null)
            {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = vi.inflate(R.layout.tile_item, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.lit_header=(TextView)convertView.findViewById(R.id.lit_header);
                viewHolder.lit_avatar=(TextView)convertView.findViewById(R.id.lit_avatar);
                viewHolder.lit_sub_text=(TextView)convertView.findViewById(R.id.lit_sub_text);
                viewHolder.lit_sub_total=(TextView)convertView.findViewById(R.id.lit_sub_total);
                viewHolder.lit_sup_text=(TextView)convertView.findViewById(R.id.lit_sup_text);
                viewHolder.lit_sup_total=(TextView)convertView.findViewById(R.id.lit_sup_total);
                viewHolder.lit_text=(TextView)convertView.findViewById(R.id.lit_text);
                viewHolder.lit_total=(TextView)convertView.findViewById(R.id.lit_total);

                viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
                convertView.setTag(viewHolder);
            }


            String productName=getItem(position).ProductName;
            ViewHolder holder = (ViewHolder)convertView.getTag();

            holder.lit_text.setText(productName);
            holder.lit_sup_text.setText(Html.fromHtml(
                    getItem(position).Code+ " &nbsp;&nbsp;&nbsp;&nbsp;"+getItem(position).Barcode
            )
            );
            // Sub text is set empty, so no price line shows in this flow.
            holder.lit_sub_text.setText(Html.fromHtml(""));
            // The quantity goes in lit_total here, e.g. x 3, instead of a money total.
            holder.lit_total.setText("x "+getItem(position).Quantity);

            //<editor-fold desc="ProductImage">
                String productShort;
                // Avatar text is the first two characters of the name, e.g. Milk gives Mi, and it
                // is then hidden; the image loads from the item URL fitted to center, or a
                // placeholder drawable when URL is empty.
                if(productName.length()>1) productShort=productName.substring(0,2);
                else productShort=productName;
                holder.lit_avatar.setText(productShort);
                holder.lit_avatar.setVisibility(View.GONE);
                if(!getItem(position).URL.equals("")) Glide.with(mContext).load(getItem(position).URL).apply(new RequestOptions().fitCenter()).into(holder.img);
                else Glide.with(mContext).load(R.drawable.ic_no_image).into(holder.img);
            //</editor-fold>

            convertView.setOnClickListener(null);
            // The listener is replaced on every bind, so a recycled row acts on its current
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try
                    {
                        if (mReadOnly)
                        {
                            return;
                        }

                        ObjectNode addN = JsonNodeFactory.instance.objectNode();
                        addN.put("ProductID", getItem(position).ProductID);
                        // The wholesale price is always sent as 0.0 in this flow, while the other
                        // fields come from the tapped item.
                        addN.put("Price_WS", 0.0);
                        addN.put("UserDiscountPercentage", getItem(position).UserDiscountPercentage);
                        addN.put("Quantity", getItem(position).Quantity);
                        addN.put("custom", getItem(position).custom);
                        addN.put("Note", getItem(position).Note);

                        // reload rebinds the owning fragment only when it is an
                        // OrderItemsFragment.
                        new DialogProduct().showDialog(mContext, addN, new callBackFunction() {
                            @Override
                            public void reload() {
                                if(mFragment instanceof OrderItemsFragment)
                                {((OrderItemsFragment) mFragment).bindData();}
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("OrderItemsAdapter setOnClickListener", ex.getMessage(), ex);
                    }
                }
            });

        }catch (Exception E){optimus.AddError("OrderItemsAdapter getView",E.getMessage(),E);}

        // After a failure, the error has already been logged and the view is returned as far as it
        // was bound.
        return convertView;
    }

}
