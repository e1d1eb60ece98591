/*
 * Shows a full-screen dialog for editing one product's line in an order. It loads the product
 * priced for the order's client and delivery place, prefills quantity, note, totals and price from
 * an existing line with the same product, and recomputes totals as the quantity label changes. OK
 * adds the line to the order from the label values. The delete button, shown only when a line
 * already exists, removes the line after a confirmation. Every dismissal, whether by OK, delete or
 * back, calls the callback's reload so the caller can refresh.
 */
package ba.optimus.helpers.products;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ba.optimus.activities.documents.DocumentActivity;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.customKeyboardHandler;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.interfaces.callBackFunction;
import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;
import ba.optimus.models.Product;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class DialogPos {
    public static void showDialog(final Context context, ObjectNode obj, final Order _o, final callBackFunction callBackFn) {

        try {

            final ObjectNode node = obj;
            // A missing client or delivery place is passed as ID 0, but the order itself must not
            // be null here.
            final Product product = DL_Products.GET(node.get("ProductID").asLong()
                    , new Long[]{
                            _o.client != null ? _o.client.ClientID : 0L
                            , _o.delivery_place != null ? _o.delivery_place.DeliveryPlaceID : 0L
                    }
            );

            // Writes the name into the caller's node, since node is the same object as obj.
            node.put("ProductName", product.Name);

            final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.dialog_pos_product);
            // Touches outside the dialog don't close it; only its buttons and back do.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BB000000")));

            TextView lblTitle = (TextView) dialog.findViewById(R.id.title);
            lblTitle.setText(product.Name);

            final TextView lit_quantity = (TextView) dialog.findViewById(R.id.lit_quantity);

            final TextView lit_tax_view = (TextView) dialog.findViewById(R.id.lit_tax);
            final TextView lit_total = (TextView) dialog.findViewById(R.id.lit_total);
            final TextView lit_grand_total = (TextView) dialog.findViewById(R.id.lit_grand_total);
            final TextView lit_price = (TextView) dialog.findViewById(R.id.lit_price);
            final ImageView image_view = (ImageView) dialog.findViewById(R.id.image_view);

            final EditText txb_note = (EditText) dialog.findViewById(R.id.txb_note);
            String _note = "";
            // Zero values mean a new line; the prefill loop below replaces them from an existing
            // line.
            Double quantity = 0.0;
            Double item_total = 0.0;
            Double item_grand_total = 0.0;

            // The price list's wholesale price is the default, and an existing line's own price
            // overrides it.
            Double price_ws = product.PriceList.Price_WS;

            lit_price.setTag(false);
            // Hidden unless the loop below finds an existing line, since there is nothing to
            // delete for a new one.
            dialog.findViewById(R.id.dialogButtonCANCEL).setVisibility(View.GONE);
            // Prefill from an existing order line for this product, if any
            for (OrderItem orde : _o.items) {
                // Only the first line with this ProductID is used.
                if (orde.ProductID == node.get("ProductID").asLong()) {
                    quantity = orde.Quantity;
                    _note = orde.Note;
                    item_total = orde.Total;
                    item_grand_total = orde.GrandTotal;
                    price_ws = orde.Price_WS;

                    dialog.findViewById(R.id.dialogButtonCANCEL).setVisibility(View.VISIBLE);

                    break;
                }
            }

            // Each touchable view in the keypad gets its own handler bound to this dialog.
            for (View vv : dialog.findViewById(R.id.ll_keypad).getTouchables()) {
                vv.setOnClickListener(new customKeyboardHandler(context, dialog, 0D));
            }

            // The label shows the price rounded to two decimals. The quantity watcher reads the
            // price back from this label, so live totals use the rounded price, while line_price
            // keeps the unrounded value for the saved line.
            lit_price.setText(Double.toString(Common.round(price_ws, 2)));
            final Double line_price = price_ws;

            if (quantity > 0.0) {
                // Trailing zeros and then a trailing dot are stripped: 2.0 becomes "2." and then
                // "2", while 2.5 stays "2.5".
                lit_quantity.setText("x " + String.valueOf(quantity).replaceAll("0*$", "").replaceAll("\\.$", ""));
            }

            if (item_total > 0.0) {
                lit_total.setText(Common.GenerateFormat(item_total));
            }

            if (item_grand_total > 0.0) {
                lit_grand_total.setText(context.getString(R.string.label_total_with_tax) + ": " + Common.GenerateFormat(item_grand_total));
            }

            if (item_total > 0.0) {
                // For an existing line, tax is derived as grand total minus net total rather than
                // recomputed from the tax rate.
                lit_tax_view.setText(context.getString(R.string.label_tax_amount) + ": " + Common.GenerateFormat(item_grand_total - item_total));
            }

            // The first document's id is kept in the content description, which the image click
            // handler parses to open DocumentActivity. With no documents it is null, and the click
            // does nothing.
            if (product.documents.size() > 0) {

                image_view.setContentDescription(Long.toString(product.documents.get(0)._id));
                data_fetcher.load_from_response(context, image_view,
                        optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + product.ProductID + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}");

            } else {
                Glide.with(context)
                        .load(Integer.valueOf(R.drawable.product_no_image))
                        .into(image_view);
                image_view.setContentDescription(null);
            }

            txb_note.setText(_note);

            dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    try {

                        ObjectNode orderItem = JsonNodeFactory.instance.objectNode();
                        orderItem.put("ProductID", product.ProductID);
                        // The line's data takes the price that was shown, which is the existing
                        // line's price when there is one; calculate_totals prices a non-custom
                        // line from its price list again.
                        orderItem.put("Price_WS", line_price);
                        orderItem.put("UserDiscountPercentage", 0.0);
                        // Everything but digits and dots is stripped, so "x 2" parses as 2. An
                        // empty label throws; the error is logged and the line is not added, but
                        // the dialog still closes.
                        orderItem.put("Quantity", Double.parseDouble(lit_quantity.getText().toString().replaceAll("[^0-9.]", "")));
                        orderItem.put("Note", txb_note.getText().toString());
                        orderItem.put("custom", false);


                        _o.addItem(orderItem);
                    } catch (Exception ex) {
                        optimus.AddError("Dialog POS", ex.getMessage(), ex);
                    }

                    // Dismissing here fires the dismiss listener, so the caller reloads whether or
                    // not the add succeeded.
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.dialogButtonCANCEL).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    final Dialog mDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    mDialog.setContentView(R.layout.dialog_confirm);
                    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    TextView lblTitle = (TextView) mDialog.findViewById(R.id.title);
                    lblTitle.setText(R.string.dialog_title_attention);

                    TextView lblText = (TextView) mDialog.findViewById(R.id.text);
                    lblText.setText(R.string.dialog_text_are_you_sure);

                    mDialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Removes the line by ProductID and closes both dialogs; closing the
                            // product dialog fires its reload.
                            if(_o !=null) {
                                _o.removeItem(product.ProductID);
                            }
                            mDialog.dismiss();
                            dialog.dismiss();
                        }
                    });

                    mDialog.findViewById(R.id.dialogButtonCANCEL).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            mDialog.dismiss();
                        }
                    });

                    mDialog.show();

                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs on every dismissal, including back, so the caller is refreshed each
                    // time the dialog closes.
                    callBackFn.reload();
                    dialog.dismiss();
                }
            });

            image_view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (view.getContentDescription() != null) {

                        Intent zoom = new Intent(context, DocumentActivity.class);
                        zoom.putExtra("_id", Long.parseLong(view.getContentDescription().toString()));
                        context.startActivity(zoom);

                    }

                }
            });

            lit_quantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    view.requestFocus();
                }
            });

            final TextView lit_tax = lit_tax_view;
            lit_quantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    try {
                        // Totals come from the label texts. Quantity 3 at price 2.50 with 17% tax
                        // gives 7.50 net, 8.775 gross and 1.275 tax before formatting. If either
                        // label fails to parse, the error is logged and the totals keep their
                        // previous text.
                        Double qty = Double.parseDouble(lit_quantity.getText().toString().replaceAll("[^0-9.]", ""));

                        Double price = Double.parseDouble(lit_price.getText().toString().replaceAll("[^0-9.]", ""));

                        Double _total = (qty * price);

                        lit_total.setText(Common.GenerateFormat(_total));

                        lit_grand_total.setText(context.getString(R.string.label_total_with_tax) + ": " +
                                Common.GenerateFormat(_total * (1D + (product.PriceList.WS_TaxPercentage / 100D)))
                        );

                        lit_tax.setText(context.getString(R.string.label_tax_amount) + ": " + Common.GenerateFormat(_total * (product.PriceList.WS_TaxPercentage / 100D)));
                    } catch (Exception ex) {
                        optimus.AddError("Dialog POS", ex.getMessage(), ex);
                    }
                }
            });

            lit_quantity.requestFocus();
            dialog.show();
        } catch (Exception ex)
        {
            // Any failure during setup, such as a null product, is logged, and the dialog is not
            // shown because show is the last step.
            optimus.AddError("Dialog POS", ex.getMessage(), ex);
        }
    }
}
