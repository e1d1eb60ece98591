/*
 * Shows a fullscreen dialog for one product inside the proposal held in the current form's "data"
 * node, and lets the user set quantity, package, discount, price and note for it. showDialog loads
 * the product, fills the labels with prices, stock and order history, and builds the package list.
 * If the proposal already has this product, it pre-fills the fields from that item and makes the
 * item node the working data object, kept as the tag of the title view. Tapping a field picks it
 * as the target of an on-screen keypad. Every text change runs process_item, which recomputes
 * totals and writes the values into the working node. Save passes that node to Proposal.addItem,
 * delete removes the item, and dismissing the dialog calls the caller's reload.
 */
package ba.optimus.helpers.products;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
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

import ba.optimus.data.DL_Prices;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.interfaces.callBackFunction;
import ba.optimus.models.Discount;
import ba.optimus.models.Product;
import ba.optimus.models.Proposal;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An instance keeps the views of the dialog it last built, because showDialog overwrites every
 * view field. The click and text listeners read these fields, not local copies, so each instance
 * should drive one dialog at a time.
 */
public class DialogProductProposal {

    /* Local objects */
    LayoutInflater mInflater;

    /**
     * Header labels for product name, code and barcode; the title view also carries the working
     * ObjectNode as its tag.
     */
    TextView lit_title;
    TextView lit_code;
    TextView lit_barcode;

    /**
     * Stock is written with Double.toString rather than Common.GenerateFormat.
     */
    TextView lit_stock;
    TextView lit_uom;

    /**
     * Figures from the last sale of this product, taken from the Product fields; the last-price
     * label also keeps the raw Double as its tag for the long-press restore.
     */
    TextView lit_last_price;
    TextView lit_last_discount;
    TextView lit_last_quantity;

    /**
     * Order history figures; the last-date label stays empty unless the product has a positive
     * OrderLastDate.
     */
    TextView lit_order_count;
    TextView lit_order_total;
    TextView lit_order_last_date;

    /**
     * Net total, total with tax, and tax; process_item writes all three on every recalculation.
     */
    TextView lit_total;
    TextView lit_grand_total;
    TextView lit_tax;

    /**
     * process_item parses the text of the quantity, user-discount and price labels, not their
     * tags. The quantity text is in package units, so 2 with a package of 12 means 24 base units.
     */
    TextView lit_quantity;
    /**
     * Its tag holds an ArrayNode of package options, each with package_id, package_code,
     * package_quantity and a selected flag. At most one option is marked selected at a time.
     */
    TextView lit_package;
    TextView lit_user_discount;

    /**
     * The base-price tag keeps the base WS price. The price label's tag is the Boolean custom
     * flag: false at setup, and set to true by the price text watcher on every change.
     */
    TextView lit_base_price;
    TextView lit_discount;
    TextView lit_price;

    /**
     * Its tag holds the purchase price from DL_Prices, which process_item reads back as a Double
     * to compute gross profit.
     */
    TextView lit_gross_profit;

    EditText txb_note;

    /**
     * Keypad target: column 0 is quantity, 1 package, 2 user discount, 3 price. The keypad handler
     * maps only 0, 2 and 3 to a label and ignores key presses while column 1 is selected.
     */
    View selectedView = null;
    Integer selected_column = 0;
    /**
     * Package picker created by the package click handler; a row click dismisses it after applying
     * the choice.
     */
    AlertDialog alert = null;

    /**
     * Rebuilds the main_parent container with one row per quantity tier, showing the range and the
     * net unit price at the tier's lower bound. For example, Price_WS 10 and DiscountTotal 1.5
     * show 8.5. The container is hidden when the product has no discounts or the user's
     * DISCOUNT_TYPE is 3. Tiers whose bounds are both 0, or for which get_price returns null, are
     * skipped. Failures are logged, not thrown.
     */
    private static void process_discounts(final Dialog dialog, Product selected_product_data, LayoutInflater mInflater) {
        if (dialog == null || selected_product_data == null || mInflater == null) {
            return;
        }
        try {
            final LinearLayout lnl = dialog.findViewById(R.id.main_parent);
            // Clearing first means calling this again replaces the rows instead of adding to them.
            lnl.removeAllViews();

            if (selected_product_data.discount.size() == 0 || optimus.getUser_2().DISCOUNT_TYPE == 3) {
                lnl.setVisibility(View.GONE);
            } else {
                for (Discount discount_row : selected_product_data.discount) {
                    if (discount_row.quantity_from == 0 && discount_row.quantity_to == 0) {
                        continue;
                    }
                    // The price is looked up for the tier's lower bound, with no Product object
                    // and the flag array {1}.
                    ObjectNode data = Product.get_price(selected_product_data.ProductID, discount_row.quantity_from, null, new int[]{1});
                    if (data == null) {
                        continue;
                    }

                    // Inflated with attachToRoot false so the layout params come from the
                    // container, and then added explicitly below.
                    View view = mInflater.inflate(R.layout.dialog_product_list_item_2, lnl, false);
                    ((TextView) view.findViewById(R.id.lit_quantity)).setText(Common.GenerateFormat(discount_row.quantity_from) + " - " + Common.GenerateFormat(discount_row.quantity_to));
                    ((TextView) view.findViewById(R.id.lit_price)).setText(Common.GenerateFormat(data.get("Price_WS").asDouble() - data.get("DiscountTotal").asDouble()));

                    lnl.addView(view);
                }
            }
        } catch (Exception ex) {
            optimus.AddError("Dialog product process_discounts", ex.getMessage(), ex);
        }
    }

    /**
     * Loads the product image into the img view and makes a tap open it in an ImageFragment. With
     * no documents, a placeholder drawable is shown and the tap does nothing.
     */
    private static void process_documents(final Dialog dialog, Product selected_product_data, LayoutInflater mInflater, final Context context) {
        if (dialog == null || selected_product_data == null || mInflater == null) {
            return;
        }
        try {
            ImageView img = dialog.findViewById(R.id.img);

            if (selected_product_data.documents.size() > 0) {
                // The first document's _id is kept in the content description; the click handler
                // parses it back, and a null description marks that no image exists.
                img.setContentDescription(Long.toString(selected_product_data.documents.get(0)._id));
                // The image URL is built from the product id, not the document id, with fixed size
                // and option parameters.
                data_fetcher.load_from_response(context, img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + selected_product_data.ProductID + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}");
            } else {
                Glide.with(context).load(R.drawable.icon_image_placeholder).into(img);
                img.setContentDescription(null);
            }

            // The listener is set in both branches; only the content description decides whether a
            // tap opens anything.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (view.getContentDescription() != null) {
                            Bundle bundle = new Bundle();
                            // parseLong throws NumberFormatException on a non-numeric description,
                            // which the catch below logs.
                            bundle.putLong("_id", Long.parseLong(view.getContentDescription().toString()));

                            ImageFragment frag = new ImageFragment();
                            frag.setArguments(bundle);
                            // The context must be an AppCompatActivity for this cast to succeed,
                            // since the fragment needs its support FragmentManager.
                            frag.show(((AppCompatActivity) context).getSupportFragmentManager(), "imageFragment");
                        }
                    } catch (NumberFormatException ex) {
                        optimus.AddError("DialogProduct img setOnClickListener", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("Dialog product process_discounts", ex.getMessage(), ex);
        }
    }

    /**
     * Builds and shows the product dialog for item's product_id. The callback's reload runs
     * whenever the dialog is dismissed. The method returns without showing anything when the
     * product is not found, and any exception during setup is logged through optimus.AddError.
     */
    public void showDialog(final Context context, JSONObject item, final callBackFunction callBackFunction) {
        // Used only to render the product's last order date as day.month.year.
        SimpleDateFormat selected_date_format = new SimpleDateFormat("dd.MM.yyyy");
        try {
            // Both extra lookup arguments to DL_Products.GET are passed as 0.
            Long key = 0L;
            Long id = 0L;

            // The current form's "data" node is mapped to a Proposal with Jackson. Every later
            // existing-item lookup, add and remove in this dialog goes through this object.
            Proposal proposal = new ObjectMapper().treeToValue(optimus.getForm().data.get("data"), Proposal.class);
            final Product product = DL_Products.GET(item.getLong("product_id"), key, id);

            if (product == null) {
                return;
            }

            // The working node starts with only name and id. It is replaced by the proposal's own
            // item node when the product is already in the proposal, so later edits go straight
            // into that item.
            ObjectNode dataObject = JsonNodeFactory.instance.objectNode();

            mInflater = LayoutInflater.from(context);
            dataObject.put("product_name", product.Name);
            dataObject.put("product_id", product.ProductID);

            // Final copy of the id so that the keypad listener can refuse input for product 0.
            final Long product_id = product.ProductID;

            // Fullscreen dialog with no title that is not closed by touching outside; the
            // background is black with alpha 150 of 255.
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_product_2);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(150, 0, 0, 0)));

            lit_title = dialog.findViewById(R.id.title);
            lit_code = dialog.findViewById(R.id.lit_code);
            lit_barcode = dialog.findViewById(R.id.lit_barcode);

            lit_stock = dialog.findViewById(R.id.lit_stock);
            lit_uom = dialog.findViewById(R.id.lit_uom);

            lit_last_price = dialog.findViewById(R.id.lit_last_price);
            lit_last_discount = dialog.findViewById(R.id.lit_last_discount);
            lit_last_quantity = dialog.findViewById(R.id.lit_last_quantity);

            lit_order_count = dialog.findViewById(R.id.lit_order_count);
            lit_order_total = dialog.findViewById(R.id.lit_order_total);
            lit_order_last_date = dialog.findViewById(R.id.lit_order_last_date);

            lit_total = dialog.findViewById(R.id.lit_total);
            lit_grand_total = dialog.findViewById(R.id.lit_grand_total);
            lit_tax = dialog.findViewById(R.id.lit_tax);

            lit_quantity = dialog.findViewById(R.id.lit_quantity);
            lit_package = dialog.findViewById(R.id.lit_package);
            lit_user_discount = dialog.findViewById(R.id.lit_user_discount);

            lit_base_price = dialog.findViewById(R.id.lit_base_price);
            lit_discount = dialog.findViewById(R.id.lit_discount);
            lit_price = dialog.findViewById(R.id.lit_price);

            lit_gross_profit = dialog.findViewById(R.id.lit_gross_profit);

            //Default values
            lit_quantity.setText("0");
            lit_package.setText("");
            lit_user_discount.setText("-0%");


            ImageView img = dialog.findViewById(R.id.img);
            txb_note = dialog.findViewById(R.id.txb_note);

            // The local totals start at 0, and only an existing proposal item replaces total. The
            // price fields are copied from the product's PriceList.
            Double total = 0.0;
            Double grand_total = 0.0;
            Double price_ws = product.PriceList.Price_WS;
            Double price_ws_base = product.PriceList.Price_WS_BASE;
            Double price_rt = product.PriceList.Price_RT;
            Double price_rt_base = product.PriceList.Price_RT_BASE;
            // The purchase price is stored on the gross-profit label's tag so that process_item
            // can use it later without another lookup.
            Double purchase_price = DL_Prices.GET_Purchase_Price(product.ProductID);
            Boolean user_custom = false;

            // Upper bound for the user discount typed on the keypad; it is also the gate for
            // selecting the discount field, which is refused when this is 0.
            Double AllowedDiscount = 100.0;
            lit_title.setText(product.Name);
            lit_code.setText(product.Code);
            lit_barcode.setText(product.Barcode);

            lit_uom.setText(product.UOMName);
            lit_gross_profit.setTag(purchase_price);

            // Builds the package options. The first entry is always the single unit with id 0,
            // empty code and quantity 1, followed by one entry per package row. For example, a box
            // of 12 adds {id, code, 12}.
            ArrayNode packages = dataObject.arrayNode();

            ObjectNode package_single = dataObject.objectNode();
            package_single.put("package_id", 0L);
            package_single.put("package_code", "");
            package_single.put("package_quantity", 1L);
            // No entry starts selected, so process_item and save fall back to package id 0, empty
            // code and quantity 1 until a package is chosen.
            package_single.put("selected", false);
            packages.add(package_single);

            Cursor tmpCursor = DL_Products.GET_Packages(product.ProductID);
            while (tmpCursor.moveToNext()) {
                ObjectNode package_item = JsonNodeFactory.instance.objectNode();

                package_item.put("package_id", tmpCursor.getLong(tmpCursor.getColumnIndex("package_id")));
                package_item.put("package_code", tmpCursor.getString(tmpCursor.getColumnIndex("code")));
                package_item.put("package_quantity", tmpCursor.getLong(tmpCursor.getColumnIndex("quantity")));
                package_item.put("selected", false);

                packages.add(package_item);
            }
            // All package rows are copied into JSON first, so the cursor can be closed right away.
            tmpCursor.close();

            lit_package.setTag(packages);
            lit_base_price.setText(Common.GenerateFormat(price_ws_base));
            lit_base_price.setTag(price_ws_base);


            // When the price list carries a percentage discount, the label shows it together with
            // the list WS price.
            if (product.PriceList.DiscountPerecentage > 0) {
                lit_discount.setText("-" + Common.GenerateFormat(product.PriceList.DiscountPerecentage) + "% (" + Common.GenerateFormat(product.PriceList.Price_WS) + ")");
            }

            // Written with Double.toString after rounding to 2 places; process_item later strips
            // everything but digits and dots from this text and parses it.
            lit_price.setText(Double.toString(Common.round(price_ws, 2)));
            // When get_price returns a Price_WS for quantity 1 and the user may see WS prices, the
            // shown price becomes base minus DiscountTotal. For example, base 20 and DiscountTotal
            // 2 show 18.0, with the matching percentage in the discount label.
            ObjectNode data = Product.get_price(product.ProductID, 1.0, product, new int[]{0});
            if (data != null && data.get("Price_WS") != null && optimus.getUser_2().SHOW_WS_PRICE) {
                lit_base_price.setText(Common.GenerateFormat(product.PriceList.Price_WS_BASE));
                lit_discount.setText("-" + Common.GenerateFormat(data.get("DiscountPercentage").asDouble()) + "%");
                lit_price.setText(Double.toString(Common.round(product.PriceList.Price_WS_BASE - data.get("DiscountTotal").asDouble(), 2)));
            }

            lit_order_total.setText(Common.GenerateFormat(product.OrderTotal));
            // OrderCount is widened to double so that GenerateFormat can format it like the other
            // figures.
            lit_order_count.setText(Common.GenerateFormat((double) product.OrderCount * 1));
            lit_last_price.setText(Common.GenerateFormat(product.LastPrice));
            // The raw last price is kept as the tag for the price label's long-press restore.
            lit_last_price.setTag(product.LastPrice);
            lit_last_discount.setText(Common.GenerateFormat(product.LastDiscount) + " %");
            lit_last_quantity.setText(Common.GenerateFormat(product.LastQuantity));
            lit_stock.setText(Double.toString(product.UnitsInStock));

            // SimpleDateFormat.format accepts a Number and treats it as milliseconds since the
            // epoch, so a non-positive value leaves the label blank.
            if (product.OrderLastDate > 0) {
                lit_order_last_date.setText(selected_date_format.format(product.OrderLastDate));
            }

            if (total > 0) {
                lit_total.setText(Common.GenerateFormat((total)));
            }

            if (grand_total > 0) {
                lit_grand_total.setText(Common.GenerateFormat((grand_total)));
            }

            if (total > 0) {
                lit_tax.setText(Common.GenerateFormat((grand_total - total)));
            }
            // The custom-price flag starts false. The price text watcher is attached later, so the
            // initial price text does not set it.
            lit_price.setTag(user_custom);

            String note = "";

            // When the proposal already contains this product, its stored values drive the fields,
            // and the delete button is revealed.
            if (proposal != null) {
                JsonNode jdata = proposal.getItem(product_id);

                if (jdata != null) {
                    if (jdata.has("note")) {
                        note = jdata.get("note").asText();
                    }

                    // The stored retail total becomes the shown total and the base for the gross
                    // profit below.
                    total = jdata.get("total_rt").asDouble();
                    jdata.get("price_rt").asDouble();

                    // The package label is built as "x", then the code, then "|" and the package
                    // quantity. For code BOX and quantity 12 it reads x BOX | followed by 12 as
                    // formatted by Common.fmt.
                    Double package_quantity = 1.0;
                    String package_text = "x";

                    if (jdata.has("package_code")) {
                        package_text += " " + jdata.get("package_code").asText();
                    }

                    if (jdata.has("package_quantity")) {
                        package_text += " | " + Common.fmt(jdata.get("package_quantity").asDouble());
                        package_quantity = jdata.get("package_quantity").asDouble();
                    }

                    // Marks the option whose package_id matches the stored item as selected, and
                    // clears every other option, so process_item and save use the stored package.
                    if (jdata.has("package_id") && lit_package.getTag() != null && lit_package.getTag() instanceof ArrayNode) {
                        ArrayNode tmp = (ArrayNode) lit_package.getTag();

                        for (JsonNode itr : tmp) {
                            ObjectNode i_node = (ObjectNode) itr;

                            i_node.put("selected", itr.get("package_id").asLong() == jdata.get("package_id").asLong());
                        }

                        lit_package.setTag(tmp);
                    }

                    lit_package.setText(package_text);
                    // The stored quantity is in base units and is shown in package units. For
                    // example, 24 stored with a package of 12 shows 2, and process_item multiplies
                    // it back to 24.
                    lit_quantity.setText(Common.fmt(jdata.get("quantity").asDouble() / package_quantity));
                    lit_quantity.setTag(jdata.get("quantity").asDouble());
                    lit_user_discount.setText(Common.fmt(jdata.get("user_discount_percentage").asDouble()) + "%");
                    lit_user_discount.setTag(jdata.get("user_discount_percentage").asDouble());
                    lit_total.setText(Common.GenerateFormat(total));
                    lit_grand_total.setText(Common.GenerateFormat(((grand_total))));

                    // Gross profit is total minus purchase price times quantity, and the
                    // percentage is taken against total. For example, total 100, purchase 6 and
                    // quantity 12 give 28 and 28%. Both parts are shown only when total and
                    // purchase price are positive.
                    Double gross_profit = total - (purchase_price * jdata.get("quantity").asDouble());

                    if (total > 0 && purchase_price > 0) {
                        lit_gross_profit.setText(Common.GenerateFormat(gross_profit) + " | " + Common.GenerateFormat(((gross_profit * 100) / total)) + "%");
                    } else {
                        lit_gross_profit.setText("");
                    }

                    // From here on the proposal's own item node is the working object, so
                    // process_item and the note watcher modify it in place.
                    dataObject = (ObjectNode) jdata;

                    // The delete button appears only for products already in the proposal.
                    dialog.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
                } else {
                    // A product not yet in the proposal shows the single-unit package label.
                    lit_package.setText("x | 1");
                }
            }

            txb_note.setText(note);

            // Quantity can be selected for keypad input only when Common.check_is_current_step(6)
            // is true. Selecting it resets both highlight colours, marks quantity green and sets
            // column 0.
            lit_quantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (Common.check_is_current_step(6) == false) {
                            return;
                        }

                        if (selectedView != null) {
                            lit_quantity.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                            lit_user_discount.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        }

                        lit_quantity.setTextColor(context.getResources().getColor(R.color.holo_green_light));
                        selectedView = view;
                        selected_column = 0;
                    } catch (Exception ex) {
                        optimus.AddError("DialogProduct lit_quantity click", ex.getMessage(), ex);
                    }
                }
            });

            // Opens a picker with one row per package option. Choosing a row marks it selected,
            // recomputes the totals with the new package size, updates the label and closes the
            // picker.
            lit_package.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (Common.check_is_current_step(6) == false) {
                            return;
                        }

                        // The tag must still be the ArrayNode of options built in showDialog;
                        // anything else leaves the click without effect.
                        if (view.getTag() == null || (view.getTag() instanceof ArrayNode == false)) {
                            return;
                        }

                        if (selectedView != null) {
                            lit_quantity.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                            lit_user_discount.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        }

                        selectedView = view;
                        selected_column = 1;

                        LinearLayout lnl = new LinearLayout(view.getContext());
                        lnl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        lnl.setOrientation(LinearLayout.VERTICAL);

                        ArrayNode package_list = (ArrayNode) view.getTag();

                        if (package_list != null) {
                            int ii = 0;
                            for (JsonNode package_data : package_list) {
                                View item_view = mInflater.inflate(R.layout.dialog_select_packages, lnl, false);

                                ((TextView) item_view.findViewById(R.id.colon)).setText("x");
                                ((TextView) item_view.findViewById(R.id.lit_text)).setText(package_data.get("package_quantity").asText());
                                ((TextView) item_view.findViewById(R.id.lit_sup_text)).setText(package_data.get("package_code").asText());

                                // The row index is kept as the row's tag so that the click can
                                // find the matching position in package_list.
                                item_view.setTag(ii++);
                                item_view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View itemView) {
                                        int i_index = (int) itemView.getTag();
                                        // The list is read again from the package label at click
                                        // time, so the flags are set on the same nodes that
                                        // process_item and save read.
                                        ArrayNode package_list = (ArrayNode) view.getTag();

                                        for (int jj = 0; jj < package_list.size(); jj++) {
                                            ObjectNode i_node = (ObjectNode) package_list.get(jj);

                                            i_node.put("selected", jj == i_index);
                                        }

                                        view.setTag(package_list);
                                        // process_item multiplies the shown quantity by the new
                                        // package quantity. Switching from the single unit to a
                                        // box of 12 with 2 shown stores 24.
                                        process_item(dialog, product);

                                        //Display selected qty and code
                                        String pkg_str = "x";

                                        if (package_list.get(i_index).has("package_code")) {
                                            pkg_str += " " + package_list.get(i_index).get("package_code").asText();
                                        }

                                        if (package_list.get(i_index).has("package_quantity")) {
                                            pkg_str += " | " + Common.fmt(package_list.get(i_index).get("package_quantity").asDouble());
                                        }

                                        lit_package.setText(pkg_str);


                                        // alert is assigned when the picker is built, before any
                                        // row can be clicked, so it refers to the picker that
                                        // holds this row.
                                        Boolean cancel = alert != null ? true : false;
                                        if (alert.isShowing() & cancel) {
                                            alert.dismiss();
                                        }
                                    }
                                });

                                lnl.addView(item_view);
                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setView(lnl);
                        alert = builder.create();
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alert.show();
                    } catch (Exception ex) {
                        optimus.AddError("DialogProduct lit_package click", ex.getMessage(), ex);
                    }
                }
            });


            // The discount field can be selected only when AllowedDiscount is non-zero and the
            // step check passes. It is also refused when SHOW_FILTER_CATEGORIES is on and there is
            // no current order.
            lit_user_discount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (AllowedDiscount == 0) {
                            return;
                        }

                        if (Common.check_is_current_step(6) == false) {
                            return;
                        }

                        if (optimus.getUser_2().SHOW_FILTER_CATEGORIES == true && optimus.getOrder() == null) {
                            return;
                        }

                        if (selectedView != null) {
                            lit_quantity.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                            lit_user_discount.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        }

                        lit_user_discount.setTextColor(context.getResources().getColor(R.color.holo_green_light));
                        selectedView = view;
                        selected_column = 2;
                    } catch (Exception ex) {
                        optimus.AddError("DialogProduct lit_user_discount click", ex.getMessage(), ex);
                    }
                }
            });

            // Every touchable view inside the keyboard layout gets the same handler. The key text
            // comes from a Button's label; other touchables give an empty string, which the
            // default case appends as nothing.
            View lytPin = dialog.findViewById(R.id.lyt_keyboard);
            ArrayList<View> lytPinViews = lytPin.getTouchables();

            for (View view : lytPinViews) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Input is ignored for product id 0 and when no field is selected.
                            if (product_id == 0) {
                                return;
                            }

                            if (selectedView == null) {
                                return;
                            }

                            String text = "";
                            if (view instanceof Button) {
                                text = ((Button) view).getText().toString();
                            }

                            TextView selected_literal = null;

                            // Maps the selected column to its label. The package column has no
                            // label here, so the handler returns early while it is selected.
                            if (selected_column == 0) {
                                selected_literal = lit_quantity;
                            }
                            if (selected_column == 2) {
                                selected_literal = lit_user_discount;
                            }

                            if (selected_column == 3) {
                                selected_literal = lit_price;
                            }

                            if (selected_literal == null) {
                                return;
                            }

                            // Only digits and dots are kept, so "-5%" becomes "5" and the key is
                            // applied to the bare number.
                            String num = selected_literal.getText().toString().replaceAll("[^0-9.]", "");

                            switch (text) {
                                case "C":
                                case "c":
                                    // C removes the last character, and then a trailing dot as
                                    // well. For example, "12.5" becomes "12" and "7" becomes "0",
                                    // because an empty result is replaced by "0".
                                    String trimmed = num.substring(0, num.length() - 1);

                                    if (trimmed.length() > 0 && trimmed.charAt(trimmed.length() - 1) == '.') {
                                        trimmed = trimmed.substring(0, trimmed.length() - 1);
                                    }
                                    num = trimmed;
                                    if (num.equals(""))
                                        num = "0";
                                    break;
                                case "-":
                                    // Minus steps down by 1 with a floor of 0. "3" becomes "2.0",
                                    // and anything below 1, such as "0.5", becomes "0".
                                    if (!Common.isNumeric(num) || Double.parseDouble(num) < 1) {
                                        num = "0";
                                    } else {
                                        num = Double.toString(Double.parseDouble(num) - 1);
                                    }
                                    break;
                                case "+":
                                    if (!Common.isNumeric(num)) {
                                        num = "0";
                                    } else {
                                        // Plus steps up by 1; "2" becomes "3.0", because
                                        // Double.toString is used.
                                        num = Double.toString(Double.parseDouble(num) + 1);
                                    }
                                    break;
                                default:
                                    // A digit replaces a lone "0" or "0.00", a dot after zero
                                    // gives "0.", and any other key is appended. For example, "3"
                                    // then "5" gives "35".
                                    if (num.equals("0") || num.equals("0.00")) {
                                        if (text.equals(".")) {
                                            num = "0" + text;
                                        } else {
                                            num = text;
                                        }
                                    } else {
                                        num += text;
                                    }
                                    break;
                            }

                            // Text that Common.isNumeric rejects leaves the label and its tag
                            // unchanged.
                            if (!Common.isNumeric(num)) {
                                return;
                            }

                            // Quantity and price show the plain number, while the discount is
                            // clamped to AllowedDiscount and shown as "-n%". Typing 150 shows
                            // "-100.0%".
                            if (selected_column == 0 || selected_column == 3) {
                                selected_literal.setText(num);
                            }

                            if (selected_column == 2) {
                                if (Double.parseDouble(num) > AllowedDiscount) {
                                    num = Double.toString(AllowedDiscount);
                                }

                                selected_literal.setText("-" + num + "%");
                            }

                            // Each setText above fires the field's text watcher, which runs
                            // process_item, so totals follow every key press.
                            selected_literal.setTag(Double.parseDouble(num));

                        } catch (Exception ex) {
                            optimus.AddError("DialogProduct keyboardHandler", ex.getMessage(), ex);
                        }
                    }
                });
            }

            // Outside step 6 the dialog is read-only: save and delete are hidden, and the field
            // click handlers refuse selection.
            if (!Common.check_is_current_step(6)) {
                dialog.findViewById(R.id.btn_save).setVisibility(View.GONE);
                dialog.findViewById(R.id.btn_delete).setVisibility(View.GONE);
            }

            // The discount and price labels are hidden according to the user's SHOW_DISCOUNT,
            // SHOW_WS_PRICE and SHOW_RT_PRICE flags; the values are still computed.
            if (!optimus.getUser_2().SHOW_DISCOUNT) {
                lit_discount.setVisibility(View.GONE);
            }

            if (!optimus.getUser_2().SHOW_WS_PRICE && !optimus.getUser_2().SHOW_RT_PRICE) {
                lit_base_price.setVisibility(View.GONE);
                lit_price.setVisibility(View.GONE);
            }

            // With CUSTOM_PRICE, a tap makes the price field the keypad target (column 3), and a
            // long press restores the last sale price.
            if (optimus.getUser_2().CUSTOM_PRICE) {
                lit_price.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selectedView != null) {
                            lit_quantity.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                            lit_user_discount.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        }

                        // Unlike the other fields, the price gets no highlight colour when
                        // selected; only the other two are reset.
                        selectedView = lit_price;
                        selected_column = 3;

                    }
                });

                lit_price.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            // The restore applies only when the tag is numeric and positive.
                            // Setting the text fires the price watcher, which also marks the price
                            // as custom.
                            if (Common.isNumeric(lit_last_price.getTag())) {
                                Double last_price = (Double) lit_last_price.getTag();

                                if (last_price > 0) {
                                    lit_price.setText(Double.toString(Common.round(last_price, 2)));
                                }
                            }
                        } catch (Exception ex) {
                            optimus.AddError("Dialog product lit_price.setOnLongClickListener", ex.getMessage(), ex);
                        }

                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
            }

            /* Fill rows from associations */
            process_associations(dialog, product, context);

            /* Fill rows from discounts */
            process_discounts(dialog, product, mInflater);

            /* Fill images */
            process_documents(dialog, product, mInflater, context);

            // All later edits read and write this tag: process_item, the note watcher, and the
            // save button.
            dialog.findViewById(R.id.title).setTag(dataObject);

            // Final copy so that the save and delete listeners can reach the proposal.
            final Proposal final_proposal = proposal;

            // Save commits the working node to the proposal. When the node's stored quantity is 0,
            // a positive shown quantity only closes the dialog, and a zero shows an
            // invalid-quantity notice and keeps it open.
            dialog.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ObjectNode tmp_data = (ObjectNode) dialog.findViewById(R.id.title).getTag();

                        if (tmp_data.get("quantity").asDouble() == 0) {
                            if (Double.parseDouble(lit_quantity.getText().toString().replaceAll("[^0-9.]", "")) > 0) {
                                dialog.dismiss();
                                return;
                            } else {
                                Notifications.showNotification(context, "", context.getString(R.string.invalid_quantity), 2);
                                return;
                            }
                        } else {
                            Long package_id = 0L;
                            String package_code = "";
                            Double package_quantity = 1.0;

                            // Takes the first selected package option, or id 0, empty code and
                            // quantity 1 when none is selected, and copies it into the node before
                            // adding it.
                            if (lit_package.getTag() != null && lit_package.getTag() instanceof ArrayNode) {
                                for (JsonNode itr : (ArrayNode) lit_package.getTag()
                                ) {
                                    if (itr.get("selected").asBoolean()) {
                                        package_id = itr.get("package_id").asLong();
                                        package_quantity = itr.get("package_quantity").asDouble();
                                        package_code = itr.get("package_code").asText();
                                        break;
                                    }
                                }
                            }

                            tmp_data = (ObjectNode) dialog.findViewById(R.id.title).getTag();
                            tmp_data.put("package_id", package_id);
                            tmp_data.put("package_code", package_code);
                            tmp_data.put("package_quantity", package_quantity);

                            final_proposal.addItem(tmp_data);
                        }
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product proposal dialog.findViewById onClick", ex.getMessage(), ex);
                    }

                    // Reached after a save and after any exception, so the dialog closes and the
                    // dismiss listener reloads the caller.
                    dialog.dismiss();
                }
            });

            // Opens a confirmation dialog with a transparent, undimmed background. Its confirm
            // button removes this product from the proposal and closes both dialogs; its other
            // button closes only the confirmation.
            dialog.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Dialog mDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    mDialog.setContentView(R.layout.dialog_default_2);
                    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    ((TextView) mDialog.findViewById(R.id.title)).setText(R.string.delete);
                    ((TextView) mDialog.findViewById(R.id.text)).setText(R.string.delete_item_confirmation);

                    mDialog.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (final_proposal != null) {
                                final_proposal.removeItem(product.ProductID);
                            }

                            mDialog.dismiss();
                            dialog.dismiss();
                        }
                    });

                    mDialog.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mDialog.dismiss();
                        }
                    });

                    mDialog.show();
                }
            });

            // Every way of closing the dialog, including save, delete and internal dismisses, ends
            // in the caller's reload.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    callBackFunction.reload();
                    dialogInterface.dismiss();
                }
            });

            // These watchers are attached after the initial values are set, so only user edits and
            // keypad or picker changes trigger a recalculation.
            lit_quantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        process_item(dialog, product);
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product lit_quantity.addTextChangedListener", ex.getMessage(), ex);
                    }
                }
            });

            lit_user_discount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }


                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        process_item(dialog, product);
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product lit_user_discount.addTextChangedListener", ex.getMessage(), ex);
                    }
                }
            });

            lit_price.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // The flag is set before recomputing, so process_item stores custom as
                        // true after any change to the price text.
                        lit_price.setTag(true);
                        process_item(dialog, product);
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product lit_price.addTextChangedListener", ex.getMessage(), ex);
                    }
                }
            });

            txb_note.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // The note is written straight into the working node, independent of
                        // process_item, which also copies it on each recalculation.
                        ObjectNode tmp = (ObjectNode) dialog.findViewById(R.id.title).getTag();
                        tmp.put("note", editable.toString());

                        dialog.findViewById(R.id.title).setTag(tmp);
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product txb_note.addTextChangedListener", ex.getMessage(), ex);
                    }
                }
            });


            // Quantity is the default keypad target and is highlighted at start, so digits typed
            // first go into the quantity.
            selectedView = lit_quantity;
            selected_column = 0;
            lit_quantity.setTextColor(context.getResources().getColor(R.color.holo_green_light));

            dialog.show();
        } catch (Exception ex) {
            optimus.AddError("Dialog product", ex.getMessage(), ex);
        }
    }


    /**
     * Row holder for the related, similar and replacement lists. id keeps the row's _id, and ID
     * keeps the product id that the image tap opens.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView lit_sup_text;
        TextView lit_text;
        TextView lit_sub_text;

        ImageView img;

        Long id;
        Long ID;

        public RecyclerViewHolder(View view) {
            super(view);

            lit_sup_text = view.findViewById(R.id.lit_sup_text);
            lit_text = view.findViewById(R.id.lit_text);
            lit_sub_text = view.findViewById(R.id.lit_sub_text);
            img = view.findViewById(R.id.img);
        }
    }

    /**
     * Fills up to three horizontal lists, for related, similar and replacement products from
     * DL_Products. Each section is made visible only when its array is non-empty. The three
     * adapters have the same shape: bind name, barcode, code and image, and open a nested product
     * dialog when the image is tapped. Errors are logged.
     */
    private void process_associations(final Dialog dialog, Product selected_product_data, final Context context) {
        if (dialog == null || selected_product_data == null) {
            return;
        }
        try {
            RecyclerView recyclerView;
            RecyclerView.Adapter<RecyclerViewHolder> adapter;

            ArrayNode related = DL_Products.GET_Related(selected_product_data.ProductID);

            if (related.size() > 0) {
                dialog.findViewById(R.id.related_items).setVisibility(View.VISIBLE);
                recyclerView = dialog.findViewById(R.id.list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));

                adapter = new RecyclerView.Adapter<RecyclerViewHolder>() {
                    @Override
                    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        RecyclerViewHolder recyclerViewHolder = new RecyclerViewHolder(mInflater.inflate(R.layout.dialog_product_list_item, parent, false));

                        recyclerViewHolder.img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    JSONObject data = new JSONObject();
                                    // showDialog reads only product_id from this object; the other
                                    // keys are set to zero, false or empty.
                                    data.put("ProductID", recyclerViewHolder.ID);
                                    data.put("product_id", recyclerViewHolder.ID);
                                    data.put("Price_WS", 0.0);
                                    data.put("UserDiscountPercentage", 0.0);
                                    data.put("Quantity", 0.0);
                                    data.put("custom", false);
                                    data.put("Note", "");

                                    // A fresh instance gives the nested dialog its own view
                                    // fields. Its reload callback is empty, so closing it does not
                                    // refresh this dialog.
                                    new DialogProductProposal().showDialog(context, data, new callBackFunction() {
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
                    public void onBindViewHolder(final RecyclerViewHolder holder, int position) {
                        try {
                            // The product id is kept on the holder for the tap, and also used to
                            // build the row's image URL.
                            holder.id = related.get(position).get("_id").asLong();
                            holder.ID = related.get(position).get("product_id").asLong();

                            holder.lit_text.setText(related.get(position).get("name").asText());
                            holder.lit_sub_text.setText(related.get(position).get("barcode").asText());
                            holder.lit_sup_text.setText(related.get(position).get("code").asText());

                            data_fetcher.load_from_response(context, holder.img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + related.get(position).get("product_id").asLong() + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}");
                        } catch (Exception ex) {
                            optimus.AddError("Dialog product process_associations onBindViewHolder", ex.getMessage(), ex);
                        }
                    }

                    @Override
                    public int getItemCount() {
                        return related.size();
                    }
                };

                recyclerView.setAdapter(adapter);
            }


            // Same pattern for similar products, shown in the second list and its section.
            ArrayNode similar = DL_Products.GET_Similar(selected_product_data.ProductID);

            if (similar.size() > 0) {
                dialog.findViewById(R.id.similar_items).setVisibility(View.VISIBLE);
                recyclerView = dialog.findViewById(R.id.list2);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));

                adapter = new RecyclerView.Adapter<RecyclerViewHolder>() {
                    @Override
                    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        RecyclerViewHolder recyclerViewHolder = new RecyclerViewHolder(mInflater.inflate(R.layout.dialog_product_list_item, parent, false));

                        recyclerViewHolder.img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("ProductID", recyclerViewHolder.ID);
                                    data.put("product_id", recyclerViewHolder.ID);
                                    data.put("Price_WS", 0.0);
                                    data.put("UserDiscountPercentage", 0.0);
                                    data.put("Quantity", 0.0);
                                    data.put("custom", false);
                                    data.put("Note", "");

                                    new DialogProductProposal().showDialog(context, data, new callBackFunction() {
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
                    public void onBindViewHolder(final RecyclerViewHolder holder, int position) {
                        try {
                            holder.id = similar.get(position).get("_id").asLong();
                            holder.ID = similar.get(position).get("product_id").asLong();

                            holder.lit_text.setText(similar.get(position).get("name").asText());
                            holder.lit_sub_text.setText(similar.get(position).get("barcode").asText());
                            holder.lit_sup_text.setText(similar.get(position).get("code").asText());

                            data_fetcher.load_from_response(context, holder.img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + similar.get(position).get("product_id").asLong() + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}");
                        } catch (Exception ex) {
                            optimus.AddError("Dialog product process_associations onBindViewHolder", ex.getMessage(), ex);
                        }
                    }

                    @Override
                    public int getItemCount() {
                        return similar.size();
                    }
                };

                recyclerView.setAdapter(adapter);
            }

            // Same pattern for replacement products, shown in the third list and its section.
            ArrayNode replacement = DL_Products.GET_Replacement(selected_product_data.ProductID);

            if (replacement.size() > 0) {
                dialog.findViewById(R.id.replace_items).setVisibility(View.VISIBLE);
                recyclerView = dialog.findViewById(R.id.list3);


                recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                adapter = new RecyclerView.Adapter<RecyclerViewHolder>() {
                    @Override
                    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        RecyclerViewHolder recyclerViewHolder = new RecyclerViewHolder(mInflater.inflate(R.layout.dialog_product_list_item, parent, false));

                        recyclerViewHolder.img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("ProductID", recyclerViewHolder.ID);
                                    data.put("product_id", recyclerViewHolder.ID);
                                    data.put("Price_WS", 0.0);
                                    data.put("UserDiscountPercentage", 0.0);
                                    data.put("Quantity", 0.0);
                                    data.put("custom", false);
                                    data.put("Note", "");

                                    new DialogProductProposal().showDialog(context, data, new callBackFunction() {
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
                    public void onBindViewHolder(final RecyclerViewHolder holder, int position) {

                        try {
                            holder.id = replacement.get(position).get("_id").asLong();
                            holder.ID = replacement.get(position).get("product_id").asLong();

                            holder.lit_text.setText(replacement.get(position).get("name").asText());
                            holder.lit_sub_text.setText(replacement.get(position).get("barcode").asText());
                            holder.lit_sup_text.setText(replacement.get(position).get("code").asText());

                            data_fetcher.load_from_response(context, holder.img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + replacement.get(position).get("product_id").asLong() + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}");
                        } catch (Exception ex) {
                            optimus.AddError("Dialog product process_associations onBindViewHolder", ex.getMessage(), ex);
                        }
                    }

                    @Override
                    public int getItemCount() {
                        return replacement.size();
                    }
                };


                recyclerView.setAdapter(adapter);
            }
        } catch (Exception ex) {
            optimus.AddError("Dialog product process_associations", ex.getMessage(), ex);
        }
    }

    /**
     * Recomputes the line from the shown fields and writes it into the working node. The quantity
     * is converted to base units, and the price is reduced by the user discount. For example, 2
     * boxes of 12 at price 10 with 5% discount give 24 × 9.5 = 228 net. At 17% WS tax that is
     * 38.76 tax and 266.76 gross. With purchase price 8, the profit is 36, about 15.79%.
     */
    private void process_item(Dialog dialog, Product selected_product) {
        try {
            // Non-digit characters are stripped before parsing, so "-5%" reads as 5. Text left
            // with no digits makes parseDouble throw, and the outer catch logs it without updating
            // anything.
            Double quantity = Double.parseDouble(lit_quantity.getText().toString().replaceAll("[^0-9.]", ""));
            Double user_discount = Double.parseDouble(lit_user_discount.getText().toString().replaceAll("[^0-9.]", ""));
            Double package_quantity = 1.0;
            String package_code = "";
            Long package_id = 0L;

            if (lit_package.getTag() != null && lit_package.getTag() instanceof ArrayNode) {
                for (JsonNode itr : (ArrayNode) lit_package.getTag()
                ) {
                    if (itr.get("selected").asBoolean()) {
                        package_id = itr.get("package_id").asLong();
                        package_quantity = itr.get("package_quantity").asDouble();
                        package_code = itr.get("package_code").asText();
                        break;
                    }
                }
            }

            // Turns the shown package count into base units, so the stored quantity, the total and
            // the profit all use base units.
            quantity = quantity * package_quantity;

            Double user_price = Double.parseDouble(lit_price.getText().toString().replaceAll("[^0-9.]", ""));
            Double price = user_price - user_price * (user_discount / 100);
            Double total = quantity * price;

            lit_total.setText(Common.GenerateFormat(total));
            lit_grand_total.setText(Common.GenerateFormat((total * (1 + selected_product.PriceList.WS_TaxPercentage / 100))));
            lit_tax.setText(Common.GenerateFormat((total * (selected_product.PriceList.WS_TaxPercentage / 100))));

            // The purchase price comes from the tag set in showDialog; a non-positive value blanks
            // the profit label.
            Double purchase_price = (Double) lit_gross_profit.getTag();
            Double gross_profit = total - (purchase_price * quantity);

            if (total > 0 && purchase_price > 0) {
                lit_gross_profit.setText(Common.GenerateFormat(gross_profit) + " | " + Common.GenerateFormat(((gross_profit * 100) / total)) + "%");
            } else {
                lit_gross_profit.setText("");
            }

            try {
                // For DISCOUNT_TYPE 4 without custom prices, the totals are recalculated from
                // get_price at the actual quantity, minus the user discount, replacing the figures
                // above. The stored price_ws still comes from the price label, and any failure
                // here keeps the first figures.
                if (optimus.getUser_2().DISCOUNT_TYPE == 4 && !optimus.getUser_2().CUSTOM_PRICE) {
                    ObjectNode data = Product.get_price(selected_product.ProductID, quantity, selected_product, new int[]{0});

                    if (data != null && data.get("Price_WS") != null) {
                        Double ws_price = data.get("Price_WS").asDouble() - data.get("DiscountTotal").asDouble();

                        ws_price = ws_price - ws_price * (user_discount / 100);
                        total = ws_price * quantity;
                        lit_total.setText(Common.GenerateFormat(total));
                        lit_grand_total.setText(Common.GenerateFormat((total * (1 + selected_product.PriceList.WS_TaxPercentage / 100))));
                        lit_tax.setText(Common.GenerateFormat((total * (selected_product.PriceList.WS_TaxPercentage / 100))));
                    }
                }
            } catch (Exception ex) {
            }

            // Writes the results into the working node: quantity in base units, the shown price as
            // both price_ws and price_rt, the custom flag from the price tag, and the current
            // note.
            ObjectNode tmp = (ObjectNode) dialog.findViewById(R.id.title).getTag();
            tmp.put("user_discount_percentage", user_discount);
            tmp.put("quantity", quantity);
            tmp.put("price_ws", Double.parseDouble(lit_price.getText().toString().replaceAll("[^0-9.]", "")));
            tmp.put("price_rt", Double.parseDouble(lit_price.getText().toString().replaceAll("[^0-9.]", "")));
            tmp.put("custom", ((Boolean) lit_price.getTag()).booleanValue());
            tmp.put("note", txb_note.getText().toString());

            dialog.findViewById(R.id.title).setTag(tmp);
        } catch (Exception ex) {
            optimus.AddError("Dialog product process_item", ex.getMessage(), ex);
        }
    }
}
