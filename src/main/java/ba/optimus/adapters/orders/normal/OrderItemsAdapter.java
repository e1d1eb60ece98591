/*
 * Renders each order item as a tile row and opens an editing dialog when a row is tapped. The
 * adapter keeps its own item list, so getCount and getItem read from it and getView reads every
 * value through getItem. getView first inflates a row and caches its views in a ViewHolder tag. It
 * then binds the name, code and barcode, price and discount text built as HTML from the item's
 * fields and its JSON data column, a per-account header and an image, and finally attaches the tap
 * handler. Which prices and discounts appear depends on flags from optimus.getUser_2(), and the
 * header depends on optimus.currentUser.JOINED; the dialog's reload callback asks the owning
 * fragment to rebind its data.
 */
package ba.optimus.adapters.orders.normal;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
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
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.products.normal.DialogProduct;
import ba.optimus.interfaces.callBackFunction;
import ba.optimus.models.OrderItem;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

/**
 * The constructor gives ArrayAdapter no objects, so its internal list stays empty and every count
 * and lookup here goes through items; changes must be made to that list, since ArrayAdapter's add
 * or remove would not change what is shown.
 */
public class OrderItemsAdapter extends ArrayAdapter<OrderItem> {

    //<editor-fold desc="Variables">
        private ArrayList<OrderItem> items;
        private Context mContext;
        /**
         * Owning fragment, used only by the tap callback, which rebinds it when it is an
         * OrderItemsFragment.
         */
        private Fragment mFragment;
        /**
         * When true, taps on rows are ignored and no edit dialog opens.
         */
        Boolean mReadOnly;
        /**
         * Created once in the constructor and reused for every newly inflated row.
         */
        LayoutInflater mInflater;
    //</editor-fold>

    //1. Constructor
        public OrderItemsAdapter(Context context, int resource, ArrayList<OrderItem> objects, Fragment fragment, Boolean readOnly){
            // Passes no objects, so the superclass list stays empty; getCount and getItem below
            // are overridden to read items instead.
            super(context, resource);
            // The caller's list is kept by reference, so the adapter shows whatever the caller
            // later puts in it.
            this.items = objects;
            this.mContext = context;
            this.mFragment = fragment;
            this.mReadOnly = readOnly;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Row count comes from the stored list, not from the superclass.
            return items.size();
        }

        @Override
        public OrderItem getItem(int i) {
            try
            {
                // Indices past the count fall back to the last item, e.g. with 3 items getItem(5)
                // returns the item at index 2. Any exception, such as on an empty list, is logged
                // and null is returned, so callers that dereference the result land in their own
                // catch blocks.
                return i <= getCount()?items.get(i):items.get(getCount()-1);
            }
            catch (Exception ex)
            {
                optimus.AddError("OrderItemsAdapter getItem",ex.getMessage(),ex);
                return null;
            }
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            try
                {
                    // Only a fresh row is inflated and given a ViewHolder; a recycled convertView
                    // already carries one in its tag, which the binding step reads back.
                    if (convertView == null)
                    {
                        convertView = mInflater.inflate(R.layout.tile_item, parent, false);
                        ViewHolder viewHolder = new ViewHolder();

                        viewHolder.lit_header=(TextView)convertView.findViewById(R.id.lit_header);
                        viewHolder.lit_avatar=(TextView)convertView.findViewById(R.id.lit_avatar);
                        viewHolder.lit_sub_text=(TextView)convertView.findViewById(R.id.lit_sub_text);
                        viewHolder.lit_sub_total=(TextView)convertView.findViewById(R.id.lit_sub_total);
                        viewHolder.lit_sup_text=(TextView)convertView.findViewById(R.id.lit_sup_text);
                        viewHolder.lit_sup_total=(TextView)convertView.findViewById(R.id.lit_sup_total);
                        viewHolder.lit_text=(TextView)convertView.findViewById(R.id.lit_text);
                        viewHolder.lit_total=(TextView)convertView.findViewById(R.id.lit_total);
                        viewHolder.lit_lastorder = (TextView)convertView.findViewById(R.id.lit_lastorder);
                        viewHolder.lit_productquantity=(TextView)convertView.findViewById(R.id.lit_productquantity);
                        viewHolder.img = (ImageView) convertView.findViewById(R.id.img);

                        // Storing the holder as the tag lets later reuse of this row skip the
                        // findViewById lookups.
                        convertView.setTag(viewHolder);
                    }

                }catch (Exception E){optimus.AddError("OrderItemsAdapter getView",E.getMessage(),E); return convertView;}

                //<editor-fold desc="Binding data">
                    String productName = null,productS="";
                    // mActionText_WS collects the wholesale and retail price parts for
                    // lit_sub_text, and mActionText collects the dealer and item discount parts
                    // for lit_lastorder; both are HTML fragments separated by non-breaking spaces.
                    String mActionText="",mActionText_WS="";

                    try
                    {
                        productName=getItem(position).ProductName;
                        // The item's data string is parsed as JSON for the optional
                        // fixed_price_ws, fixed_price_rt and fixed_discount_percentage overrides;
                        // a parse error goes to the catch below, and the row is returned without
                        // the rest of the binding or a new tap handler.
                        JsonNode node = optimus.mapperTemp.readTree(getItem(position).data);
                        ViewHolder holder = (ViewHolder)convertView.getTag();

                        holder.lit_text.setText(productName);

                        holder.lit_sup_text.setText(Html.fromHtml(
                                getItem(position).Code+ " &nbsp;&nbsp;&nbsp;&nbsp;"
                                +getItem(position).Barcode
                        ));

                // This header view is looked up on every bind rather than cached in the
                // ViewHolder, and it is always made visible.
                convertView.findViewById(R.id.wholesalePriceHeader).setVisibility(View.VISIBLE);
                if (optimus.getUser_2().SHOW_WS_PRICE)
                {
                    // A positive fixed_price_ws in the data overrides the item's Price_WS; a zero,
                    // negative or missing value falls back to Price_WS.
                    if (node.has("fixed_price_ws") && node.get("fixed_price_ws").asDouble() > 0)
                    {
                        mActionText_WS = mActionText_WS + "<strong>" + mContext.getString(R.string.cicena_en_gros) + "</strong>: " + Common.GenerateFormat(node.get("fixed_price_ws").asDouble()) + "&nbsp;&nbsp;&nbsp;";
                    }
                    else
                    {
                        mActionText_WS = mActionText_WS + "<strong>" + mContext.getString(R.string.cicena_en_gros) + "</strong>: " + Common.GenerateFormat(getItem(position).Price_WS) + "&nbsp;&nbsp;&nbsp;";
                    }
                }

                        if(optimus.getUser_2().SHOW_RT_PRICE){
                            // Same rule for the retail price: a positive fixed_price_rt takes
                            // precedence over Price_RT.
                            if(node.has("fixed_price_rt") && node.get("fixed_price_rt").asDouble()>0){
                                mActionText_WS+="<strong>"+mContext.getString(R.string.cicena_na_trg)+"</strong>: "+ Common.GenerateFormat(node.get("fixed_price_rt").asDouble())+"&nbsp;&nbsp;&nbsp;";
                            }
                            else {
                                mActionText_WS += "<strong>" + mContext.getString(R.string.cicena_na_trg) + "</strong>: " + Common.GenerateFormat(getItem(position).Price_RT);
                            }
                        }

                // Discount text appears only when the user may see discounts, and it always starts
                // with the dealer's UserDiscountPercentage.
                if (optimus.getUser_2().SHOW_DISCOUNT)
                {

                    String discountForDealer = mContext.getString(R.string.rabat_for_dealer).toUpperCase();
                    mActionText += "<strong>" + discountForDealer + "</strong>: " + Common.GenerateFormat(getItem(position).UserDiscountPercentage) + "% &nbsp;&nbsp;&nbsp;";

                    // With a positive fixed retail price, the discount amount is computed from it:
                    // fixed_price_rt 200 and fixed_discount_percentage 15 give 200 * 15 / 100 =
                    // 30, shown as the formatted 30 and 15%. Otherwise the item's stored
                    // DiscountTotal and DiscountPercentage are shown.
                    if (node.has("fixed_price_rt") && node.get("fixed_price_rt").asDouble() > 0)
                    {
                        String label = mContext.getString(R.string.rabat).toUpperCase();
                        mActionText += "<strong>" + label + "</strong>: " + Common.GenerateFormat(((node.get("fixed_price_rt").asDouble() * node.get("fixed_discount_percentage").asDouble()) / 100))
                                + " | " + Common.GenerateFormat(node.get("fixed_discount_percentage").asDouble()) + "% &nbsp;&nbsp;&nbsp;";

                    }
                    else
                    {
                        String label = mContext.getString(R.string.rabat).toUpperCase();
                        mActionText += "<strong>" + label + "</strong>: " + Common.GenerateFormat(getItem(position).DiscountTotal) + " | " + Common.GenerateFormat(getItem(position).DiscountPercentage) + "% &nbsp;&nbsp;&nbsp;";
                    }
                }

                        holder.lit_sub_text.setText(Html.fromHtml(mActionText_WS));
                        holder.lit_lastorder.setText(Html.fromHtml(mActionText));

                        // Note is joined by string concatenation, so a null note appears as the
                        // word null.
                        String mActionText1 = "<strong>"+ mContext.getString(R.string.napomena_za_narudzbu).toUpperCase()+"</strong>: "+ (getItem(position).Note);
                        holder.lit_productquantity.setText(Html.fromHtml(mActionText1));

                        holder.lit_productquantity.setGravity(Gravity.LEFT);
                        holder.lit_lastorder.setGravity(Gravity.LEFT);

                        // lit_sup_total shows the quantity as x followed by the number, while
                        // lit_total and lit_sub_total show Total and GrandTotal formatted by
                        // Common.GenerateFormat.
                        holder.lit_sup_total.setText("x "+getItem(position).Quantity);
                        holder.lit_total.setText(Common.GenerateFormat(getItem(position).Total));
                        holder.lit_sub_total.setText(Common.GenerateFormat(getItem(position).GrandTotal));

                        // Avatar text is the first two characters of the product name, e.g. Milk
                        // gives Mi, and a shorter name is used whole; the avatar is then hidden,
                        // so only the image shows.
                        if(productName.length()>1) productS=productName.substring(0,2);
                        else productS=productName;
                        holder.lit_avatar.setText(productS);
                        holder.lit_avatar.setVisibility(View.GONE);

                        //header/joined
                        holder.lit_header.setVisibility(View.GONE);
                        // In joined mode, a row shows its account name as a header only when it
                        // differs from the row above, so accounts A, A, B get headers on rows 0
                        // and 2; grouping relies on the list already being ordered by account.
                        if(optimus.currentUser.JOINED) {

                            String mCurrentHeader;
                            if (position > 0)
                                mCurrentHeader = getItem(position-1).AccountName;
                            else mCurrentHeader = null;

                            if (mCurrentHeader!=null && mCurrentHeader.equals(getItem(position).AccountName))
                                holder.lit_header.setVisibility(View.GONE);
                            else {
                                holder.lit_header.setVisibility(View.VISIBLE);
                                holder.lit_header.setText(getItem(position).AccountName);
                            }
                        }

                        //image
                        if(!getItem(position).URL.equals(""))
                                    data_fetcher.load_from_response(this.getContext(),holder.img,optimus.URL_Image+"GET?param={\"id\":0,\"item_id\":"+getItem(position).ProductID+",\"option_id\":4,\"h\":128,\"w\":0,\"transparent\":true}&v=");
                        else
                                    Glide.with(mContext).load(R.drawable.ic_no_image).into(holder.img);

                    }
                    catch (Exception ex)
                    {
                        // Any binding failure is logged and the partly bound row is returned,
                        // skipping the tap handler setup below.
                        optimus.AddError("OrderItemsAdapter getView", ex.getMessage(), ex);
                        return convertView;
                    }

                //</editor-fold>

                //<editor-fold desc="ItemTap">
                try
                {
                    // The listener is replaced on every bind; a recycled row would otherwise keep
                    // the handler and captured position of the item it showed before.
                    convertView.setOnClickListener(null);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try
                            {
                                // Read-only lists still render rows but ignore taps.
                                if (mReadOnly)
                                {
                                    return;
                                }

                                // The dialog receives a JSON object built from the tapped item:
                                // product ID, wholesale price, dealer discount, quantity, custom
                                // value and note.
                                ObjectNode addN = JsonNodeFactory.instance.objectNode();
                                addN.put("ProductID", getItem(position).ProductID);
                                addN.put("Price_WS", getItem(position).Price_WS);
                                addN.put("UserDiscountPercentage", getItem(position).UserDiscountPercentage);
                                addN.put("Quantity", getItem(position).Quantity);
                                addN.put("custom", getItem(position).custom);
                                addN.put("Note", getItem(position).Note);

                                // When the dialog calls reload, the owning fragment rebinds its
                                // data so edited values appear; any other fragment type is left
                                // untouched.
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
                }
                catch (Exception ex)
                {
                    // Failures while attaching the listener are logged, and the row is still
                    // returned.
                    optimus.AddError("OrderItemsAdapter getView", ex.getMessage(), ex);
                }
                //</editor-fold>

             return convertView;
        }



}
