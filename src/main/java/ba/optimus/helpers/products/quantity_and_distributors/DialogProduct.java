/*
 * Shows a full-screen dialog where one product is viewed and its line in the current order is
 * added, changed or removed. showDialog looks the product up, fills the labels, the distributor
 * spinner and the package list, and prefills them from any existing order item. A numeric keypad
 * then edits whichever label the user last picked: quantity, discount or price. process_item
 * copies those labels into the shared ObjectNode `node`, which is what the Done button hands to
 * the order. The related, similar and replacement product lists open a separate product dialog for
 * the tapped item. The instance fields are the state that the listeners share, so showDialog must
 * run before process_item or any listener does.
 */
package ba.optimus.helpers.products.quantity_and_distributors;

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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Distributors;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.interfaces.callBackFunction;
import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;
import ba.optimus.models.Product;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;

public class DialogProduct {
    /**
     * The label that keypad input goes to. showDialog sets it to lit_quantity just before showing,
     * so it is non-null for the rest of the dialog's life.
     */
    View selectedView = null;
    /**
     * Bound in showDialog. process_item reads lit_quantity, lit_user_discount, lit_price and
     * lit_package, so their text formats matter beyond display.
     */
    TextView lit_code, lit_barcode, lit_uom, lit_package, lit_stock, lit_order_total, lit_order_count, lit_order_last_date, lit_user_discount, lit_last_price,
            lit_title, lit_base_price, lit_discount, lit_price, lit_last_discount, lit_last_quantity, lit_quantity;
    /**
     * Which field the keypad edits: 0 is quantity, 1 is package, 2 is discount and 3 is price. The
     * keypad handler maps only 0, 2 and 3 to a label, so with 1 selected the keys do nothing.
     */
    Integer selected_column = 0;
    /**
     * The package picker that was opened last, kept so that a row click can close it.
     */
    AlertDialog alert = null;
    /**
     * The caller's order-item node, written in place by process_item, by the note watcher and by
     * the Done handler, and finally passed to addItem.
     */
    ObjectNode node;
    /**
     * Set in showDialog and also used by the adapters in process_associations, which therefore
     * depend on showDialog having run.
     */
    LayoutInflater mInflater;
    /**
     * Index 0 is a "-" placeholder with id 0, and each distributor row follows at its cursor
     * position plus one.
     */
    SpinnerItem[] distributor_items;
    SpinnerAdapter adapter_distributors;
    Spinner sp_distributor;
    /**
     * Free text. process_item stores it as client_price only when Common.isNumeric accepts it, and
     * stores 0 otherwise.
     */
    EditText txb_client_price;

    /**
     * Holds no setup; every field is assigned inside showDialog.
     */
    public DialogProduct() {
    }

    /**
     * Builds and shows the dialog for the product whose "ProductID" is in _node, wiring every
     * listener before dialog.show(). If the lookup finds no product, it returns before any UI
     * exists, so neither the dialog nor callBackFn runs. Any exception during setup is logged
     * through optimus.AddError and the dialog is not shown. callBackFn.reload runs on every
     * dismissal.
     */
    public void showDialog(final Context context, ObjectNode _node, final callBackFunction callBackFn) {
        // Used only to format the last order date, as day.month.year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        String note = "";
        try {
            node = _node;

            // The product lookup takes the order's client ClientID and delivery place
            // DeliveryPlaceID. Each one falls back to 0 when there is no order or the part is
            // missing.
            Long _distributor_id = 0L;
            Long _category_id = 0L;
            if (optimus.getOrder() != null) {
                _distributor_id = optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0;
                _category_id = optimus.getOrder().delivery_place != null ? optimus.getOrder().delivery_place.DeliveryPlaceID : 0;
            }
            // node must contain "ProductID". The product record comes from the data layer with the
            // two ids above.
            Product product = DL_Products.GET(node.get("ProductID").asLong(), _distributor_id, _category_id);
            // Returning here leaves the caller's node untouched apart from nothing; no dialog is
            // built.
            if (product == null) return;
            final Long ProductID = product.ProductID;
            mInflater = LayoutInflater.from(context);

            // Writes the product name back into the caller's node, so it travels with the item
            // into the order.
            node.put("ProductName", product.Name);
            // Full-screen, titleless dialog over a black background at alpha 150, which leaves the
            // screen behind partly visible.
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_product);
            // Touching outside does not close it. Closing goes through Done, Delete or back, and
            // each path ends in the dismiss listener.
            dialog.setCanceledOnTouchOutside(false);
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
            lit_order_last_date = (TextView) dialog.findViewById(R.id.lit_last_order_date);

            lit_quantity = (TextView) dialog.findViewById(R.id.lit_quantity);
            lit_package = (TextView) dialog.findViewById(R.id.lit_package);
            lit_user_discount = (TextView) dialog.findViewById(R.id.lit_user_discount);
            lit_base_price = (TextView) dialog.findViewById(R.id.lit_base_price);
            lit_discount = (TextView) dialog.findViewById(R.id.lit_discount);
            lit_price = (TextView) dialog.findViewById(R.id.lit_price);

            // Defaults for a product not yet in the order: quantity 0, no package text and a zero
            // discount. The prefill block below overwrites them for an existing item.
            lit_quantity.setText("0");
            lit_package.setText("");
            lit_user_discount.setText("-0%");

            final ImageView img = (ImageView) dialog.findViewById(R.id.img);
            final EditText txb_note = (EditText) dialog.findViewById(R.id.txb_note);

            sp_distributor = (Spinner) dialog.findViewById(R.id.sp_distributor);
            txb_client_price = (EditText) dialog.findViewById(R.id.txb_client_price);
            final double
                    price_ws = product.PriceList.Price_WS, price_ws_base = product.PriceList.Price_WS_BASE,
                    price_rt = product.PriceList.Price_RT, price_rt_base = product.PriceList.Price_RT_BASE;

            // Upper bound on the discount the keypad accepts (see the clamp in the key handler).
            Double max_discount = DL_Products.GET_Allowed_Discount(product.ProductID);
            // Starts false and ends up as lit_price's tag, which process_item reads as the
            // "custom" flag.
            Boolean custom = false;

            lit_title.setText(product.Name);
            lit_code.setText(product.Code);
            lit_barcode.setText(product.Barcode);
            lit_uom.setText(product.UOMName);

            // Cursor over the distributors for this product. Its row count sizes the spinner
            // array.
            Cursor cursor = DL_Distributors.GET_By_Product("", product.ProductID, 0l);
            // One extra slot for the placeholder. For example, 3 cursor rows give 4 items, and
            // cursor position 0 lands at index 1.
            distributor_items = new SpinnerItem[cursor.getCount() + 1];
            distributor_items[0] = new SpinnerItem(0l, "-", "1");
            while (cursor.moveToNext()) {
                distributor_items[cursor.getPosition() + 1] = new SpinnerItem(cursor.getLong(cursor.getColumnIndex("distributor_id")), cursor.getString(cursor.getColumnIndex("name")), "");
            }
            cursor.close();
            adapter_distributors = new SpinnerAdapter(context, R.layout.spinner_item, distributor_items);
            sp_distributor.setAdapter(adapter_distributors);

            // The package list is built only when the order has a client. Otherwise lit_package
            // keeps no tag, the package picker does nothing, and process_item uses a package
            // quantity of 1.
            ArrayNode packages = JsonNodeFactory.instance.arrayNode();
            if (optimus.getOrder() != null && optimus.getOrder().client != null) {
                // First entry: package id 0, empty code and quantity 1, which stands for single
                // units. This local node shadows the field of the same name.
                ObjectNode node = JsonNodeFactory.instance.objectNode();
                node.put("package_id", 0l);
                node.put("package_code", "");
                node.put("package_quantity", 1l);
                node.put("selected", false);
                packages.add(node);
                // The payment method's "data" text is parsed as JSON. The product's packages are
                // appended only when "distinct_quantity" is present and false. A parse failure is
                // swallowed, which leaves just the unit entry.
                ObjectNode obj_paymentMethod = DL_Additional.GET_PaymentMethod(optimus.getOrder().PaymentMethodID);
                if (obj_paymentMethod != null && obj_paymentMethod.get("data") != null && !TextUtils.isEmpty(obj_paymentMethod.get("data").asText())) {
                    try {
                        ObjectNode data = (ObjectNode) optimus.mapperTemp.readTree(obj_paymentMethod.get("data").asText());
                        if (data.get("distinct_quantity") != null && !Boolean.valueOf(data.get("distinct_quantity").asBoolean())) {
                            Cursor cursor2 = DL_Products.GET_Packages(product.ProductID);
                            while (cursor2.moveToNext()) {
                                ObjectNode package_node = JsonNodeFactory.instance.objectNode();
                                package_node.put("package_id", cursor2.getLong(cursor2.getColumnIndex("package_id")));
                                package_node.put("package_code", cursor2.getString(cursor2.getColumnIndex("code")));
                                package_node.put("package_quantity", cursor2.getDouble(cursor2.getColumnIndex("quantity")));
                                package_node.put("selected", false);
                                packages.add(package_node);
                            }
                            cursor2.close();
                        }
                        if (data.get("price_type") != null) data.get("price_type").asInt();
                        if (data.get("discount_type") != null) data.get("discount_type").asInt();
                    } catch (Exception ex) {
                    }
                }
                // Stored as the tag even when only the unit entry exists. All entries start
                // unselected.
                lit_package.setTag(packages);
            }

            if (optimus.getOrder() != null) {
                OrderItem orderItem = optimus.getOrder().getItem(ProductID);
                // An existing order item prefills note, custom flag, package, distributor, client
                // price, quantity and discount, and reveals Delete. Without one, the package label
                // reads "x | 1".
                if (orderItem != null) {
                    note = orderItem.Note;
                    custom = orderItem.custom;
                    Double package_quantity = 1.0;
                    // The item's data string holds the package and distributor details saved with
                    // it.
                    JsonNode obj = optimus.mapperTemp.readTree(orderItem.data);

                    // Builds a label like "x BOX | 12" from the saved code and quantity. Only the
                    // quantity changes the divisor used below.
                    String _package = "x";
                    if (obj.has("package_code")) _package += (" " + obj.get("package_code").asText());
                    if (obj.has("package_quantity")) {
                        _package += (" | " + Common.fmt(obj.get("package_quantity").asDouble()));
                        package_quantity = obj.get("package_quantity").asDouble();
                    }

                    // Marks only the saved package_id as selected, so the selection survives into
                    // process_item and the Done handler.
                    if (obj.has("package_id") && lit_package.getTag() != null && lit_package.getTag() instanceof ArrayNode) {
                        ArrayNode _packages = (ArrayNode) lit_package.getTag();
                        for (JsonNode item : _packages)
                            ((ObjectNode) item).put("selected", item.get("package_id").asLong() == obj.get("package_id").asLong());
                        lit_package.setTag(_packages);
                    }

                    lit_package.setText(_package);

                    // Picks the spinner entry whose id matches the saved distributor. With no
                    // match the spinner stays on the "-" placeholder.
                    if (obj.has("distributor_id")) {
                        for (int i = 0; i < distributor_items.length; i++) {
                            if (distributor_items[i].getId() == obj.get("distributor_id").asLong()) {
                                sp_distributor.setSelection(i);
                                break;
                            }
                        }
                    }

                    if (obj.has("client_price")) txb_client_price.setText(obj.get("client_price").asText());
                    // The label shows packages, not units. For example, a stored Quantity of 24
                    // with package quantity 12 shows 2, and process_item multiplies it back to 24.
                    lit_quantity.setText(Common.fmt(orderItem.Quantity / package_quantity));
                    // The tag keeps the stored unit quantity. The keypad later replaces it with
                    // the parsed label value.
                    lit_quantity.setTag(orderItem.Quantity);
                    lit_user_discount.setText(Common.fmt(orderItem.UserDiscountPercentage) + "%");
                    lit_user_discount.setTag(orderItem.UserDiscountPercentage);
                    // Delete is only offered for an item already in the order, and the step and
                    // browse checks below can still hide it.
                    dialog.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
                } else
                    lit_package.setText("x" + " | " + "1");
            }
            lit_order_total.setText(Common.GenerateFormat(product.OrderTotal));
            lit_order_count.setText(Common.GenerateFormat(Double.valueOf(1 * product.OrderCount)));
            lit_last_price.setText(Common.GenerateFormat(product.LastPrice));
            lit_last_price.setTag(product.LastPrice);
            lit_last_discount.setText(Common.GenerateFormat(product.LastDiscount) + " %");
            lit_last_quantity.setText(Common.GenerateFormat(product.LastQuantity));
            lit_stock.setText(Double.toString(product.UnitsInStock));
            // The date is shown only for a positive timestamp; otherwise the label keeps its
            // layout text.
            if (product.OrderLastDate > 0) lit_order_last_date.setText(dateFormat.format(product.OrderLastDate));
            // Holds a Boolean. process_item casts this tag to Boolean, and the keypad sets it to
            // true when a price is typed.
            lit_price.setTag(custom);
            txb_note.setText(note);

            //  event listener-i
            lit_quantity.setOnClickListener(new View.OnClickListener() {
                // Selects the quantity for keypad input and highlights it.
                @Override
                public void onClick(View v) {
                    try {
                        // Editing is ignored unless Common.check_is_current_step(6) holds. The
                        // same check hides Done and Delete below.
                        if (!Common.check_is_current_step(6))
                            return;

                        // With SHOW_FILTER_CATEGORIES and no order, the dialog is view-only and no
                        // field can be selected.
                        if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() == null)
                            return;

                        // Both keypad labels return to the normal color before the new one is
                        // highlighted, so only one is highlighted at a time.
                        if (selectedView != null) {
                            lit_quantity.setTextColor(context.getResources().getColor(R.color.optimus_text_accent_2));
                            lit_user_discount.setTextColor(context.getResources().getColor(R.color.optimus_text_accent_2));
                        }

                        lit_quantity.setTextColor(context.getResources().getColor(R.color.Color_Accent));
                        selectedView = v;
                        selected_column = 0;
                    } catch (Exception ex) {
                        optimus.AddError("DialogProduct lit_quantity click", ex.getMessage(), ex);
                    }
                }
            });

            // Final alias of the dialog, captured by the nested package-row listener.
            final Dialog dialog_2 = dialog;
            // Opens a picker listing every package in the tag. Choosing a row makes it the only
            // selected package and recomputes node.
            lit_package.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        if (!Common.check_is_current_step(6))
                            return;

                        // There is no tag when the order has no client, so there is nothing to
                        // pick.
                        if (v.getTag() == null || !(v.getTag() instanceof ArrayNode))
                            return;

                        if (selectedView != null) {
                            lit_quantity.setTextColor(context.getResources().getColor(R.color.optimus_text_accent_2));
                            lit_user_discount.setTextColor(context.getResources().getColor(R.color.optimus_text_accent_2));
                        }

                        // Column 1 has no keypad label, so the keys are inert until another field
                        // is chosen.
                        selectedView = v;
                        selected_column = 1;

                        // A vertical container with one inflated row per package, shown inside an
                        // AlertDialog.
                        LinearLayout parent = new LinearLayout(v.getContext());
                        parent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        parent.setOrientation(LinearLayout.VERTICAL);

                        ArrayNode packages = (ArrayNode) v.getTag();
                        if (packages != null) {
                            int i = 0;
                            for (final JsonNode item : packages) {
                                View view = mInflater.inflate(R.layout.item_simple, parent, false);
                                ((TextView) view.findViewById(R.id.lit_prefix)).setText("x");
                                ((TextView) view.findViewById(R.id.lit_text)).setText(item.get("package_quantity").asText());
                                ((TextView) view.findViewById(R.id.lit_sup_text)).setText(item.get("package_code").asText());
                                // The row's tag is its index in the package array, which the row
                                // click uses to set the selection.
                                view.setTag(i);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View row) {
                                        // Marks only the clicked index as selected. For example,
                                        // picking the second row sets index 1 to true and every
                                        // other index to false.
                                        int position = (int) row.getTag();
                                        ArrayNode _packages = (ArrayNode) v.getTag();
                                        for (int j = 0; j < _packages.size(); j++)
                                            ((ObjectNode) _packages.get(j)).put("selected", j == position);
                                        v.setTag(_packages);

                                        // Recomputes node with the new multiplier. For example, a
                                        // displayed 2 with a package quantity of 6 gives a
                                        // Quantity of 12.
                                        process_item(dialog_2, product);
                                        String _package = "x";
                                        if (_packages.get(position).has("package_code"))
                                            _package += (" " + _packages.get(position).get("package_code").asText());
                                        if (_packages.get(position).has("package_quantity"))
                                            _package += (" | " + Common.fmt(_packages.get(position).get("package_quantity").asDouble()));
                                        lit_package.setText(_package);
                                        if (alert != null & alert.isShowing()) {
                                            alert.dismiss();
                                        }
                                    }
                                });
                                parent.addView(view);
                                i++;
                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setView(parent);
                        // Each opening replaces the stored picker, so a row click closes the one
                        // it belongs to.
                        alert = builder.create();
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alert.show();
                    } catch (Exception ex) {
                        optimus.AddError("DialogProduct lit_package click", ex.getMessage(), ex);
                    }
                }
            });

            // The discount, and with CUSTOM_PRICE the price, are picked for the keypad like the
            // quantity.
            lit_user_discount.setOnClickListener(new View.OnClickListener() {
                // Selects the discount for keypad input and highlights it.
                @Override
                public void onClick(View v) {
                    try {
                        if (!Common.check_is_current_step(6))
                            return;

                        if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() == null)
                            return;

                        if (selectedView != null) {
                            lit_quantity.setTextColor(context.getResources().getColor(R.color.optimus_text_accent_2));
                            lit_user_discount.setTextColor(context.getResources().getColor(R.color.optimus_text_accent_2));
                        }

                        lit_user_discount.setTextColor(context.getResources().getColor(R.color.Color_Accent));
                        selectedView = v;
                        selected_column = 2;
                    } catch (Exception ex) {
                        optimus.AddError("DialogProduct lit_user_discount click", ex.getMessage(), ex);
                    }
                }
            });

            // Price can be selected only when the user has CUSTOM_PRICE. This listener skips the
            // step and browse checks that the others make.
            if (optimus.getUser_2().CUSTOM_PRICE) {
                lit_price.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedView != null) {
                            lit_quantity.setTextColor(context.getResources().getColor(R.color.optimus_text_accent_2));
                            lit_user_discount.setTextColor(context.getResources().getColor(R.color.optimus_text_accent_2));
                        }

                        // lit_price is not recolored, unlike the other two selectable labels.
                        selectedView = lit_price;
                        selected_column = 3;
                    }
                });
            }

            // numeric keypad edits the value of the selected column
            final Long _product_id = ProductID;
            // Captured for the keypad. A discount above this is cut down to it.
            final Double _max_discount = max_discount;
            // Every touchable inside the button holder gets the same handler, and a Button's text
            // is the key it sends.
            View btns = dialog.findViewById(R.id.ll_btn_number_holder);
            for (View b : btns.getTouchables())
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A product id of 0 disables the keypad.
                            if (_product_id == 0l)
                                return;

                            if (selectedView == null)
                                return;

                            // Non-Button touchables send an empty value, which reaches the default
                            // branch and appends nothing.
                            String value = v instanceof Button ? ((Button) v).getText().toString() : "";
                            // Picks the label for the selected column. Package (1) maps to none,
                            // so the method returns.
                            TextView current = selected_column == 0 ? lit_quantity : null;
                            if (selected_column == 2) current = lit_user_discount;
                            if (selected_column == 3) current = lit_price;
                            if (current == null)
                                return;

                            // Keeps only digits and dots. For example, a discount shown as "-5.0%"
                            // becomes "5.0".
                            String tmp = current.getText().toString().replaceAll("[^0-9.]", "");

                            switch (value) {
                                case "+":
                                    // Adds 1 through Double.toString, so "2" becomes "3.0". A
                                    // non-numeric value becomes "0".
                                    tmp = Common.isNumeric(tmp) ? Double.toString(Double.parseDouble(tmp) + 1) : "0";
                                    break;
                                case "-":
                                    // Subtracts 1 only from values of 1 or more. For example,
                                    // "0.5" becomes "0", and so does any non-numeric value.
                                    tmp = (Common.isNumeric(tmp) && Double.parseDouble(tmp) >= 1) ? Double.toString(Double.parseDouble(tmp) - 1) : "0";
                                    break;
                                case "C":
                                case "c":
                                    // Backspace drops the last character, then a trailing dot, and
                                    // falls back to "0" when nothing remains. For example, "12.5"
                                    // gives "12." and then "12", and "7" gives "0".
                                    value = tmp.substring(0, tmp.length() - 1);
                                    if (value.length() > 0) if (value.charAt(value.length() - 1) == '.')
                                        value = value.substring(0, value.length() - 1);
                                    if (value.equals(""))
                                        value = "0";
                                    tmp = value;
                                    break;
                                default:
                                    // A key typed into "0" or "0.00" replaces it, with "."
                                    // becoming "0.". Otherwise the key is appended, so "3" then
                                    // "5" gives "35".
                                    if (tmp.equals("0") || tmp.equals("0.00"))
                                        tmp = value.equals(".") ? ("0" + value) : value;
                                    else
                                        tmp += value;
                                    break;
                            }

                            // When Common.isNumeric rejects the result, the label and tag stay as
                            // they were.
                            if (!Common.isNumeric(tmp)) return;
                            // Setting lit_quantity's text fires its watcher, which runs
                            // process_item. Price and discount changes reach node only through
                            // later calls to process_item.
                            if (selected_column == 0 || selected_column == 3) current.setText(tmp);
                            if (selected_column == 2) {
                                // For example, with a maximum of 10 a typed 15 becomes "10.0" and
                                // shows as "-10.0%".
                                if (Double.parseDouble(tmp) > _max_discount)
                                    tmp = Double.toString(_max_discount);
                                current.setText("-" + tmp + "%");
                            }
                            // The tag keeps the numeric value, parsed once the sign and percent
                            // are removed. The price's tag is its custom flag instead, so a typed
                            // price is marked custom.
                            current.setTag(selected_column == 3 ? (Object) true : Double.parseDouble(tmp));
                        } catch (Exception ex) {
                            optimus.AddError("DialogProduct keyboardHandler", ex.getMessage(), ex);
                        }
                    }
                });

            // A view-only dialog keeps its information and keypad but loses both buttons.
            if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() == null) {
                dialog.findViewById(R.id.btn_done).setVisibility(View.GONE);
                dialog.findViewById(R.id.btn_delete).setVisibility(View.GONE);
            }

            // Outside step 6 both actions are hidden, even for an item already in the order.
            if (!Common.check_is_current_step(6)) {
                dialog.findViewById(R.id.btn_done).setVisibility(View.GONE);
                dialog.findViewById(R.id.btn_delete).setVisibility(View.GONE);
            }

            // Discount and price labels follow the user's display flags. The price pair is hidden
            // only when neither price type is enabled.
            if (!optimus.getUser_2().SHOW_DISCOUNT) lit_discount.setVisibility(View.GONE);
            if (!(optimus.getUser_2().SHOW_WS_PRICE || optimus.getUser_2().SHOW_RT_PRICE)) {
                lit_base_price.setVisibility(View.GONE);
                lit_price.setVisibility(View.GONE);
            }

            // Fills the related, similar and replacement lists. It relies on mInflater, which was
            // set above.
            process_associations(dialog, product, context);

            // Loads the product image and makes it open the full image.
            process_documents(dialog, product, mInflater, context);

            // Commits the item to the order, or keeps the dialog open for an empty quantity.
            dialog.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // process_item copies the dialog's current state into node first, so a
                        // distributor or client price changed after the quantity is kept. A
                        // non-zero Quantity adds the item, creating an order first if none
                        // exists. Otherwise the dialog stays open only when the displayed quantity
                        // is 0 or less, and in that case a notification is shown.
                        process_item(dialog, product);
                        if (node.get("Quantity").asDouble() != 0) {
                            // A new order is created here when none exists, so the item always has
                            // an order to join.
                            if (optimus.getOrder() == null) optimus.setOrder(Order.create_new_order());

                            String _package = "";
                            Long package_id = 0l;
                            Double package_quantity = 1d;
                            // Takes the selected package's id, code and quantity. When none is
                            // selected they stay 0, "" and 1, the same defaults process_item uses.
                            if (lit_package.getTag() != null && lit_package.getTag() instanceof ArrayNode) {
                                ArrayNode _packages = (ArrayNode) lit_package.getTag();
                                for (JsonNode item : _packages) {
                                    if (item.get("selected").asBoolean()) {
                                        package_id = item.get("package_id").asLong();
                                        package_quantity = item.get("package_quantity").asDouble();
                                        _package = item.get("package_code").asText();
                                        break;
                                    }
                                }
                            }

                            node.put("package_id", package_id);
                            node.put("package_code", _package);
                            node.put("package_quantity", package_quantity);
                            // The order receives the whole node: quantity in units, discount,
                            // price, custom flag, distributor, client price, note and package
                            // fields.
                            optimus.getOrder().addItem(node);
                        } else {
                            // A displayed quantity above 0 with a stored Quantity of 0 falls
                            // through and closes the dialog without adding anything.
                            if (Double.parseDouble(lit_quantity.getText().toString().replaceAll("[^0-9.]", "")) <= 0) {
                                Notifications.showNotification(context, "", context.getString(R.string.no_added_to_cart), 2);
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product", ex.getMessage(), ex);
                    }

                    // Reached after a successful add, after a positive displayed quantity, and
                    // after a logged exception. Dismissing triggers the reload callback.
                    dialog.dismiss();
                }
            });

            // Asks for confirmation in a separate dialog built from the default layout. Its
            // btn_done confirms and its btn_delete cancels.
            dialog.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog alert_dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    alert_dialog.setContentView(R.layout.dialog_default);
                    alert_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Not dimmed, so the product dialog stays fully visible behind the question.
                    alert_dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    ((TextView) alert_dialog.findViewById(R.id.title)).setText(R.string.confirm);
                    ((TextView) alert_dialog.findViewById(R.id.text)).setText(R.string.sure_delete_item);
                    alert_dialog.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes the product's line from the order, then closes both dialogs.
                            // Closing the product dialog fires reload.
                            if (optimus.getOrder() != null)
                                optimus.getOrder().removeItem(product.ProductID);
                            alert_dialog.dismiss();
                            dialog.dismiss();
                        }
                    });
                    alert_dialog.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert_dialog.dismiss();
                        }
                    });
                    alert_dialog.show();
                }
            });

            // Every way of closing the dialog runs the caller's reload, including back and Delete.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    callBackFn.reload();
                    dialog.dismiss();
                }
            });

            // event listener-i
            lit_quantity.addTextChangedListener(new TextWatcher() {
                // Registered after the prefill, so setting the initial quantity does not run
                // process_item. Each later change to the quantity text does.
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        process_item(dialog, product);
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product", ex.getMessage(), ex);
                    }
                }
            });

            // The note goes straight into node, outside process_item, so it is current even when
            // no other field changes.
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
                        node.put("Note", editable.toString());
                    } catch (Exception ex) {
                        optimus.AddError("Dialog product", ex.getMessage(), ex);
                    }
                }
            });

            // The keypad starts on quantity, highlighted, matching what a quantity click would do.
            selectedView = lit_quantity;
            selected_column = 0;
            lit_quantity.setTextColor(context.getResources().getColor(R.color.Color_Accent));
            dialog.show();

        } catch (Exception ex) {
            optimus.AddError("Dialog product", ex.getMessage(), ex);
        }
    }

    /**
     * Copies the dialog's fields into node. Quantity becomes displayed packages times the selected
     * package's quantity, for example "3" with a package of 6 gives 18. The discount is stored as
     * a positive number parsed from "-x%". Writes happen in order, so a parse failure stops at
     * that point and leaves the earlier values in node.
     */
    private void process_item(Dialog dialog, Product product) {
        try {
            // Non-numeric characters are stripped before parsing. An empty result makes
            // parseDouble throw, which is then logged.
            Double _quantity = Double.parseDouble(lit_quantity.getText().toString().replaceAll("[^0-9.]", ""));
            Double _discount = Double.parseDouble(lit_user_discount.getText().toString().replaceAll("[^0-9.]", ""));

            String _package = "";
            Long package_id = 0l;
            Double package_quantity = 1d;
            // Scans for the first entry marked selected. When none is marked, package quantity 1
            // keeps units equal to the displayed value.
            if (lit_package.getTag() != null && lit_package.getTag() instanceof ArrayNode) {
                ArrayNode _packages = (ArrayNode) lit_package.getTag();
                for (JsonNode item : _packages) {
                    if (item.get("selected").asBoolean()) {
                        package_id = item.get("package_id").asLong();
                        package_quantity = item.get("package_quantity").asDouble();
                        _package = item.get("package_code").asText();
                        break;
                    }
                }
            }

            Double quantity = _quantity * package_quantity;
            node.put("UserDiscountPercentage", _discount);
            node.put("Quantity", quantity);
            node.put("Price_WS", Double.parseDouble(lit_price.getText().toString().replaceAll("[^0-9.]", "")));
            // Reads the Boolean tag set in showDialog or by the keypad, so the tag must never hold
            // another type.
            node.put("custom", ((Boolean) lit_price.getTag()).booleanValue());
            // The selected spinner item supplies both the distributor id and its name. The "-"
            // placeholder gives id 0.
            node.put("distributor_id", ((SpinnerItem) sp_distributor.getSelectedItem()).getId());
            node.put("distributor_name", ((SpinnerItem) sp_distributor.getSelectedItem()).getName());
            // Non-numeric client price text, including empty text, is stored as 0.
            node.put("client_price", Common.isNumeric(txb_client_price.getText().toString()) ? Double.parseDouble(txb_client_price.getText().toString()) : 0);
        } catch (Exception ex) {
            optimus.AddError("Dialog product process_item", ex.getMessage(), ex);
        }
    }

    /**
     * Loads the product's main image into the dialog and makes a tap open it in ImageFragment. The
     * image URL carries the product id and a "v" value taken from the first document's DocumentID,
     * or empty when there are no documents, so the URL changes with that document. The first
     * document's _id is kept in the image's content description for the tap handler.
     */
    private static void process_documents(final Dialog dialog, Product product, LayoutInflater mInflater, final Context context) {
        try {
            // Returns without touching the image when any needed input is missing.
            if (dialog == null || product == null || mInflater == null)
                return;

            final ImageView img = (ImageView) dialog.findViewById(R.id.img);

            String url_version = "";
            if (product.documents.size() > 0) {
                url_version = Long.toString(product.documents.get(0).DocumentID);
                // This stored id is what the tap handler parses and passes to ImageFragment.
                img.setContentDescription(Long.toString(product.documents.get(0)._id));
            }
            data_fetcher.load_from_response(context, img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + product.ProductID + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}&v=" + url_version);
            // The tap works only when the content description is set, and it needs context to be
            // an AppCompatActivity for the fragment manager. A non-numeric description is caught
            // as NumberFormatException and logged.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (v.getContentDescription() != null) {
                            // image
                            Bundle bundle = new Bundle();
                            bundle.putLong("_id", Long.parseLong(v.getContentDescription().toString()));
                            ImageFragment imageFragment = new ImageFragment();
                            imageFragment.setArguments(bundle);
                            imageFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "imageFragment");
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
     * Shows up to three horizontal product lists: related, similar and replacement. Each card
     * becomes visible only when its query returns rows. The three adapters are built the same way,
     * and tapping an image opens the normal product dialog for that product with an empty
     * order-item node and a reload callback that does nothing. It uses the mInflater field, so it
     * must run after showDialog assigns it.
     */
    private void process_associations(final Dialog dialog, final Product product, final Context context) {
        try {
            if (dialog == null || product == null) return;
            // The card stays in its layout visibility when this list is empty.
            ArrayNode products_related = DL_Products.GET_Related(product.ProductID);
            if (products_related.size() > 0) {
                dialog.findViewById(R.id.card_products_related).setVisibility(View.VISIBLE);
                RecyclerView related = (RecyclerView) dialog.findViewById(R.id.rv_products_related);
                related.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                related.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        // The click listener is attached once per holder and reads holder.ID at
                        // click time, so a rebound holder opens its current product.
                        final RecyclerViewHolder recyclerViewHolder = new RecyclerViewHolder(mInflater.inflate(R.layout.item_image, parent, false));
                        recyclerViewHolder.img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ObjectNode node = JsonNodeFactory.instance.objectNode();
                                    // A fresh node with zero price, discount and quantity, the
                                    // same shape showDialog expects, with ProductID as the only
                                    // real value.
                                    node.put("ProductID", recyclerViewHolder.ID);
                                    node.put("Price_WS", 0.0);
                                    node.put("UserDiscountPercentage", 0.0);
                                    node.put("Quantity", 0.0);
                                    node.put("custom", false);
                                    node.put("Note", "");
                                    // A different dialog class from this one, so the package,
                                    // distributor and client-price fields here do not apply to it.
                                    ba.optimus.helpers.products.normal.DialogProduct productDialog = new ba.optimus.helpers.products.normal.DialogProduct();
                                    productDialog.showDialog(context, node, new callBackFunction() {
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
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        // Binding stores the row's "_id" and "product_id" in the holder and shows
                        // name, barcode and code. Any missing key throws and is logged, and that
                        // row is left partly filled.
                        try {
                            ((RecyclerViewHolder) holder).id = products_related.get(position).get("_id").asLong();
                            ((RecyclerViewHolder) holder).ID = products_related.get(position).get("product_id").asLong();
                            ((RecyclerViewHolder) holder).lit_text.setText(products_related.get(position).get("name").asText());
                            ((RecyclerViewHolder) holder).lit_sub_text.setText(products_related.get(position).get("barcode").asText());
                            ((RecyclerViewHolder) holder).lit_sup_text.setText(products_related.get(position).get("code").asText());
                            // Same image URL pattern as the main image but without the "v" value.
                            data_fetcher.load_from_response(context, ((RecyclerViewHolder) holder).img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + products_related.get(position).get("product_id").asLong() + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}");
                        } catch (Exception ex) {
                            optimus.AddError("Dialog product process_associations onBindViewHolder", ex.getMessage(), ex);
                        }
                    }

                    @Override
                    public int getItemCount() {
                        return products_related.size();
                    }
                });
            }
            // Similar products use the same adapter pattern as related products.
            ArrayNode products_similar = DL_Products.GET_Similar(product.ProductID);
            if (products_similar.size() > 0) {
                dialog.findViewById(R.id.card_products_similar).setVisibility(View.VISIBLE);
                RecyclerView similar = (RecyclerView) dialog.findViewById(R.id.rv_products_similar);
                similar.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                similar.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        // As in the related list, the listener is bound once and reads the
                        // holder's current ID on click.
                        final RecyclerViewHolder recyclerViewHolder = new RecyclerViewHolder(mInflater.inflate(R.layout.item_image, parent, false));
                        recyclerViewHolder.img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ObjectNode node = JsonNodeFactory.instance.objectNode();
                                    node.put("ProductID", recyclerViewHolder.ID);
                                    node.put("Price_WS", 0.0);
                                    node.put("UserDiscountPercentage", 0.0);
                                    node.put("Quantity", 0.0);
                                    node.put("custom", false);
                                    node.put("Note", "");
                                    ba.optimus.helpers.products.normal.DialogProduct productDialog = new ba.optimus.helpers.products.normal.DialogProduct();
                                    productDialog.showDialog(context, node, new callBackFunction() {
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
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        // Fills the holder from the similar row, with the same keys as the related
                        // list.
                        try {
                            ((RecyclerViewHolder) holder).id = products_similar.get(position).get("_id").asLong();
                            ((RecyclerViewHolder) holder).ID = products_similar.get(position).get("product_id").asLong();
                            ((RecyclerViewHolder) holder).lit_text.setText(products_similar.get(position).get("name").asText());
                            ((RecyclerViewHolder) holder).lit_sub_text.setText(products_similar.get(position).get("barcode").asText());
                            ((RecyclerViewHolder) holder).lit_sup_text.setText(products_similar.get(position).get("code").asText());
                            data_fetcher.load_from_response(context, ((RecyclerViewHolder) holder).img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + products_similar.get(position).get("product_id").asLong() + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}");
                        } catch (Exception ex) {
                            optimus.AddError("Dialog product process_associations onBindViewHolder", ex.getMessage(), ex);
                        }
                    }

                    @Override
                    public int getItemCount() {
                        return products_similar.size();
                    }
                });
            }
            // Replacement products use the same adapter pattern again.
            ArrayNode products_replacement = DL_Products.GET_Replacement(product.ProductID);
            if (products_replacement.size() > 0) {
                dialog.findViewById(R.id.card_products_replacement).setVisibility(View.VISIBLE);
                RecyclerView replacement = (RecyclerView) dialog.findViewById(R.id.rv_products_replacement);
                replacement.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                replacement.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        // As above, the click opens the normal product dialog for the holder's
                        // current ID.
                        final RecyclerViewHolder recyclerViewHolder = new RecyclerViewHolder(mInflater.inflate(R.layout.item_image, parent, false));
                        recyclerViewHolder.img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ObjectNode node = JsonNodeFactory.instance.objectNode();
                                    node.put("ProductID", recyclerViewHolder.ID);
                                    node.put("Price_WS", 0.0);
                                    node.put("UserDiscountPercentage", 0.0);
                                    node.put("Quantity", 0.0);
                                    node.put("custom", false);
                                    node.put("Note", "");
                                    ba.optimus.helpers.products.normal.DialogProduct productDialog = new ba.optimus.helpers.products.normal.DialogProduct();
                                    productDialog.showDialog(context, node, new callBackFunction() {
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
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        // Fills the holder from the replacement row, with the same keys.
                        try {
                            ((RecyclerViewHolder) holder).id = products_replacement.get(position).get("_id").asLong();
                            ((RecyclerViewHolder) holder).ID = products_replacement.get(position).get("product_id").asLong();
                            ((RecyclerViewHolder) holder).lit_text.setText(products_replacement.get(position).get("name").asText());
                            ((RecyclerViewHolder) holder).lit_sub_text.setText(products_replacement.get(position).get("barcode").asText());
                            ((RecyclerViewHolder) holder).lit_sup_text.setText(products_replacement.get(position).get("code").asText());
                            data_fetcher.load_from_response(context, ((RecyclerViewHolder) holder).img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + products_replacement.get(position).get("product_id").asLong() + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}");
                        } catch (Exception ex) {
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
            optimus.AddError("Dialog product process_associations", ex.getMessage(), ex);
        }
    }

    /**
     * View holder for the three association lists, binding item_image's text labels and image. The
     * id field receives the row's "_id" and ID the row's "product_id" on each bind. It is an inner
     * class because the adapters create it from inside this dialog's instance.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView lit_text;
        TextView lit_sub_text;
        TextView lit_sup_text;
        ImageView img;
        Long id;
        Long ID; // ProductID

        public RecyclerViewHolder(View view) {
            super(view);
            lit_text = (TextView) view.findViewById(R.id.lit_text);
            lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
            lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
            img = (ImageView) view.findViewById(R.id.img);
        }
    }
}
