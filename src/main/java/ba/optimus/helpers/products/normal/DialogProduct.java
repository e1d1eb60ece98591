/*
 * Shows a fullscreen product dialog in which the user reviews a product's prices, discounts,
 * stock, history and associated products, then enters a quantity, package, discounts or a price on
 * an on-screen number pad before adding, updating or removing the product in the current order.
 * showDialog loads the product, fills the views, restores any existing order line and wires the
 * listeners, while the static helpers and process_associations fill the side sections. The editing
 * state lives in view tags: Doubles for quantity and discounts, an ArrayNode of packages with a
 * selected flag, a Boolean custom-price flag and the purchase price. selectedView and
 * selected_column decide which field the number pad writes, and each watched text change calls
 * process_item, which recomputes totals and writes them into the shared node that the save button
 * passes to Order.addItem. get_product_details fetches delivery history in the background and
 * fills three fields when the reply arrives.
 */
package ba.optimus.helpers.products.normal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Prices;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.reports.ReportProductFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.interfaces.callBackFunction;
import ba.optimus.models.Discount;
import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;
import ba.optimus.models.Product;

import ba.optimus.R;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * One instance serves one showDialog call: the view fields, node, selection and MaxClientDiscount
 * set there are read later by the listeners and process_item. For this reason process_associations
 * creates a fresh instance for every nested product dialog, so the state of two open dialogs never
 * mixes.
 */
public class DialogProduct {

    /**
     * Shared "dd.MM.yyyy" formatter used by the static process_discounts to print action date
     * ranges; showDialog declares its own local formatter with the same pattern.
     */
    static SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Field the number pad currently edits. It is null until a field is picked, and showDialog
     * sets it to lit_quantity just before showing, so the pad works at once.
     */
    View selectedView = null;
    /**
     * The number pad resolves only 0, 2, 3 and 4 to a text view. While 1 (package) is selected,
     * pad presses find no target and return without a change.
     */
    Integer selected_column = 0; //0 - Quantity, 1 - Pack, 2 - Discount, 3 - Price, 4-Client discount
    /**
     * Built from the dialog's context in showDialog. It is passed to the static helpers and also
     * read by the related, similar and replacement adapters when they create rows, so it must be
     * set before process_associations runs.
     */
    LayoutInflater mInflater;
    /**
     * The order-line JSON handed in by the caller, kept by reference and mutated in place
     * (ProductName, fixed prices, quantity, discounts, price, note, package fields). The caller's
     * object therefore sees every change, and the same object is given to Order.addItem on save.
     */
    ObjectNode node;
    /**
     * Assigned from the dialog layout in showDialog. Several of them carry tags holding the
     * editable values that process_item, the number pad and the save button read back, so a tag's
     * type must match the cast used at each read.
     */
    TextView lit_code, lit_barcode, lit_stock, lit_uom, lit_total, lit_tax, lit_grand_total, lit_title,
            lit_order_count, lit_order_total, lit_order_last_date, lit_last_quantity, lit_last_discount, lit_last_price,
            lit_product_width, lit_product_weight, lit_product_height, lit_product_volume, lit_product_length,
            lit_last_delivered, lit_last_refund, lit_last_refund_date,
            lit_base_price, lit_quantity, lit_discount, lit_price, lit_description, lit_user_discount, lit_allowed_user_discount, lit_client_discount,
            lit_package, lit_gross_profit;
    /**
     * The package picker built in the lit_package click handler, kept in a field so a row click
     * inside it can dismiss it.
     */
    AlertDialog alert = null;
    /**
     * Upper bound for a client discount typed on the pad. process_item also compares it with the
     * client-discount tag to tell whether that discount was changed from its starting value.
     */
    Double MaxClientDiscount = 0.0;

    /**
     * Fills lit_discounts with one row per quantity range and lit_actions with the group action
     * row and the retail action rows. A range row shows the price from Product.get_price at the
     * range's lower quantity, minus its DiscountTotal. Example: Price_WS 10 and DiscountTotal 1.5
     * show 8.5. Any exception is logged and stops the remaining rows.
     */
    private static void process_discounts(Dialog dialog, Product item, LayoutInflater mInflater) {
        if (dialog == null || item == null || mInflater == null) return;
        try {
            LinearLayout lit_discounts = dialog.findViewById(R.id.lit_discounts);
            // Clears earlier rows so the section shows only this product's ranges.
            lit_discounts.removeAllViews();
            // The whole range section is hidden when the product has no ranges or when the user's
            // DISCOUNT_TYPE is 3.
            if (item.discount.size() == 0 || optimus.getUser_2().DISCOUNT_TYPE == 3)
                lit_discounts.setVisibility(View.GONE);
            else {
                for (Discount i : item.discount) {
                    // A range with both bounds at 0 gets no row.
                    if(i.quantity_from == 0 && i.quantity_to == 0) continue;
                    // A null result from get_price skips the row, so fewer rows can appear than
                    // there are ranges.
                    final ObjectNode price = Product.get_price(item.ProductID, i.quantity_from, null, new int[]{1});
                    if (price != null) {
                        View rowView = mInflater.inflate(R.layout.item_discount, lit_discounts, false);

                        TextView lit_name = (TextView) rowView.findViewById(R.id.lit_name);
                        lit_name.setText(Common.GenerateFormat(i.quantity_from) + " - " + Common.GenerateFormat(i.quantity_to));

                        TextView lit_price = (TextView) rowView.findViewById(R.id.lit_price);
                        lit_price.setText(Common.GenerateFormat( price.get("Price_WS").asDouble() - price.get("DiscountTotal").asDouble()));


                        lit_discounts.addView(rowView);
                    }
                }
            }
            // lit_actions is hidden when the price list has no group action percentage. Otherwise
            // one row shows the action name, its start and end dates, and the retail and wholesale
            // prices reduced by that percentage, separated by "/".
            LinearLayout lit_actions = (LinearLayout) dialog.findViewById(R.id.lit_actions);
            if(item.PriceList.DiscountGroupActionPercentage == 0) lit_actions.setVisibility(View.GONE);
            else {
                View rowView = mInflater.inflate(R.layout.item_discount_action, lit_actions, false);

                TextView lit_name = (TextView) rowView.findViewById(R.id.lit_name);
                lit_name.setText(item.PriceList.DiscountGroupActionName);

                TextView lit_date = (TextView) rowView.findViewById(R.id.lit_date);
                lit_date.setText( df.format(item.PriceList.DiscountGroupActionStartDate)+ " - " + df.format(item.PriceList.DiscountGroupActionEndDate) );

                TextView lit_price = (TextView) rowView.findViewById(R.id.lit_price);
                lit_price.setText(Common.GenerateFormat(item.PriceList.Price_RT*(1-item.PriceList.DiscountGroupActionPercentage/100)) +
                        "/" + Common.GenerateFormat(item.PriceList.Price_WS*(1-item.PriceList.DiscountGroupActionPercentage/100)));

                lit_actions.addView(rowView);
            }
            // Retail actions are shown in lit_actions even when the group action hid it above.
            // Each row takes action_type, start_date and end_date as epoch milliseconds formatted
            // by df, and sales_price.
            if(item.retail_actions.size() > 0){
                lit_actions.setVisibility(View.VISIBLE);
                for(JsonNode i : item.retail_actions) {
                    View rowView = mInflater.inflate(R.layout.item_retail_discount, lit_actions, false);

                    TextView lit_name = (TextView) rowView.findViewById(R.id.lit_name);
                    lit_name.setText(i.get("action_type").asText());

                    TextView lit_date = (TextView) rowView.findViewById(R.id.lit_date);
                    lit_date.setText( df.format(i.get("start_date").asLong())+ " - " + df.format(i.get("end_date").asLong()));

                    TextView lit_price = (TextView) rowView.findViewById(R.id.lit_price);
                    lit_price.setText(Common.GenerateFormatCurrency(i.get("sales_price").asDouble()));


                    lit_actions.addView(rowView);

                }
            }
        } catch (Exception ex) {
            // The error is logged and not rethrown, so showDialog goes on with the other sections.
            optimus.AddError("Dialog product process_discounts", ex.getMessage(), ex);
        }
    }
    /**
     * Lists one row per warehouse entry, showing warehouse_name and units_in_stock. The section is
     * cleared first and hidden when the product has no stock entries.
     */
    private static void process_stocks(Dialog dialog, Product item, LayoutInflater mInflater) {
        if (dialog == null || item == null || mInflater == null) return;
        try {
            LinearLayout lit_stocks = (LinearLayout) dialog.findViewById(R.id.lit_stocks);
            lit_stocks.removeAllViews();
            if (item.stocks.size() == 0)
                lit_stocks.setVisibility(View.GONE);
            else {
                for (JsonNode i : item.stocks) {

                    View rowView = mInflater.inflate(R.layout.item_stock, lit_stocks, false);

                    TextView lit_stock = (TextView) rowView.findViewById(R.id.lit_stock);
                    lit_stock.setText(i.get("warehouse_name").asText());

                    TextView lit_quantity = (TextView) rowView.findViewById(R.id.lit_units_in_stock);
                    lit_quantity.setText( Common.GenerateFormat(i.get("units_in_stock").asDouble()) );

                    lit_stocks.addView(rowView);
                }
            }

        } catch (Exception ex) {
            optimus.AddError("Dialog product process_stocks", ex.getMessage(), ex);
        }
    }
    /**
     * Loads the product image from URL_Image, passing the product id as a JSON query parameter.
     * When documents exist, the first document's DocumentID is appended as v, so a different
     * document gives a different URL, and its _id is stored as the image's content description.
     */
    private static void process_documents(Dialog dialog, Product item, LayoutInflater mInflater, Context context) {
        if (dialog == null || item == null || mInflater == null) return;
        try {
            ImageView img = dialog.findViewById(R.id.img);

            Integer option_id = 4;
            String UID = "";
            if(item.documents.size() > 0) {
                // With no documents UID stays empty and the content description is left as it was.
                UID = Long.toString(item.documents.get(0).DocumentID);
                img.setContentDescription(Long.toString(item.documents.get(0)._id ));
            }

            // The request asks for height 512 and width 0 with transparency. data_fetcher performs
            // the load.
            data_fetcher.load_from_response(context,
                    img,
                    optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + item.ProductID + ",\"option_id\":"+ option_id +",\"h\":512,\"w\":0,\"transparent\":true}&v=" + UID);

            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // A tap opens the full image only when a content description exists.
                        if(v.getContentDescription() != null)
                        {
                            Bundle bundle = new Bundle();
                            // The description is parsed back to the document _id that
                            // ImageFragment receives. A non-numeric description raises
                            // NumberFormatException, which is logged.
                            bundle.putLong("_id",Long.parseLong(v.getContentDescription().toString()) );
                            ImageFragment myDialogFragment = new ImageFragment();
                            myDialogFragment.setArguments(bundle);
                            // The cast requires the dialog's context to be an AppCompatActivity in
                            // order to reach its fragment manager.
                            myDialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "imageFragment");
                        }
                    }
                    catch (NumberFormatException ex)
                    {
                        optimus.AddError("DialogProduct img setOnClickListener", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("Dialog product process_discounts", ex.getMessage(), ex);
        }
    }

    /**
     * Entry point. node must carry ProductID. It looks up the product with the current order's
     * client and delivery place (0 when absent), returns silently when none is found, then builds
     * the dialog, restores an existing order line, attaches the listeners and shows it. Every step
     * runs in one try, so an exception is logged and no dialog appears.
     */
    public void showDialog(Context context,  ObjectNode node, final callBackFunction callBackFn) {
        // A local formatter that shadows the static df inside this method and its listeners.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        try {

            this.node = node;
            final Long id;
            final Long product_id;

            // Both ids default to 0 when there is no order or the order has no client or delivery
            // place; these values are passed to DL_Products.GET.
            Long client_id = 0L;
            Long delivery_place_id = 0L;
            if (optimus.getOrder() != null) {
                client_id = optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0L;
                delivery_place_id = optimus.getOrder().delivery_place != null ? optimus.getOrder().delivery_place.DeliveryPlaceID : 0L;
            }

            Product item = DL_Products.GET(this.node.get("ProductID").asLong(), client_id, delivery_place_id);
            // An unknown product ends the method before any dialog is built.
            if(item == null) return;

            // id and product_id hold the same value and are final so the listeners can capture
            // them. The number pad ignores presses when id is 0.
            id = product_id = item.ProductID;
            mInflater = LayoutInflater.from(context);

            // The saved order line carries the product name through node.
            this.node.put("ProductName", item.Name);
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_product);

            // Taps outside do not close the dialog, so only save, delete or the back key dismiss
            // it, and each dismissal runs the reload callback.
            dialog.setCanceledOnTouchOutside(false);
            // The window background is black at alpha 150, giving a dimmed look behind the
            // content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(150, 0, 0, 0)));

            lit_title = (TextView) dialog.findViewById(R.id.lit_title);

            lit_code = (TextView) dialog.findViewById(R.id.lit_code);
            lit_barcode = (TextView) dialog.findViewById(R.id.lit_barcode);
            lit_stock = (TextView) dialog.findViewById(R.id.lit_stock);
            lit_uom = (TextView) dialog.findViewById(R.id.lit_uom);
            lit_last_price = (TextView) dialog.findViewById(R.id.lit_last_price);
            lit_last_discount = (TextView) dialog.findViewById(R.id.lit_last_discount);
            lit_last_quantity = (TextView) dialog.findViewById(R.id.lit_last_quantity);
            lit_order_count = (TextView) dialog.findViewById(R.id.lit_order_count);
            lit_order_total = (TextView) dialog.findViewById(R.id.lit_order_total);
            lit_order_last_date = (TextView) dialog.findViewById(R.id.lit_order_last_date);
            lit_product_width = (TextView) dialog.findViewById(R.id.lit_product_width);
            lit_product_height = (TextView) dialog.findViewById(R.id.lit_product_height);
            lit_product_length = (TextView) dialog.findViewById(R.id.lit_product_length);
            lit_product_weight = (TextView) dialog.findViewById(R.id.lit_product_weight);
            lit_product_volume = (TextView) dialog.findViewById(R.id.lit_product_volume);
            lit_last_delivered = (TextView) dialog.findViewById(R.id.lit_last_delivered);
            lit_last_refund = (TextView) dialog.findViewById(R.id.lit_last_refund);
            lit_last_refund_date = (TextView) dialog.findViewById(R.id.lit_last_refund_date);

            lit_total = (TextView) dialog.findViewById(R.id.lit_total);
            lit_grand_total = (TextView) dialog.findViewById(R.id.lit_grand_total);
            lit_tax = (TextView) dialog.findViewById(R.id.lit_tax);
            lit_quantity = (TextView) dialog.findViewById(R.id.lit_quantity);
            lit_package = (TextView) dialog.findViewById(R.id.lit_package);
            lit_user_discount = (TextView) dialog.findViewById(R.id.lit_user_discount);
            lit_allowed_user_discount = (TextView) dialog.findViewById(R.id.lit_allowed_user_discount);
            lit_client_discount = (TextView) dialog.findViewById(R.id.lit_client_discount);
            lit_gross_profit = (TextView) dialog.findViewById(R.id.lit_gross_profit);
            lit_description = (TextView) dialog.findViewById(R.id.lit_description);

            lit_base_price = (TextView) dialog.findViewById(R.id.lit_base_price);
            lit_discount = (TextView) dialog.findViewById(R.id.lit_discount);
            lit_price = (TextView) dialog.findViewById(R.id.lit_price);
            //defaults
            lit_quantity.setText("0");
            // The tags must be Doubles from the start, because process_item and the pad casts read
            // them as Double before any user input.
            lit_quantity.setTag(0d);
            lit_package.setText("");
            lit_user_discount.setText("-0%");
            lit_user_discount.setTag(0d);

            final ImageView img = dialog.findViewById(R.id.img);
            final EditText txt_note = (EditText) dialog.findViewById(R.id.txt_note);

            Double total = 0.0, grand_total = 0.0;
            String note = "";

            // Price_WS is not final because an existing order line replaces it with its stored
            // price. The base and retail prices stay as the price list gives them.
            Double Price_WS = item.PriceList.Price_WS;
            final Double Price_WS_BASE = item.PriceList.Price_WS_BASE;
            final Double Price_RT = item.PriceList.Price_RT;
            final Double Price_RT_BASE = item.PriceList.Price_RT_BASE;
            // AllowedDiscount caps the user discount on the pad, and a value of 0 disables the
            // user discount field entirely. PurchasePrice drives the gross-profit figure.
            final Double AllowedDiscount = DL_Products.GET_Allowed_Discount(item.ProductID);
            final Double PurchasePrice = DL_Prices.GET_Purchase_Price(item.ProductID);

            //get product details
            get_product_details(item.ProductID, optimus.getOrder() != null ? optimus.getOrder().delivery_place != null ?
                    optimus.getOrder().delivery_place.DeliveryPlaceID : 0L : 0L);

            //Get Max Discount for user and client
            // first check document level do we have discount and if not check pricelist

            MaxClientDiscount = optimus.getOrder() != null && optimus.getOrder().client != null
                    && optimus.getOrder().client.DiscountPercentage > 0 ?
                    optimus.getOrder().client.DiscountPercentage : item.PriceList.ClientDiscount1 > 0 ?
                    item.PriceList.ClientDiscount1 : item.PriceList.DiscountGroupPercentage;

            Boolean CustomPrice = false;

            lit_title.setText(item.Name);
            lit_code.setText(item.Code);
            lit_barcode.setText(item.Barcode);
            lit_uom.setText(item.UOMName);
            lit_allowed_user_discount.setText(Common.GenerateFormat(AllowedDiscount) + "%");
            ((TextView) dialog.findViewById(R.id.lit_txt_client_discount)).setText(context.getString(R.string.social_client) + " MAX (" + Common.GenerateFormat(MaxClientDiscount) + "%)");
            lit_client_discount.setText(Common.GenerateFormat(MaxClientDiscount) + "%");
            // The tag starts equal to MaxClientDiscount, and process_item keeps the unmodified
            // price path while the two stay equal.
            lit_client_discount.setTag(MaxClientDiscount);
            // The purchase price is parked on the view so process_item can read it without the
            // local variable.
            lit_gross_profit.setTag(PurchasePrice);

            // Packages and discount_type come from the order's payment method and are filled only
            // when the order has a client. Without a client the package tag stays unset and
            // quantities are never multiplied.
            ArrayNode packages = JsonNodeFactory.instance.arrayNode();
            Integer discount_type = 0;
            if (optimus.getOrder() != null && optimus.getOrder().client != null) {
                // The related-documents report button appears only for an order with a client. It
                // opens ReportProductFragment for this client, delivery place and product, reading
                // the client and delivery place again at tap time.
                dialog.findViewById(R.id.cmd_doc_product_related).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.cmd_doc_product_related).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReportProductFragment myDialogFragment = ReportProductFragment.newInstance();
                        myDialogFragment.ClientID = optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0L;
                        myDialogFragment.DeliveryPlaceID = optimus.getOrder().delivery_place != null ? optimus.getOrder().delivery_place.DeliveryPlaceID : 0L;
                        myDialogFragment.ProductID = item.ProductID;
                        myDialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "reportProductFragment");
                    }
                });

                // The first entry is a plain-unit choice: package id 0, empty code and quantity 1.
                // Nothing starts selected, and when nothing is selected, save and process_item
                // fall back to the same id 0, empty code and quantity 1.
                ObjectNode package_node = JsonNodeFactory.instance.objectNode();
                package_node.put("package_id", 0L);
                package_node.put("package_code", "");
                package_node.put("package_quantity",  1L);
                package_node.put("selected",  false);
                packages.add(package_node);

                // The payment method's data field is JSON text. When it parses and
                // distinct_quantity is present and false, the product's packages are appended from
                // DL_Products.GET_Packages. A parse or lookup failure is ignored, which leaves
                // only the plain-unit entry and discount_type 0.
                ObjectNode payment_method = DL_Additional.GET_PaymentMethod(optimus.getOrder().PaymentMethodID);
                if (payment_method != null && payment_method.get("data") != null && !TextUtils.isEmpty(payment_method.get("data").asText())) {
                    try {
                        ObjectNode data = (ObjectNode) optimus.mapperTemp.readTree(payment_method.get("data").asText());
                        if (data.get("distinct_quantity") != null && !Boolean.valueOf(data.get("distinct_quantity").asBoolean())) {
                            Cursor cursor = DL_Products.GET_Packages(item.ProductID);
                            while (cursor.moveToNext()) {
                                ObjectNode _package = JsonNodeFactory.instance.objectNode();
                                _package.put("package_id", cursor.getLong(cursor.getColumnIndex("package_id")));
                                _package.put("package_code", cursor.getString(cursor.getColumnIndex("code")));
                                _package.put("package_quantity", cursor.getDouble(cursor.getColumnIndex("quantity")));
                                _package.put("selected", false);
                                packages.add(_package);
                            }
                            cursor.close();
                        }
                        // price_type selects the retail branch when it is 1, as the comment below
                        // states; a missing field gives 0, the wholesale branch.
                        discount_type = data.get("price_type") != null ? data.get("price_type").asInt() : 0;
                    } catch (Exception ex) {

                    }
                }
                // The list is stored even when it holds only the plain-unit entry, so the package
                // picker always has at least one row for a client order.
                lit_package.setTag(packages);
                //end payment method params
            }

            if (optimus.getOrder() != null) {
                // An existing line for this product restores the note, totals, stored price,
                // custom flag, package, quantity and both discounts.
                OrderItem order_item = optimus.getOrder().getItem(product_id);
                if (order_item != null) {
                    note = order_item.Note;
                    total = order_item.Total;
                    grand_total = order_item.GrandTotal;
                    Price_WS = order_item.Price_WS;
                    CustomPrice = order_item.custom;
                    Double _package_quantity = 1d;

                    // The line's data JSON holds the package_code, package_quantity and package_id
                    // written on the last save.
                    JsonNode data = optimus.mapperTemp.readTree(order_item.data);
                    String package_select_caption = "x";
                    if (data.has("package_code")) package_select_caption += " " + data.get("package_code").asText();
                    // Stored quantities are in base units, so the field shows them divided by the
                    // package quantity. Example: Quantity 24 with package_quantity 12 shows 2, and
                    // process_item multiplies back to 2 × 12 = 24.
                    if (data.has("package_quantity")) {
                        package_select_caption += " | " + Common.fmt(data.get("package_quantity").asDouble());
                        _package_quantity = data.get("package_quantity").asDouble();
                    }
                    // The package whose id matches the stored one is flagged as selected and every
                    // other entry is cleared.
                    if (data.has("package_id") && lit_package.getTag() != null && lit_package.getTag() instanceof ArrayNode) {
                        ArrayNode _packages = (ArrayNode) lit_package.getTag();
                        for (JsonNode p : _packages) {
                            ((ObjectNode) p).put("selected", p.get("package_id").asLong() == data.get("package_id").asLong());
                        }
                        lit_package.setTag(_packages);
                    }

                    lit_package.setText(package_select_caption);
                    lit_quantity.setText(Common.fmt(order_item.Quantity / _package_quantity));
                    lit_quantity.setTag(order_item.Quantity / _package_quantity);

                    lit_user_discount.setText(Common.fmt(order_item.UserDiscountPercentage) + "%");
                    lit_user_discount.setTag(order_item.UserDiscountPercentage);

                    // A stored client discount is shown only when it is positive, and it is capped
                    // at MaxClientDiscount. Example: stored 15 with a cap of 10 shows and tags 10.
                    if (order_item.ClientDiscountPercentage > 0) {
                        lit_client_discount.setText(Common.fmt(order_item.ClientDiscountPercentage) + "%");
                        lit_client_discount.setTag(order_item.ClientDiscountPercentage);
                    }

                    if (order_item.ClientDiscountPercentage > 0 && order_item.ClientDiscountPercentage > MaxClientDiscount) {
                        lit_client_discount.setText(Common.fmt(MaxClientDiscount) + "%");
                        lit_client_discount.setTag(MaxClientDiscount);
                    }

                    // node keeps the stored percentage uncapped until process_item runs and
                    // overwrites it with the tag value.
                    node.put("ClientDiscountPercentage", order_item.ClientDiscountPercentage);


                    lit_total.setText(Common.GenerateFormat(order_item.Total));
                    lit_grand_total.setText(Common.GenerateFormat(order_item.GrandTotal));
                    lit_tax.setText(Common.GenerateFormat(order_item.TaxTotal));

                    //Količina i ukupna prodaja x prosječna nabavna cijena = bruto profit / stopa profita
                    //20 x 40 KM = 800 / 40%
                    Double gross_profit = order_item.Total - (PurchasePrice * order_item.Quantity);
                    if (order_item.Total > 0 && PurchasePrice > 0){
                        String gross_profit_text = Common.GenerateFormat(gross_profit);
                        gross_profit_text +=  " | " + Common.GenerateFormat((100 * gross_profit)/order_item.Total) + "%";
                        lit_gross_profit.setText( gross_profit_text  );
                    }else
                        lit_gross_profit.setText( "" );

                    // Delete is offered only when the product already has a line in the order.
                    dialog.findViewById(R.id.cmd_delete).setVisibility(View.VISIBLE);

                }else{

                    // For a new line with FORCE_PACKAGE set and more than one product package, the
                    // last entry of item.packages becomes the caption. The tag entry with the same
                    // package_id is flagged as selected; if the tag has no such id, nothing is
                    // selected and the plain unit is used.
                    if(optimus.getUser_2().FORCE_PACKAGE && item.packages.size() > 1){
                        lit_package.setText("x " + item.packages.get(item.packages.size() - 1).get("package_code").asText() + " | " + Common.GenerateFormat(item.packages.get(item.packages.size() - 1).get("package_quantity").asDouble()));
                        if (lit_package.getTag() != null && lit_package.getTag() instanceof ArrayNode) {
                            ArrayNode _packages = (ArrayNode) lit_package.getTag();
                            for (JsonNode p : _packages) {
                                ((ObjectNode) p).put("selected", p.get("package_id").asLong() == item.packages.get(item.packages.size() - 1).get("package_id").asLong());
                            }
                            lit_package.setTag(_packages);
                        }
                    }else
                        lit_package.setText("x | 1");

                }
            }

            //1 retail price, otherwise wholesale price
            if (discount_type != 1) {

                // Wholesale display: the base price is tagged, the price-list discount and
                // discounted price are appended when positive, and the price field shows Price_WS
                // rounded to 2 places. For an existing line this is the stored price.
                lit_base_price.setText(Common.GenerateFormat(Price_WS_BASE));
                lit_base_price.setTag(Price_WS_BASE);
                if (item.PriceList.DiscountPerecentage > 0)
                    lit_discount.setText("-" + Common.GenerateFormat(item.PriceList.DiscountPerecentage) + "%" + " (" + Common.GenerateFormat(item.PriceList.Price_WS) + ")");

                lit_price.setText(Double.toString(Common.round(Price_WS, 2)));

                // Unless the line had a custom price, get_price at quantity 1 replaces the display
                // when it returns Price_WS and the user may see wholesale prices. The price
                // becomes the base price minus DiscountTotal. Example: base 100 and DiscountTotal
                // 12 show 88.0.
                if(!CustomPrice) {
                    ObjectNode pricing = Product.get_price(item.ProductID, 1d, item, new int[]{0});
                    if (pricing != null && pricing.get("Price_WS") != null && optimus.getUser_2().SHOW_WS_PRICE) {

                        lit_base_price.setText(Common.GenerateFormat(item.PriceList.Price_WS_BASE));
                        lit_discount.setText("-" + Common.GenerateFormat(pricing.get("DiscountPercentage").asDouble()) + "%");
                        lit_price.setText(Double.toString(Common.round(item.PriceList.Price_WS_BASE - pricing.get("DiscountTotal").asDouble(), 2)));

                        // A fixed price shows the fixed wholesale price and discount, and copies
                        // fixed_price_ws, fixed_price_rt, fixed_discount_percentage and discounts
                        // into node so the saved line carries them.
                        if(pricing.has("fixed_price") && pricing.get("fixed_price").asBoolean()) {

                            lit_base_price.setText(Common.GenerateFormat(  pricing.get("fixed_price_ws").asDouble() ));
                            lit_discount.setText("-" + Common.GenerateFormat(pricing.get("fixed_discount_percentage").asDouble()) + "%");

                            node.put("fixed_price_ws", pricing.get("fixed_price_ws").asDouble());
                            node.put("fixed_price_rt", pricing.get("fixed_price_rt").asDouble());
                            node.put("fixed_discount_percentage", pricing.get("fixed_discount_percentage").asDouble());
                            node.put("discounts", pricing.get("discounts"));
                        }


                    }
                }

            }
            else {

                // The retail branch mirrors the wholesale one using RT prices and SHOW_RT_PRICE,
                // but it copies no fixed-price values into node.
                lit_base_price.setText(Common.GenerateFormat(Price_RT_BASE));
                lit_base_price.setTag(Price_RT_BASE);
                if(item.PriceList.DiscountPerecentage > 0)
                    lit_discount.setText("-" + Common.GenerateFormat(item.PriceList.DiscountPerecentage) + "%" + " (" + Common.GenerateFormat(item.PriceList.Price_RT) + ")");

                lit_price.setText(Double.toString(Common.round(Price_RT, 2)));


                if(!CustomPrice) {
                    ObjectNode pricing = Product.get_price(item.ProductID, 1d, item, new int[]{0});
                    if (pricing != null && pricing.get("Price_RT") != null && optimus.getUser_2().SHOW_RT_PRICE) {
                        lit_base_price.setText(Common.GenerateFormat(item.PriceList.Price_RT_BASE));
                        lit_discount.setText("-" + Common.GenerateFormat(pricing.get("DiscountPercentage").asDouble()) + "%");
                        lit_price.setText(Double.toString(Common.round(item.PriceList.Price_RT_BASE - pricing.get("DiscountTotal").asDouble(), 2)));
                    }
                }
            }

            lit_description.setText(item.Description);
            lit_order_total.setText(Common.GenerateFormat(item.OrderTotal));
            lit_order_count.setText(Common.GenerateFormat(item.OrderCount * 1d));
            lit_last_price.setText(Common.GenerateFormat(item.LastPrice));
            lit_last_price.setTag(item.LastPrice);
            lit_last_discount.setText(Common.GenerateFormat(item.LastDiscount) + " %");
            lit_last_quantity.setText(Common.GenerateFormat(item.LastQuantity));
            // The stock tag is the Double the save button compares against the line quantity.
            lit_stock.setText(Double.toString(item.UnitsInStock));
            lit_stock.setTag(item.UnitsInStock);
            // A date of 0 or less leaves the last-order date field as the layout has it.
            if (item.OrderLastDate > 0)
                lit_order_last_date.setText(df.format(item.OrderLastDate));

            // Totals restored from an existing line are applied only when positive. Tax is shown
            // as grand total minus total.
            if (total > 0)
                lit_total.setText(Common.GenerateFormat(total));
            if (grand_total > 0)
                lit_grand_total.setText(Common.GenerateFormat(grand_total));
            if (total > 0)
                lit_tax.setText(Common.GenerateFormat(grand_total - total));

            // The Boolean tag is the custom-price flag that process_item writes to node; the price
            // watcher sets it to true on any later price text change.
            lit_price.setTag(CustomPrice);
            txt_note.setText(note);

            // Dimensions are skipped when missing or when the value reads as the text "null",
            // which is what a JSON null gives through asText.
            if(item.data.has("ProductWidth") && !item.data.get("ProductWidth").asText().equals("null"))
                lit_product_width.setText(item.data.get("ProductWidth").asText());
            if(item.data.has("ProductHeight") && !item.data.get("ProductHeight").asText().equals("null"))
                lit_product_height.setText(item.data.get("ProductHeight").asText());
            if(item.data.has("ProductLenght") && !item.data.get("ProductLenght").asText().equals("null"))
                lit_product_length.setText(item.data.get("ProductLenght").asText());
            if(item.data.has("ProductVolume") && !item.data.get("ProductVolume").asText().equals("null"))
                lit_product_volume.setText(item.data.get("ProductVolume").asText());
            if(item.data.has("ProductWeight") && !item.data.get("ProductWeight").asText().equals("null"))
                lit_product_weight.setText(item.data.get("ProductWeight").asText());

            //click handlers
            lit_quantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //onli for order step
                        if(!Common.check_is_current_step(6) && !Common.check_is_current_step(4) ) return;
                        if(optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() == null) return;

                        if (selectedView != null) {
                            lit_quantity.setTextColor(context.getResources().getColor(R.color.gray));
                            lit_user_discount.setTextColor(context.getResources().getColor(R.color.gray));
                            lit_client_discount.setTextColor(context.getResources().getColor(R.color.gray));
                        }

                        lit_quantity.setTextColor(context.getResources().getColor(R.color.black));
                        selectedView = v;
                        selected_column = 0;

                    }catch (Exception ex){
                        optimus.AddError("DialogProduct lit_quantity click", ex.getMessage(), ex);
                    }
                }
            });
            // Opens a picker listing the tag's packages, each row showing x, the package quantity
            // and the code, with its index as the row tag. It requires the tag to be an ArrayNode,
            // so it does nothing without a client order. Selecting the column makes the pad
            // inactive.
            lit_package.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        if(!Common.check_is_current_step(6) && !Common.check_is_current_step(4) ) return;
                        if(v.getTag() == null || !(v.getTag() instanceof ArrayNode)) return;

                        if (selectedView != null) {
                            lit_quantity.setTextColor(context.getResources().getColor(R.color.gray));
                            lit_user_discount.setTextColor(context.getResources().getColor(R.color.gray));
                            lit_client_discount.setTextColor(context.getResources().getColor(R.color.gray));
                        }
                        selectedView = v;
                        selected_column = 1;

                        final LinearLayout input_list = new LinearLayout(v.getContext());
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        input_list.setLayoutParams(params1);
                        input_list.setOrientation(LinearLayout.VERTICAL);

                        ArrayNode packages = (ArrayNode) v.getTag();
                        if (packages != null) {

                            int i = 0;
                            for (final JsonNode intent_package : packages) {
                                View rowView = mInflater.inflate(R.layout.item_package, input_list, false);
                                ((TextView) rowView.findViewById(R.id.lit_x)).setText("x");
                                ((TextView) rowView.findViewById(R.id.lit_name)).setText(intent_package.get("package_quantity").asText());
                                ((TextView) rowView.findViewById(R.id.lit_code)).setText(intent_package.get("package_code").asText());
                                rowView.setTag(i);
                                rowView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View row) {

                                        // The row's index picks the package: only that entry is
                                        // flagged as selected, and the flags are written back onto
                                        // the captured lit_package view.
                                        int position = (Integer) row.getTag();

                                        ArrayNode packages = (ArrayNode) v.getTag();
                                        for (int i = 0; i < packages.size(); i++)
                                            ((ObjectNode) packages.get(i)).put("selected", i == position);

                                        v.setTag(packages);

                                        //call process
                                        process_item(dialog, item);

                                        // The caption is rebuilt as "x code | quantity" from the
                                        // chosen entry, matching the format used when an order
                                        // line is restored.
                                        String package_select_caption = "x";
                                        if(packages.get(position).has("package_code")) package_select_caption += " " + packages.get(position).get("package_code").asText();
                                        if(packages.get(position).has("package_quantity")) package_select_caption += " | " + Common.fmt(packages.get(position).get("package_quantity").asDouble());

                                        lit_package.setText(package_select_caption);
                                        if(alert != null & alert.isShowing())
                                            alert.dismiss();

                                    }
                                });
                                input_list.addView(rowView);
                                i++;
                            }
                        }

                        // The picker is stored in alert so the row listener above can dismiss it
                        // after a choice.
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setView(input_list);
                        alert = builder.create();
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alert.show();


                    }catch (Exception ex){
                        optimus.AddError("DialogProduct lit_package click", ex.getMessage(), ex);
                    }
                }
            });
            // User discount can be picked only when AllowedDiscount is nonzero and the same step
            // and session checks as quantity pass.
            lit_user_discount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        if(AllowedDiscount == 0) return;
                        //onli for order step
                        if(!Common.check_is_current_step(6) && !Common.check_is_current_step(4) ) return;
                        if(optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() == null) return;

                        // With CUSTOM_CLIENT_DISCOUNT, the user discount stays locked once the
                        // client discount tag differs from both ClientDiscount1 and
                        // DiscountGroupPercentage. This pairs with the client-discount handler,
                        // which is locked while the user discount is above 0, so only one of the
                        // two moves away from its default.
                        if(optimus.getUser_2().CUSTOM_CLIENT_DISCOUNT){

                            if(item.PriceList != null) {
                                if(lit_client_discount.getTag() != null && item.PriceList.ClientDiscount1 != (Double)lit_client_discount.getTag() && item.PriceList.DiscountGroupPercentage != (Double)lit_client_discount.getTag()) return;
                            }
                        }

                        if (selectedView != null) {
                            lit_quantity.setTextColor(context.getResources().getColor(R.color.gray));
                            lit_user_discount.setTextColor(context.getResources().getColor(R.color.gray));
                            lit_client_discount.setTextColor(context.getResources().getColor(R.color.gray));
                        }
                        lit_user_discount.setTextColor(context.getResources().getColor(R.color.black));
                        selectedView = v;
                        selected_column = 2;

                    }catch (Exception ex){
                        optimus.AddError("DialogProduct lit_user_discount click", ex.getMessage(), ex);
                    }
                }
            });

            // The client discount is editable only for users with CUSTOM_CLIENT_DISCOUNT;
            // otherwise it has no click handler and keeps its starting value.
            if(optimus.getUser_2().CUSTOM_CLIENT_DISCOUNT) {
                lit_client_discount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            //if user discount is not 0 it is not possible to modify client discount
                            if(lit_user_discount.getTag() != null && (Double)lit_user_discount.getTag() > 0) return;
                            //onli for order step
                            if(!Common.check_is_current_step(6) && !Common.check_is_current_step(4) ) return;
                            if(optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() == null) return;

                            if (selectedView != null) {
                                lit_quantity.setTextColor(context.getResources().getColor(R.color.gray));
                                lit_client_discount.setTextColor(context.getResources().getColor(R.color.gray));
                                lit_user_discount.setTextColor(context.getResources().getColor(R.color.gray));
                            }

                            lit_client_discount.setTextColor(context.getResources().getColor(R.color.black));
                            selectedView = v;
                            selected_column = 4;

                        } catch (Exception ex) {
                            optimus.AddError("DialogProduct lit_user_discount click", ex.getMessage(), ex);
                        }
                    }
                });
            }

            // Every touchable view in the pad shares one handler. A Button's text is the key, and
            // any other touchable gives an empty key.
            View number_pad = dialog.findViewById(R.id.number_pad);
            for (View v : number_pad.getTouchables()) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Presses are ignored for a product id of 0 or when no field is
                            // selected.
                            if (id == 0) return;
                            if (selectedView == null) return;

                            final String keyboard_caption;
                            if (v instanceof Button)
                                keyboard_caption = ((Button) v).getText().toString();
                            else keyboard_caption = "";

                            // Column 1 (package) maps to no view, so the handler returns.
                            TextView textView = null;
                            if (selected_column == 0)
                                textView = lit_quantity;
                            if (selected_column == 2)
                                textView = lit_user_discount;
                            if (selected_column == 3)
                                textView = lit_price;
                            if (selected_column == 4)
                                textView = lit_client_discount;

                            if (textView == null) return;

                            // Only digits and dots are kept from the current text, so "-5%"
                            // becomes "5" and "x | 1" becomes "1".
                            String comp = textView.getText().toString().replaceAll("[^0-9.]", "");
                            String input_caption;

                            switch (keyboard_caption) {
                                // Minus subtracts 1 when the value is at least 1 and otherwise
                                // gives 0. Example: "3.5" gives "2.5", and "0.5" gives "0".
                                case "-":
                                    if (Common.isNumeric(comp) && Double.parseDouble(comp) >= 1)
                                        input_caption = Double.toString(Double.parseDouble(comp) - 1d);
                                    else input_caption = "0";
                                    break;
                                case "+":
                                    if (Common.isNumeric(comp))
                                        input_caption = Double.toString(Double.parseDouble(comp) + 1d);
                                    else input_caption = "0";
                                    break;
                                // Backspace drops the last character, then a trailing dot, and an
                                // empty result becomes "0". Example: "12.5" becomes "12." and then
                                // "12"; "7" becomes "0".
                                case "c":
                                case "C":
                                    input_caption = comp.substring(0, comp.length() - 1);
                                    if (input_caption.length() > 0 && input_caption.charAt(input_caption.length() - 1) == '.')
                                        input_caption = input_caption.substring(0, input_caption.length() - 1);
                                    if (input_caption.equals(""))
                                        input_caption = "0";
                                    break;
                                // Other keys append to the value, except that "0" or "0.00" is
                                // replaced by the key, or becomes "0." for a dot. Example: "0"
                                // then "7" gives "7", and "12" then "3" gives "123".
                                default:
                                    if (!comp.equals("0") && !comp.equals("0.00"))
                                        input_caption = comp + keyboard_caption;
                                    else if (keyboard_caption.equals("."))
                                        input_caption = "0" + keyboard_caption;
                                    else input_caption = keyboard_caption;
                            }

                            //KEYBOARD CALLBACK
                            if (!Common.isNumeric(input_caption)) return;

                            // The tag is set before the text because setting the text fires the
                            // watcher, and process_item reads the quantity from the tag.
                            if (selected_column == 0) {
                                textView.setTag(Double.parseDouble(input_caption));
                                textView.setText(input_caption);
                            }
                            // Price keeps no numeric tag. Its watcher marks the price as custom,
                            // and process_item parses the text.
                            if (selected_column == 3) {
                                textView.setText(input_caption);
                            }

                            // The user discount is capped at AllowedDiscount, with the tag set
                            // before the text for the same watcher reason. Example: with 10
                            // allowed, typing to 15 shows "-10.0%" and tags 10.0.
                            if (selected_column == 2) {
                                if (Double.parseDouble(input_caption) > AllowedDiscount)
                                    input_caption = Double.toString(AllowedDiscount);
                                textView.setTag(Double.parseDouble(input_caption));
                                textView.setText("-" + input_caption + "%");
                            }
                            // The client discount is capped at MaxClientDiscount and shown without
                            // the leading minus.
                            if (selected_column == 4) {
                                if (Double.parseDouble(input_caption) > MaxClientDiscount)
                                    input_caption = Double.toString(MaxClientDiscount);

                                textView.setTag(Double.parseDouble(input_caption));
                                textView.setText(input_caption + "%");
                            }
                        } catch (Exception ex) {
                            optimus.AddError("DialogProduct keyboardHandler", ex.getMessage(), ex);
                        }


                    }
                });
            }


            //if out of user session we cannot create new order and order not selected (order can be selected over session dialogs)
            if(optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() == null) {
                // Outside a user session with no order selected, the line cannot be saved or
                // deleted.
                dialog.findViewById(R.id.cmd_save).setVisibility(View.GONE);
                dialog.findViewById(R.id.cmd_delete).setVisibility(View.GONE);
            }

            //if not called from order or from search do not show button
            if(!Common.check_is_current_step(6) && !Common.check_is_current_step(4)) {
                // Save and delete appear only when step 6 or 4 is current.
                dialog.findViewById(R.id.cmd_save).setVisibility(View.GONE);
                dialog.findViewById(R.id.cmd_delete).setVisibility(View.GONE);
            }

            //hide discount and base price unless discounts may be shown
            if(!optimus.getUser_2().SHOW_DISCOUNT) {
                lit_discount.setVisibility(View.GONE);
                lit_base_price.setVisibility(View.GONE);
            }

            // With neither price kind visible, both the base price and the editable price are
            // hidden.
            if(!optimus.getUser_2().SHOW_WS_PRICE && !optimus.getUser_2().SHOW_RT_PRICE) {
                lit_base_price.setVisibility(View.GONE);
                lit_price.setVisibility(View.GONE);
            }

            // With CUSTOM_PRICE, tapping the price makes it the pad target, graying quantity and
            // user discount. A long press copies a positive last price into it, which fires the
            // price watcher and marks the line as custom.
            if( optimus.getUser_2().CUSTOM_PRICE ) {
                lit_price.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedView != null) {
                            lit_quantity.setTextColor(context.getResources().getColor(R.color.gray));
                            lit_user_discount.setTextColor(context.getResources().getColor(R.color.gray));
                        }

                        selectedView = lit_price;
                        selected_column = 3;
                    }
                });
                lit_price.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            if(Common.isNumeric(lit_last_price.getTag())){
                                Double _last_price = (Double) lit_last_price.getTag();
                                if(_last_price > 0) {
                                    lit_price.setText(Double.toString(Common.round(_last_price, 2)));
                                }
                            }
                        } catch (Exception ex) {
                            optimus.AddError("Dialog product", ex.getMessage(), ex);
                        }
                        return false;
                    }
                });
            }

            // The side sections are filled after the main fields; each one logs its own failures
            // without stopping the dialog.
            process_associations(dialog, item, context);
            process_discounts(dialog, item, mInflater);
            process_stocks(dialog, item, mInflater);
            process_documents(dialog, item, mInflater, context);

            // Save checks run in order: quantity, stock policy, price policy and product message.
            // It then creates an order if needed, copies the selected package into node and adds
            // the line. An early return keeps the dialog open, while reaching the end dismisses it
            // even after a logged exception.
            dialog.findViewById(R.id.cmd_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //update or create
                        //check stock quantity
                        //add or update item
                        //close

                        if(  node.get("Quantity").asDouble() == 0){
                            // With node's Quantity still 0, save adds nothing. It only closes when
                            // the field shows more than 0, and otherwise warns that no quantity
                            // was given.
                            if(Double.parseDouble(lit_quantity.getText().toString().replaceAll("[^0-9.]", "")) > 0)
                                dialog.dismiss();
                            else
                                Notifications.showNotification(context, "", context.getString(R.string.warning_no_quantity) , 2);

                            return;
                        }
                        // Policy 1 warns and continues, while policy 2 warns and blocks. node's
                        // Quantity is in base units, because process_item multiplies by the
                        // package quantity, and it is compared with the stock tag.
                        if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 1 && node.get("Quantity").asDouble() > (Double) dialog.findViewById(R.id.lit_stock).getTag()) {
                            Notifications.showNotification(context, "", context.getString(R.string.notification_article_not_in_stock), 2);
                        }
                        if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 2 && node.get("Quantity").asDouble() > (Double) dialog.findViewById(R.id.lit_stock).getTag()) {
                            Notifications.showNotification(context, "", context.getString(R.string.warning_order_article_not_in_stock), 2);
                            return;
                        }

                        // The same two-level policy applies to a line whose node Price_WS is 0.
                        if (optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER == 1 && node.get("Price_WS").asDouble() == 0) {
                            Notifications.showNotification(context, "", context.getString(R.string.notification_article_without_price), 2);
                        }
                        if (optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER == 2 && node.get("Price_WS").asDouble() == 0) {
                            Notifications.showNotification(context, "", context.getString(R.string.warning_order_article_without_price), 2);
                            return;
                        }

                        // The product message is shown only when each filter passes:
                        // attribute_value_id 0 or the client has that value, categories empty or
                        // containing the client's category, and groups empty or containing the
                        // client's group. It only notifies; save continues.
                        if (optimus.getUser_2().SHOW_PRODUCT_MESSAGE && optimus.getOrder() != null && item.note.get("message") != null && !TextUtils.isEmpty(item.note.get("message").asText()) && item.note.get("client_categories") != null) {
                            List<Long> restrictions = optimus.mapperTemp.readValue(item.note.get("client_categories").toString(), TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));
                            List<Long> groups = optimus.mapperTemp.readValue(item.note.get("client_group").toString(), TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));
                            //check object attributes
                            if (item.note.get("attribute_value_id").asLong() == 0 || (optimus.getOrder().client != null && DL_Clients.Check_ClientAttributeValue(optimus.getOrder().client.ClientID, item.note.get("attribute_id").asLong(), item.note.get("attribute_value_id").asLong()) > 0)) {
                                //if is ok proceed to categories
                                if (item.note.get("client_categories").size() == 0 || (optimus.getOrder().client != null && restrictions.contains(optimus.getOrder().client.CategoryID))) {
                                    //check and act for client groups
                                    if (item.note.get("client_group").size() == 0 || (optimus.getOrder().client != null && groups.contains(optimus.getOrder().client.GroupID))) {
                                        Notifications.showNotification(context, "", item.note.get("message").asText(), 2);
                                    }
                                }
                            }
                        }

                        // A line saved with no current order starts a new order.
                        if(optimus.getOrder() == null)
                            optimus.setOrder(Order.create_new_order());

                        Long _package_id = 0l;
                        Double _package_select_quantity = 1d;
                        String _package_code = "";
                        // The first package flagged as selected wins. With none flagged, id 0, an
                        // empty code and quantity 1 are saved, the same values the plain-unit
                        // entry carries.
                        if(lit_package.getTag() != null && lit_package.getTag() instanceof ArrayNode){
                            ArrayNode packages = (ArrayNode) lit_package.getTag();
                            Iterator<JsonNode> _iterator = packages.iterator();
                            while (_iterator.hasNext()) {
                                JsonNode _current = _iterator.next();
                                if(_current.get("selected").asBoolean()){
                                    _package_id = _current.get("package_id").asLong();
                                    _package_select_quantity =  _current.get("package_quantity").asDouble();
                                    _package_code =  _current.get("package_code").asText();
                                    break;
                                }
                            }
                        }

                        node.put("package_id", _package_id);
                        node.put("package_code", _package_code);
                        node.put("package_quantity", _package_select_quantity);

                        // addItem receives the same node object that process_item has been
                        // updating.
                        optimus.getOrder().addItem(node);
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product", ex.getMessage(), ex);
                    }
                    dialog.dismiss();
                }
            });

            // Delete asks for confirmation in a separate fullscreen dialog. Its cmd_save removes
            // this product's line and closes both dialogs, and its cmd_delete closes only the
            // confirmation.
            dialog.findViewById(R.id.cmd_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Dialog alertDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    alertDialog.setContentView(R.layout.dialog_informations);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    ((TextView) alertDialog.findViewById(R.id.title)).setText(R.string.header_1);
                    ((TextView) alertDialog.findViewById(R.id.text)).setText(R.string.warning_1);

                    alertDialog.findViewById(R.id.cmd_save).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (optimus.getOrder() != null)
                                optimus.getOrder().removeItem(item.ProductID );
                            alertDialog.dismiss();
                            dialog.dismiss();

                        }
                    });

                    alertDialog.findViewById(R.id.cmd_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
            // Any dismissal, whether after save, delete, the no-change path or the back key, calls
            // callBackFn.reload, so callBackFn must not be null.
            dialog.setOnDismissListener(new Dialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    callBackFn.reload();
                    dialog.dismiss();
                }
            });

            // The watchers are attached after all the initial setText calls, so setup never runs
            // process_item; node keeps the caller's values until the first edit or package choice.
            lit_quantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    try {
                        process_item(dialog, item);
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product", ex.getMessage(), ex);
                    }
                }
            });
            lit_user_discount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    try {
                        process_item(dialog, item);
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product", ex.getMessage(), ex);
                    }
                }
            });
            lit_client_discount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    try {
                        process_item(dialog, item);
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product", ex.getMessage(), ex);
                    }
                }
            });
            lit_price.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // The custom flag is set before recalculating so process_item copies true into
                // node. Any price text change, including a pad edit or a long press, counts as
                // custom.
                public void afterTextChanged(Editable s) {
                    try {
                        lit_price.setTag(true);
                        process_item(dialog, item);
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product", ex.getMessage(), ex);
                    }
                }
            });
            txt_note.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    try {
                        // The note goes straight into node without recalculating.
                        node.put("Note", s.toString());
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product", ex.getMessage(), ex);
                    }
                }
            });


            // Quantity starts as the pad target, so typing works without tapping a field first.
            selectedView = lit_quantity;
            selected_column = 0;
            lit_quantity.setTextColor(context.getResources().getColor(R.color.black));

            dialog.show();
        } catch (Exception ex){
            optimus.AddError("Dialog product", ex.getMessage(), ex);
        }
    }
    /**
     * Fills the related, similar and replacement sections from DL_Products. Each non-empty list
     * reveals its title and a horizontal RecyclerView whose rows show name, barcode, code and
     * image. Tapping a row's image opens a new DialogProduct for that product with a fresh node
     * (zero price, quantity and discounts, not custom, empty note) and an empty reload callback.
     */
    private void process_associations(final Dialog dialog, Product file, final Context context) {
        if (dialog == null || file == null) return;

        try {

            final ArrayNode products_related = DL_Products.GET_Related(file.ProductID);
            if (products_related.size() > 0) {
                dialog.findViewById(R.id.cv_related_title).setVisibility(View.VISIBLE);
                RecyclerView recyclerView = dialog.findViewById(R.id.rvRelated);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        // Rows use the mInflater field, which showDialog sets before calling this
                        // method.
                        View v = mInflater.inflate(R.layout.item_associated_documents, parent, false);
                        final RecyclerViewHolder recyclerViewHolder = new RecyclerViewHolder(v);
                        recyclerViewHolder.img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    ObjectNode node = JsonNodeFactory.instance.objectNode();
                                    // The holder's ID is read at tap time, so a recycled holder
                                    // opens the product it is currently bound to.
                                    node.put("ProductID", recyclerViewHolder.ID);
                                    node.put("Price_WS", 0d);
                                    node.put("UserDiscountPercentage", 0d);
                                    node.put("Quantity", 0d);
                                    node.put("custom", false);
                                    node.put("Note", "");
                                    new DialogProduct().showDialog(context, node, new callBackFunction() {
                                        @Override
                                        public void reload() {

                                        }
                                    });
                                } catch (Exception ex) {
                                    optimus.AddError("Dialog product process_associations setOnClickListener", ex.getMessage(), ex);
                                }
                            }
                        });
                        return recyclerViewHolder;
                    }

                    @Override
                    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                        try {
                            ((RecyclerViewHolder) holder).id = products_related.get(position).get("_id").asLong();
                            ((RecyclerViewHolder) holder).ID = products_related.get(position).get("product_id").asLong();
                            ((RecyclerViewHolder) holder).lit_text.setText(products_related.get(position).get("name").asText());
                            ((RecyclerViewHolder) holder).lit_sub_text.setText(products_related.get(position).get("barcode").asText());
                            ((RecyclerViewHolder) holder).lit_sup_text.setText(products_related.get(position).get("code").asText());

                            // Row images are requested with height and width 0 and option 4,
                            // without the document version parameter that the main image uses.
                            data_fetcher.load_from_response(context,
                                    ((RecyclerViewHolder) holder).img,
                                    optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + products_related.get(position).get("product_id").asLong() + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}");

                        }catch (Exception ex){
                            optimus.AddError("Dialog product process_associations onBindViewHolder", ex.getMessage(), ex);
                        }
                    }

                    @Override
                    public int getItemCount() {
                        return products_related.size();
                    }
                });
            }

            // Similar products follow the same row layout, binding and click behavior as related
            // products.
            final ArrayNode products_similar = DL_Products.GET_Similar(file.ProductID);
            if (products_similar.size() > 0) {
                dialog.findViewById(R.id.cv_similar_title).setVisibility(View.VISIBLE);
                RecyclerView recyclerView = dialog.findViewById(R.id.rvSimilar);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View v = mInflater.inflate(R.layout.item_associated_documents, parent, false);
                        final RecyclerViewHolder recyclerViewHolder = new RecyclerViewHolder(v);
                        recyclerViewHolder.img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ObjectNode node = JsonNodeFactory.instance.objectNode();
                                    node.put("ProductID", recyclerViewHolder.ID);
                                    node.put("Price_WS", 0d);
                                    node.put("UserDiscountPercentage", 0d);
                                    node.put("Quantity", 0d);
                                    node.put("custom", false);
                                    node.put("Note", "");
                                    new DialogProduct().showDialog(context, node, new callBackFunction() {
                                        @Override
                                        public void reload() {

                                        }
                                    });
                                } catch (Exception ex) {
                                    optimus.AddError("Dialog product process_associations setOnClickListener", ex.getMessage(), ex);
                                }
                            }
                        });
                        return recyclerViewHolder;
                    }

                    @Override
                    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                        try {
                            ((RecyclerViewHolder) holder).id = products_similar.get(position).get("_id").asLong();
                            ((RecyclerViewHolder) holder).ID = products_similar.get(position).get("product_id").asLong();
                            ((RecyclerViewHolder) holder).lit_text.setText(products_similar.get(position).get("name").asText());
                            ((RecyclerViewHolder) holder).lit_sub_text.setText(products_similar.get(position).get("barcode").asText());
                            ((RecyclerViewHolder) holder).lit_sup_text.setText(products_similar.get(position).get("code").asText());

                            data_fetcher.load_from_response(context,
                                    ((RecyclerViewHolder) holder).img,
                                    optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + products_similar.get(position).get("product_id").asLong() + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}");

                        }catch (Exception ex){
                            optimus.AddError("Dialog product process_associations onBindViewHolder", ex.getMessage(), ex);
                        }
                    }

                    @Override
                    public int getItemCount() {
                        return products_similar.size();
                    }
                });

            }

            // Replacement products follow the same pattern again, with their own list and
            // RecyclerView.
            final ArrayNode products_replacement = DL_Products.GET_Replacement(file.ProductID);
            if (products_replacement.size() > 0) {
                dialog.findViewById(R.id.cv_replacement_title).setVisibility(View.VISIBLE);
                RecyclerView recyclerView = dialog.findViewById(R.id.rvReplacement);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View v = mInflater.inflate(R.layout.item_associated_documents, parent, false);
                        final RecyclerViewHolder recyclerViewHolder = new RecyclerViewHolder(v);
                        recyclerViewHolder.img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ObjectNode node = JsonNodeFactory.instance.objectNode();
                                    node.put("ProductID", recyclerViewHolder.ID);
                                    node.put("Price_WS", 0d);
                                    node.put("UserDiscountPercentage", 0d);
                                    node.put("Quantity", 0d);
                                    node.put("custom", false);
                                    node.put("Note", "");
                                    new DialogProduct().showDialog(context, node, new callBackFunction() {
                                        @Override
                                        public void reload() {

                                        }
                                    });
                                } catch (Exception ex) {
                                    optimus.AddError("Dialog product process_associations setOnClickListener", ex.getMessage(), ex);
                                }
                            }
                        });
                        return recyclerViewHolder;
                    }

                    @Override
                    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                        try {
                            ((RecyclerViewHolder) holder).id = products_replacement.get(position).get("_id").asLong();
                            ((RecyclerViewHolder) holder).ID = products_replacement.get(position).get("product_id").asLong();
                            ((RecyclerViewHolder) holder).lit_text.setText(products_replacement.get(position).get("name").asText());
                            ((RecyclerViewHolder) holder).lit_sub_text.setText(products_replacement.get(position).get("barcode").asText());
                            ((RecyclerViewHolder) holder).lit_sup_text.setText(products_replacement.get(position).get("code").asText());

                            data_fetcher.load_from_response(context,
                                    ((RecyclerViewHolder) holder).img,
                                    optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + products_replacement.get(position).get("product_id").asLong() + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}");

                        }catch (Exception ex){
                            optimus.AddError("Dialog product process_associations onBindViewHolder", ex.getMessage(), ex);
                        }
                    }

                    @Override
                    public int getItemCount() {
                        return products_replacement.size();
                    }
                });

            }

        } catch (Exception ex) {
            // A failure in any list skips the lists after it, since the three run in one try.
            optimus.AddError("Dialog product process_associations", ex.getMessage(), ex);
        }
    }
    /**
     * Row holder for the association lists. Its views are looked up once from
     * item_associated_documents, ID holds the product id that the image click opens, and id holds
     * the list entry's _id.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView lit_sup_text, lit_text, lit_sub_text;
        ImageView img;
        Long ID, id;

        public RecyclerViewHolder(View view) {
            super(view);
            lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
            lit_text = (TextView) view.findViewById(R.id.lit_text);
            lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
            img = (ImageView) view.findViewById(R.id.img);
        }
    }
    /**
     * Recomputes the line from the view tags and writes it into node. Package units are multiplied
     * by the selected package quantity, and the unit price is the typed price less the user
     * discount, or the base price less the client discount when that discount changed. Example:
     * price 100, user 10%, 2 packages of 12 and tax 17% give 24 × 90 = 2160 total, 367.2 tax and
     * 2527.2 grand total.
     */
    private void process_item(Dialog dialog, Product item) {
        try {

            Double _quantity = (Double) lit_quantity.getTag();
            Double _user_discount_percentage = (Double) lit_user_discount.getTag();
            Double _client_discount_percentage = (Double) lit_client_discount.getTag();
            // The typed price is parsed from digits and dots only. Text without a number throws,
            // and the outer catch logs it, leaving node unchanged.
            Double _price_wholesale = Double.parseDouble(lit_price.getText().toString().replaceAll("[^0-9.]", ""));

            Double _package_select_quantity = 1d;
            Long _package_id = 0l;
            String _package_code = "";
            if (lit_package.getTag() != null && lit_package.getTag() instanceof ArrayNode) {

                ArrayNode packages = (ArrayNode) lit_package.getTag();
                for (JsonNode intent_package : packages) {
                    if(intent_package.get("selected").asBoolean()){
                        _package_id = intent_package.get("package_id").asLong();
                        _package_select_quantity = intent_package.get("package_quantity").asDouble();
                        _package_code = intent_package.get("package_code").asText();
                        break;
                    }
                }
            }

            // From here on, _quantity is in base units, and this is the value saved in node.
            _quantity = _package_select_quantity * _quantity;

            Double _price_total = _price_wholesale - (_price_wholesale * _user_discount_percentage / 100);
            // A changed client discount replaces the user-discounted price with the base price
            // reduced by the client discount, and the user discount is ignored. Example: cap 10
            // with tag 5 and base 100 give a unit price of 95.
            if(!MaxClientDiscount.equals(_client_discount_percentage)){//in addition first step is reset base price and apply client discount
                _price_total = item.PriceList.Price_WS_BASE - (item.PriceList.Price_WS_BASE * _client_discount_percentage / 100);
            }

            //keep clean db
            if(_client_discount_percentage == item.PriceList.ClientDiscount1)
                _client_discount_percentage = 0d;

            Double order_price_total = _quantity * _price_total;
            lit_total.setText(Common.GenerateFormat(order_price_total));
            // Grand total and tax use the wholesale tax percentage for both display branches.
            lit_grand_total.setText(Common.GenerateFormat(order_price_total * ((item.PriceList.WS_TaxPercentage / 100) + 1)));
            lit_tax.setText(Common.GenerateFormat(order_price_total * (item.PriceList.WS_TaxPercentage / 100)));

            //Count profit
            Double PurchasePrice = (Double) lit_gross_profit.getTag();
            Double gross_profit = order_price_total - (PurchasePrice * _quantity);
            if (order_price_total > 0 && PurchasePrice > 0){
                String gross_profit_text = Common.GenerateFormat(gross_profit);
                gross_profit_text +=  " | " + Common.GenerateFormat((100 * gross_profit)/order_price_total) + "%";
                lit_gross_profit.setText( gross_profit_text  );
            }else
                lit_gross_profit.setText( "" );


            //ako je tip obracuna na k col osim ako nije koristena custom cijena
            try {
                // With DISCOUNT_TYPE 4 and no custom price, the displayed totals are replaced by a
                // quantity-based price from get_price. The inner catch ignores failures and keeps
                // the totals above.
                if (optimus.getUser_2().DISCOUNT_TYPE == 4 && !optimus.getUser_2().CUSTOM_PRICE) {
                    final ObjectNode price = Product.get_price(item.ProductID, _quantity, item, new int[]{ 0 });
                    if(price != null && price.get("Price_WS") != null){
                        // The unit price is Price_WS minus DiscountTotal, less the user discount,
                        // times the units. Example: 10 − 1 = 9, less 10% gives 8.1, and 24 units
                        // give 194.4.
                        Double new_price = price.get("Price_WS").asDouble() - price.get("DiscountTotal").asDouble();
                        new_price = new_price - (new_price * (_user_discount_percentage / 100));
                        new_price = new_price * _quantity;

                        lit_total.setText( Common.GenerateFormat(new_price));
                        lit_grand_total.setText(  Common.GenerateFormat(new_price * ((item.PriceList.WS_TaxPercentage / 100) + 1)) );
                        lit_tax.setText(Common.GenerateFormat(new_price * (item.PriceList.WS_TaxPercentage / 100)));
                    }
                }
            }catch (Exception ex){}

            // node receives the user discount, the stored client discount, the base-unit quantity,
            // the typed price before any discounts and the custom flag.
            node.put("UserDiscountPercentage", _user_discount_percentage);
            node.put("ClientDiscountPercentage", _client_discount_percentage);
            node.put("Quantity", _quantity);
            node.put("Price_WS", Double.parseDouble(lit_price.getText().toString().replaceAll("[^0-9.]", "")) );
            node.put("custom", (Boolean) lit_price.getTag());

        } catch (Exception ex) {
            optimus.AddError("Dialog product process_item", ex.getMessage(), ex);
        }
    }

    /**
     * Fetches last delivered quantity, last refunded quantity and last refund date for the product
     * at a delivery place. It returns without a request when there is no network or the delivery
     * place id is not positive. The request runs on the io scheduler, and the result fills the
     * three fields on the main thread, so those fields must be assigned before this is called.
     */
    public void get_product_details(final Long product_id, final Long delivery_place_id) {
        try {

            if(!Common.isNetworkAvailable()) return;
            if(delivery_place_id <= 0 ) return;

            // Request or parse failures are logged and yield an empty object. That object has no
            // "obj", so no field is changed.
            Observable<JsonNode> observable = Observable.fromCallable(new Callable<JsonNode>() {
                public JsonNode call() {
                    try {

                        JSONObject criteria = new JSONObject();
                        criteria.put("product_id", product_id);
                        criteria.put("delivery_place_id", delivery_place_id);

                        CustomHttpClient httpClient = new CustomHttpClient();
                        // The criteria are posted as JSON text to products/GET_Product_Details
                        // under the base URL, and the reply is read into a tree by a new
                        // ObjectMapper.
                        JsonParser parser = httpClient.postParser(optimus.URL + "products/GET_Product_Details", criteria.toString());

                        return (JsonNode) new ObjectMapper().readTree(parser);
                    } catch (Exception e) {
                        optimus.AddError("Common GET_ProductDetails call", e.getMessage(), e);
                    }
                    return JsonNodeFactory.instance.objectNode();
                }
            });


            observable
                    .delaySubscription(0, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>() {
                        @Override
                        public void accept(JsonNode node) {
                            try {
                                // Fields update only when the reply has obj and status_code 200,
                                // and each field is filled only when its key is present.
                                if(node != null && node.get("obj") != null) {
                                    if(node.get("status_code").asInt() == 200){
                                        if(node.get("obj").has("last_quantity_ordered") ) lit_last_delivered.setText(   Common.GenerateFormat(node.get("obj").get("last_quantity_ordered").asDouble()) );
                                        if(node.get("obj").has("last_quantity_refunded") ) lit_last_refund.setText(   Common.GenerateFormat(node.get("obj").get("last_quantity_refunded").asDouble()) );
                                        if(node.get("obj").has("last_date_of_refund") ) lit_last_refund_date.setText( node.get("obj").get("last_date_of_refund").asText() );
                                    }
                                }
                            } catch (Exception ex) {
                                optimus.AddError("Common GET_ProductDetails onNext", ex.getMessage(), ex);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable ex) {
                            // Stream errors are wrapped in a plain Exception carrying the message
                            // and logged; the fields keep their layout values.
                            Exception exception = new Exception(ex.getMessage());
                            optimus.AddError("Common GET_ProductDetails", exception.getMessage(), exception);
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                        }
                    });

        } catch (Exception ex) {
        }
    }


}
