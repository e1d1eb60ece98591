/*
 * Shows a cursor of products as list rows and lets the user select a row's quantity, package or
 * discount cell. newView inflates each row once, caches the cursor's column indices, applies the
 * display switches saved under the "product_list_mode" preference, attaches every click handler
 * and stores a ViewProductHolder as the row's tag. bindView reads that tag back, fills code,
 * barcode and name from the cursor, and resets every other label to an empty default. The three
 * cell handlers share selectedView, selected_column and ProductID, and act only while Common
 * reports step 6 or 4. A tap elsewhere on the row opens one of two product dialogs, chosen by the
 * user's ORDER_MODEL.
 */
package ba.optimus.adapters.Products.assisted;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.products.assisted.MandatoryAssortmentFragment;
import ba.optimus.fragments.products.assisted.NextBestSKUAssortmentFragment;
import ba.optimus.fragments.products.assisted.RecommendedAssortmentFragment;
import ba.optimus.fragments.products.assisted.StoreCheckAssortmentFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.ViewProductHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.products.normal.DialogProduct;
import ba.optimus.interfaces.callBackFunction;
import ba.optimus.models.OrderItem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Cursor-backed adapter for product rows that keeps one cell selection across all rows, plus the
 * package dialog it opened most recently.
 */
public class ProductsAdapter extends CursorAdapter {

    /**
     * Row whose quantity, package or discount cell was tapped last; the next selection restores
     * this row's cell colours, and every bindView call clears it back to null.
     */
    public View selectedView = null;
    /**
     * Which cell of selectedView is active: the handlers below set 0 for quantity, 1 for package
     * and 2 for discount.
     */
    public int selected_column = 0;
    /**
     * Product id of the row selected through its quantity or discount cell; the package cell
     * leaves it unchanged, and bindView resets it to 0.
     */
    public Long ProductID = 0L;
    /**
     * Package dialog built by the most recent package-cell tap; a package row click dismisses it
     * if it is still showing.
     */
    AlertDialog alert = null;
    LayoutInflater mInflater;
    /**
     * Cursor column indices are looked up in newView and reused by bindView, so bindView relies on
     * newView having run first for this cursor's columns.
     */
    private int mProductID;
    private int mName;
    private int mCode;
    private int mBarcode;
    private int m_id;
    /**
     * Starts as an empty object, so if the preference cannot be read or parsed, every has() check
     * in newView is false and rows keep the layout's default visibility.
     */
    private JsonNode product_list_mode = JsonNodeFactory.instance.objectNode();
    private Context mContext;
    /**
     * Host fragment; its concrete type decides which assortment fragment's ll_numbers is shown and
     * whose isScrollCompleted runs after a dialog.
     */
    private Fragment mFragment;

    /**
     * The context must be an AppCompatActivity, because the click handlers cast it to one to reach
     * the fragment manager and the currently focused view.
     */
    public ProductsAdapter(Context context, Cursor c, Fragment frg) {
        super(context, c);
        mContext = context;
        mFragment = frg;
        mInflater = LayoutInflater.from(context);
        // Reads the JSON saved under "product_list_mode", falling back to "{}" when the key is
        // absent; any failure is swallowed, leaving the empty node from the field.
        try {
            SharedPreferences pref = context.getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
            String product_list_mode_string = pref.getString("product_list_mode", "{}");
            product_list_mode = optimus.mapperTemp.readTree(product_list_mode_string);
        } catch (Exception ex) {

        }
    }

    /**
     * Fills one recycled row for the cursor's current position. Only name, code, barcode and the
     * two ids come from the cursor; every other label, colour, image and child list goes back to a
     * blank default, so nothing from the row's previous product shows through.
     */
    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        try {
            // Every bind, including one caused by scrolling, drops the current cell selection, so
            // a selection does not survive the list rebinding.
            this.selectedView = null;
            this.ProductID = 0L;
            // Holder attached at the end of newView; if newView failed before setTag, this is
            // null, and the resulting exception is logged below.
            ViewProductHolder holder = (ViewProductHolder) view.getTag();
            String Name = (cursor.getString(mName));
            // _id is the cursor's row key, while ID holds the product id that the click handlers
            // and the order lookup use.
            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mProductID);
            // Rendered as HTML so the three &nbsp; entities keep code and barcode apart as
            // non-breaking spaces instead of collapsing into one space.
            holder.lit_sup_title.setText(Html.fromHtml((cursor.getString(mCode)) + " &nbsp;&nbsp;&nbsp; " + (cursor.getString(mBarcode))));
            holder.lit_title.setText(Name);
            // lit_stock's tag is what the package picker reads as available stock; it starts at 0
            // on each bind.
            holder.lit_stock.setText("");
            holder.lit_stock.setTag(0);
            holder.lit_quantity.setText("0");
            holder.lit_package.setText("");
            holder.lit_user_discount.setText("-0%");
            // Quantity, package and discount cells go back to the unselected action colour, which
            // is the same colour the handlers restore when the selection moves.
            holder.lit_quantity.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryAction));
            holder.lit_package.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryAction));
            holder.lit_user_discount.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryAction));
            holder.lit_last_order_date.setText("");
            holder.lit_last_order_quantity.setText("");
            holder.lit_total.setText("");
            holder.lit_price_ws.setText("");
            holder.lit_price_ws_with_discount.setText("");
            holder.lit_price_rt.setText("");
            holder.lit_price_rt_with_discount.setText("");
            holder.lit_last_order_date_count.setText("");
            holder.lit_last_order_date_count.setBackgroundColor(mContext.getResources().getColor(R.color.light_blue));

            holder.ll_click_area.setBackgroundColor(mContext.getResources().getColor(R.color.bg_gray_quantity_and_distributors));
            // Clears the image tag and bitmap, so a recycled row does not keep showing the
            // previous product's picture.
            holder.img.setTag(null);
            holder.img.setImageBitmap(null);
            // Discount and package children are removed here, so whatever rebuilds them for this
            // product does not add to the old rows.
            holder.ll_discounts.removeAllViews();
            holder.ll_available_packages.removeAllViews();

            // Action and client-price labels start hidden on every bind.
            holder.lit_action.setVisibility(View.GONE);
            holder.lit_client_price.setVisibility(View.GONE);
        } catch (Exception ex) {
            optimus.AddError("ProductsAdapter bindView", ex.getMessage(), ex);
        }
    }

    /**
     * Inflates and wires a row once. The listeners and visibility choices made here stay with the
     * view through every later bindView while the list recycles it.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.row_view_product, parent, false);
        try {
            // The lookup runs while m_id is still 0; if "_id" is the cursor's first column, its
            // index stays 0 and the lookups repeat on each inflate, yielding the same values.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mProductID = cursor.getColumnIndex("product_id");
                mName = cursor.getColumnIndex("name");
                mCode = cursor.getColumnIndex("code");
                mBarcode = cursor.getColumnIndex("barcode");
            }
            ViewProductHolder holder = new ViewProductHolder();
            holder.lit_stock = (TextView) view.findViewById(R.id.lit_stock);
            holder.lit_sup_title = (TextView) view.findViewById(R.id.lit_sup_title);

            holder.lit_title = (TextView) view.findViewById(R.id.lit_title);
            holder.lit_total = (TextView) view.findViewById(R.id.lit_total);
            holder.lit_user_discount = (TextView) view.findViewById(R.id.lit_user_discount);
            holder.lit_quantity = (TextView) view.findViewById(R.id.lit_quantity);
            holder.lit_package = (TextView) view.findViewById(R.id.lit_package);
            holder.lit_last_order_date = (TextView) view.findViewById(R.id.lit_last_order_date);
            holder.lit_last_order_date_count = (TextView) view.findViewById(R.id.lit_last_order_date_count);
            holder.lit_last_order_quantity = (TextView) view.findViewById(R.id.lit_last_order_quantity);
            holder.lit_price_rt = (TextView) view.findViewById(R.id.lit_price_rt);
            holder.lit_price_rt_with_discount = (TextView) view.findViewById(R.id.lit_price_rt_with_discount);
            holder.lit_price_ws = (TextView) view.findViewById(R.id.lit_price_ws);
            holder.lit_price_ws_with_discount = (TextView) view.findViewById(R.id.lit_price_ws_with_discount);
            holder.lit_action = (TextView) view.findViewById(R.id.lit_action);
            holder.lit_client_price = (TextView) view.findViewById(R.id.lit_client_price);

            holder.ll_orders = (LinearLayout) view.findViewById(R.id.ll_orders);
            holder.ll_pricing = (LinearLayout) view.findViewById(R.id.ll_pricing);
            holder.ll_discounts = (LinearLayout) view.findViewById(R.id.ll_discounts);
            holder.ll_click_area = (LinearLayout) view.findViewById(R.id.ll_click_area);
            holder.ll_image = (LinearLayout) view.findViewById(R.id.ll_image);

            holder.ll_available_packages = (LinearLayout) view.findViewById(R.id.ll_available_packages);

            // With MAX_DISCOUNT at 0, the discount cell is hidden in every row inflated from then
            // on.
            if (optimus.currentUser.MAX_DISCOUNT == 0) {
                holder.lit_user_discount.setVisibility(View.GONE);
            }

            holder.img = (ImageView) view.findViewById(R.id.img);
            // Each switch present in product_list_mode shows or hides its section, and an absent
            // key leaves the layout default. Each boolean is turned into "1" or "0" and compared,
            // which acts the same as testing the boolean itself. For example, {"show_price":false}
            // hides ll_pricing and touches nothing else.
            if (product_list_mode != null) {
                if (product_list_mode.has("show_image")) {
                    String hide_image = product_list_mode.get("show_image").asBoolean() ? "1" : "0";
                    if (hide_image.equals("1")) {
                        holder.ll_image.setVisibility(View.VISIBLE);
                    } else {
                        holder.ll_image.setVisibility(View.GONE);
                    }
                }
                if (product_list_mode.has("show_price")) {
                    String show_price = product_list_mode.get("show_price").asBoolean() ? "1" : "0";
                    if (show_price.equals("1")) {
                        holder.ll_pricing.setVisibility(View.VISIBLE);
                    } else {
                        holder.ll_pricing.setVisibility(View.GONE);
                    }
                }
                if (product_list_mode.has("show_orders")) {
                    String show_orders = product_list_mode.get("show_orders").asBoolean() ? "1" : "0";
                    if (show_orders.equals("1")) {
                        holder.ll_orders.setVisibility(View.VISIBLE);
                    } else {
                        holder.ll_orders.setVisibility(View.GONE);
                    }
                }
                // The discounts switch is honoured only when the user also has
                // SHOW_PRICE_QUANTITY_RANGE; otherwise ll_discounts keeps its layout default.
                if (product_list_mode.has("show_discounts") && optimus.getUser_2().SHOW_PRICE_QUANTITY_RANGE) {
                    String show_discounts = product_list_mode.get("show_discounts").asBoolean() ? "1" : "0";
                    if (show_discounts.equals("1")) {
                        holder.ll_discounts.setVisibility(View.VISIBLE);
                    } else {
                        holder.ll_discounts.setVisibility(View.GONE);
                    }
                }
                if (product_list_mode.has("show_available_packages")) {
                    String show_available_packages = product_list_mode.get("show_available_packages").asBoolean() ? "1" : "0";
                    if (show_available_packages.equals("1")) {
                        holder.ll_available_packages.setVisibility(View.VISIBLE);
                    } else {
                        holder.ll_available_packages.setVisibility(View.GONE);
                    }
                }
            }

            // Tapping the picture opens ImageFragment for the id held in the image's content
            // description, which bindView does not set.
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A missing or empty description opens nothing; a non-numeric one makes
                        // parseLong throw, and the exception is logged.
                        if (holder.img.getContentDescription() != null && !holder.img.getContentDescription().equals("")) {
                            Bundle myBundle = new Bundle();
                            myBundle.putLong("_id", Long.parseLong(holder.img.getContentDescription().toString()));
                            // The fragment is added over frm_container and pushed on the back
                            // stack, so Back removes it and returns to the list.
                            Fragment startFragment = new ImageFragment();
                            startFragment.setArguments(myBundle);

                            ((AppCompatActivity) mContext).getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.frm_container, startFragment, "imageFragment")
                                    .addToBackStack(null)
                                    .commit();

                        }
                    } catch (Exception ex) {
                        optimus.AddError("ProductsAdapter img setOnClickListener", ex.getMessage(), ex);
                    }
                }
            });
            // Makes this row's quantity cell the current selection.
            holder.lit_quantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Selection is allowed only at step 6 or step 4 as reported by Common; at
                        // any other step the tap is ignored.
                        if (!Common.check_is_current_step(6)
                                && !Common.check_is_current_step(4)) {
                            return;
                        }
                        // When SHOW_FILTER_CATEGORIES is set and there is no current order, the
                        // tap is ignored.
                        if(optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder()==null) return;
                        // Removes the highlight from the previously selected row's quantity and
                        // discount cells before this one is highlighted.
                        if (ProductsAdapter.this.selectedView != null) {
                            ((ViewProductHolder) (ProductsAdapter.this.selectedView.getTag())).lit_quantity.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryAction));
                            ((ViewProductHolder) (ProductsAdapter.this.selectedView.getTag())).lit_user_discount.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryAction));
                        }
                        // Whichever of the four assortment fragments hosts the list gets its
                        // ll_numbers shown.
                        if (mFragment instanceof MandatoryAssortmentFragment) {
                            ((MandatoryAssortmentFragment) mFragment).ll_numbers.setVisibility(View.VISIBLE);
                        }
                        if (mFragment instanceof RecommendedAssortmentFragment) {
                            ((RecommendedAssortmentFragment) mFragment).ll_numbers.setVisibility(View.VISIBLE);
                        }
                        if (mFragment instanceof StoreCheckAssortmentFragment) {
                            ((StoreCheckAssortmentFragment) mFragment).ll_numbers.setVisibility(View.VISIBLE);
                        }
                        if (mFragment instanceof NextBestSKUAssortmentFragment) {
                            ((NextBestSKUAssortmentFragment) mFragment).ll_numbers.setVisibility(View.VISIBLE);
                        }
                        holder.lit_quantity.setTextColor(mContext.getResources().getColor(R.color.color_selected));

                        // view is the whole row captured from newView; its tag gives later code
                        // this row's holder.
                        ProductsAdapter.this.selectedView = view;
                        ProductsAdapter.this.selected_column = 0;
                        ProductsAdapter.this.ProductID = holder.ID;
                        // Hides the soft keyboard only when some view has focus, because
                        // hideSoftInputFromWindow needs that view's window token; the host
                        // fragment must still be attached for getActivity to return an activity.
                        InputMethodManager imm = (InputMethodManager) mFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        //check if no view has focus:
                        if (((AppCompatActivity) mContext).getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(((AppCompatActivity) mContext).getCurrentFocus().getWindowToken(), 0);
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ProductsAdapter lit_quantity click", ex.getMessage(), ex);
                    }
                }
            });
            // Opens a dialog listing the packages held as an ArrayNode in this label's tag, so
            // that one can be chosen; bindView does not fill that tag.
            holder.lit_package.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!Common.check_is_current_step(6)
                                && !Common.check_is_current_step(4)) {
                            return;
                        }
                        // With no package array there is nothing to choose, so the tap does
                        // nothing.
                        if (v.getTag() == null || !(v.getTag() instanceof ArrayNode))
                            return;
                        // Clears the old highlight like the other cells, but this handler neither
                        // highlights the package cell nor changes ProductID.
                        if (ProductsAdapter.this.selectedView != null) {
                            ((ViewProductHolder) (ProductsAdapter.this.selectedView.getTag())).lit_quantity.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryAction));
                            ((ViewProductHolder) (ProductsAdapter.this.selectedView.getTag())).lit_user_discount.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryAction));
                        }

                        // Column 1 marks the package cell as active on this row.
                        ProductsAdapter.this.selectedView = view;
                        ProductsAdapter.this.selected_column = 1;

                        // A vertical, wrap-content container that becomes the dialog's only
                        // content.
                        LinearLayout lila_packages = new LinearLayout(v.getContext());
                        lila_packages.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        lila_packages.setOrientation(LinearLayout.VERTICAL);

                        ArrayNode array_packages = (ArrayNode) v.getTag();
                        if (array_packages != null) {
                            // counter gives each package row its index into array_packages, stored
                            // as the row's tag so the row click can find the matching node.
                            int counter = 0;
                            for (JsonNode package_node : array_packages) {
                                View convertView = mInflater.inflate(R.layout.row_view_package, lila_packages, false);

                                TextView tv1 = (TextView) convertView.findViewById(R.id.lbl_x);
                                tv1.setText("x");
                                TextView tv2 = (TextView) convertView.findViewById(R.id.lbl_quantity);
                                // Each row shows "x", the package quantity and the package code; a
                                // node missing either key makes get() return null, and the
                                // exception is logged.
                                tv2.setText(package_node.get("package_quantity").asText());
                                TextView tv3 = (TextView) convertView.findViewById(R.id.lbl_title);
                                tv3.setText(package_node.get("package_code").asText());
                                convertView.setTag(counter++);

                                convertView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View vw) {
                                        try {
                                            // The row's index tag picks the package; the array is
                                            // read again from the label's tag, so the handler sees
                                            // its current state.
                                            int row_counter = (int) vw.getTag();
                                            ArrayNode array_packages1 = (ArrayNode) v.getTag();
                                            Double selected_package_quantity = array_packages1.get(row_counter).get("package_quantity").asDouble();
                                            // Quantity and stock come from the tags on
                                            // lit_quantity and lit_stock, found inside the view
                                            // two levels above the package label; a missing tag
                                            // counts as 0.
                                            Double selected_quantity = ((ViewGroup) v.getParent().getParent()).findViewById(R.id.lit_quantity).getTag() != null ? (Double) ((ViewGroup) v.getParent().getParent()).findViewById(R.id.lit_quantity).getTag() : 0D;
                                            Double selected_stock_quantity = ((ViewGroup) v.getParent().getParent()).findViewById(R.id.lit_stock).getTag() != null ? (Double) ((ViewGroup) v.getParent().getParent()).findViewById(R.id.lit_stock).getTag() : 0D;
                                            // OUT_OF_STOCK_ARTICLES_IN_ORDER decides the stock
                                            // rule, which applies only when a quantity above 0 is
                                            // set. Value 1 only warns and still applies the
                                            // choice; value 2 refuses and returns with the dialog
                                            // still open. For example, a quantity of 3 with
                                            // package size 12 needs 36, so against a stock of 30,
                                            // mode 1 warns and applies the choice while mode 2
                                            // refuses.
                                            if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 1 && selected_quantity > 0 && (selected_quantity * selected_package_quantity) > selected_stock_quantity) {
                                                Notifications.showNotification(context, "", context.getString(R.string.couldnt_order_article_more_than_stock), 2);
                                            }
                                            if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 2 && selected_quantity > 0 && (selected_quantity * selected_package_quantity) > selected_stock_quantity) {
                                                Notifications.showNotification(context, "", context.getString(R.string.couldnt_order_article), 2);
                                                return;
                                            } else {

                                                // The loop leaves exactly one node marked selected.
                                                // For example, with three packages and index 1
                                                // chosen, the flags become false, true, false.
                                                for (int i = 0; i < array_packages1.size(); i++) {
                                                    ((ObjectNode) array_packages1.get(i)).put("selected", i == row_counter);
                                                }

                                                // Writes the marked array back to the label's tag,
                                                // so the next tap on the cell lists packages with
                                                // the new flags.
                                                v.setTag(array_packages1);

                                                // Broadcasts the chosen package node under
                                                // "PRODUCT_PACKAGE_SELECTED".
                                                Common.send_broadcast("PRODUCT_PACKAGE_SELECTED", array_packages1.get(row_counter), null);
                                                boolean found = false;
                                                // alert is assigned before the dialog is shown
                                                // below, so when a row can be clicked it already
                                                // refers to this dialog; the dialog is dismissed
                                                // only if it is still showing.
                                                if (ProductsAdapter.this.alert != null) {
                                                    found = true;
                                                }
                                                if (found & ProductsAdapter.this.alert.isShowing()) {
                                                    ProductsAdapter.this.alert.dismiss();
                                                }
                                            }
                                        } catch (Exception ex) {
                                            optimus.AddError("ProductsAdapter row click", ex.getMessage(), ex);
                                        }
                                    }
                                });
                                lila_packages.addView(convertView);
                            }
                        }

                        // Builds the dialog from the row's context, using the package list as its
                        // whole content.
                        AlertDialog.Builder alertdialogbBuilder = new AlertDialog.Builder(view.getContext());
                        alertdialogbBuilder.setView(lila_packages);
                        //Creating an alert dialog.
                        ProductsAdapter.this.alert = alertdialogbBuilder.create();
                        // The title is removed before show, because window features have to be
                        // requested before the dialog's content is installed.
                        ProductsAdapter.this.alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        //Displaying alert dialog on the screen
                        ProductsAdapter.this.alert.show();
                    } catch (Exception ex) {
                        optimus.AddError("ProductsAdapter lit_package click", ex.getMessage(), ex);
                    }
                }
            });
            // Makes this row's discount cell the current selection, using the same step and order
            // gates as the quantity cell plus one more rule.
            holder.lit_user_discount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!Common.check_is_current_step(6)
                                && !Common.check_is_current_step(4)) {
                            return;
                        }
                        if(optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder()==null) return;
                        // With DISCOUNT_TYPE 7, a product already in the order with a client
                        // discount above 0 keeps that discount, and its cell cannot be selected.
                        if (optimus.getUser_2().DISCOUNT_TYPE == 7 && optimus.getOrder() != null) {
                            OrderItem item_current_order = optimus.getOrder().getItem(holder.ID);
                            if (item_current_order != null && item_current_order.ClientDiscountPercentage > 0) {
                                return;
                            }
                        }
                        if (ProductsAdapter.this.selectedView != null) {
                            ((ViewProductHolder) (ProductsAdapter.this.selectedView.getTag())).lit_quantity.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryAction));
                            ((ViewProductHolder) (ProductsAdapter.this.selectedView.getTag())).lit_user_discount.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryAction));
                        }
                        // Shows the host fragment's ll_numbers, the same as a quantity selection
                        // does.
                        if (mFragment instanceof MandatoryAssortmentFragment) {
                            ((MandatoryAssortmentFragment) mFragment).ll_numbers.setVisibility(View.VISIBLE);
                        }
                        if (mFragment instanceof RecommendedAssortmentFragment) {
                            ((RecommendedAssortmentFragment) mFragment).ll_numbers.setVisibility(View.VISIBLE);
                        }
                        if (mFragment instanceof StoreCheckAssortmentFragment) {
                            ((StoreCheckAssortmentFragment) mFragment).ll_numbers.setVisibility(View.VISIBLE);
                        }
                        if (mFragment instanceof NextBestSKUAssortmentFragment) {
                            ((NextBestSKUAssortmentFragment) mFragment).ll_numbers.setVisibility(View.VISIBLE);
                        }
                        holder.lit_user_discount.setTextColor(mContext.getResources().getColor(R.color.color_selected));

                        ProductsAdapter.this.selectedView = view;
                        // Column 2 marks the discount cell as active, and ProductID records which
                        // product it belongs to.
                        ProductsAdapter.this.selected_column = 2;
                        ProductsAdapter.this.ProductID = holder.ID;
                        InputMethodManager imm = (InputMethodManager) mFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        //check if no view has focus:
                        if (((AppCompatActivity) mContext).getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(((AppCompatActivity) mContext).getCurrentFocus().getWindowToken(), 0);
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ProductsAdapter lit_user_discount click", ex.getMessage(), ex);
                    }
                }
            });
            // A tap on the rest of the row opens a product dialog seeded with this product's id,
            // zero price, discount and quantity, custom set to false and an empty note.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Reads the holder back from the clicked row's tag, which is the one
                        // stored at the end of newView.
                        ViewProductHolder holder = (ViewProductHolder) v.getTag();

                        ObjectNode object = JsonNodeFactory.instance.objectNode();
                        object.put("ProductID", holder.ID);
                        object.put("Price_WS", 0.0);
                        object.put("UserDiscountPercentage", 0.0);
                        object.put("Quantity", 0.0);
                        object.put("custom", false);
                        object.put("Note", "");
                        // ORDER_MODEL 3 uses the quantity_and_distributors dialog and any other
                        // value uses the normal one; both receive the same seed object and the
                        // same kind of callback.
                        if(optimus.getUser_2().ORDER_MODEL!=3) {
                            DialogProduct dialog = new DialogProduct();
                            dialog.showDialog(mContext, object, new callBackFunction() {
                                @Override
                                public void reload() {
                                    // When the dialog calls reload, the hosting assortment
                                    // fragment's isScrollCompleted is run.
                                    if (mFragment instanceof MandatoryAssortmentFragment) {
                                        ((MandatoryAssortmentFragment) mFragment).isScrollCompleted();
                                    }
                                    if (mFragment instanceof RecommendedAssortmentFragment) {
                                        ((RecommendedAssortmentFragment) mFragment).isScrollCompleted();
                                    }
                                    if (mFragment instanceof StoreCheckAssortmentFragment) {
                                        ((StoreCheckAssortmentFragment) mFragment).isScrollCompleted();
                                    }
                                    if (mFragment instanceof NextBestSKUAssortmentFragment) {
                                        ((NextBestSKUAssortmentFragment) mFragment).isScrollCompleted();
                                    }
                                }
                            });
                        }else{
                            ba.optimus.helpers.products.quantity_and_distributors.DialogProduct dialog = new ba.optimus.helpers.products.quantity_and_distributors.DialogProduct();
                            dialog.showDialog(mContext, object, new callBackFunction() {
                                @Override
                                public void reload() {
                                    if (mFragment instanceof MandatoryAssortmentFragment) {
                                        ((MandatoryAssortmentFragment) mFragment).isScrollCompleted();
                                    }
                                    if (mFragment instanceof RecommendedAssortmentFragment) {
                                        ((RecommendedAssortmentFragment) mFragment).isScrollCompleted();
                                    }
                                    if (mFragment instanceof StoreCheckAssortmentFragment) {
                                        ((StoreCheckAssortmentFragment) mFragment).isScrollCompleted();
                                    }
                                    if (mFragment instanceof NextBestSKUAssortmentFragment) {
                                        ((NextBestSKUAssortmentFragment) mFragment).isScrollCompleted();
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ProductsAdapter Item click", ex.getMessage(), ex);
                    }
                }
            });
            // ll_click_area is shown only if an order exists when the row is inflated; bindView
            // does not revisit this, so a recycled row keeps the state from its creation.
            if (optimus.getOrder() != null) {
                holder.ll_click_area.setVisibility(View.VISIBLE);
            } else {
                holder.ll_click_area.setVisibility(View.GONE);
            }
            // The holder is attached last; bindView and the row click read it back, and if
            // anything above throws, the row is returned without it.
            view.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("ProductsAdapter newView", ex.getMessage(), ex);
        }
        // The inflated row is returned even after a logged failure, so the list still receives a
        // view.
        return view;
    }

}
