/*
 * Shows one row per product in a mandatory-assortment list backed by a database cursor, and lets
 * the user act on a row while an order is being built. newView inflates the row, caches the
 * cursor's column indexes, stores a ViewProductHolder as the row's tag and wires every click
 * handler. Which panels show is set from a JSON settings object read from SharedPreferences.
 * bindView reuses that holder, writes the name, code and barcode from the cursor and resets every
 * other field to a blank state. The click handlers share selectedView, selected_column, ProductID
 * and alert, and each handler clears the previous row's highlight before it marks a new one.
 */
package ba.optimus.adapters.Products.assortment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.products.ProductsFragment;
import ba.optimus.fragments.products.assortment.ProductMandatoryAssortmentFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.ViewProductHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.products.normal.DialogProduct;
import ba.optimus.interfaces.callBackFunction;
import ba.optimus.models.OrderItem;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A CursorAdapter creates views through newView only when it has no view to recycle, so the
 * listeners and holder set there stay with the view. bindView runs for every row, including
 * recycled ones, and must reset anything a previous product left behind.
 */
public class MandatoryAssortmentAdapter extends CursorAdapter {
    /**
     * Row whose quantity or discount text is highlighted red. Each handler turns that row's text
     * back to dark before it picks a new row, and bindView sets it to null.
     */
    public View selectedView = null;
    /**
     * Which field of selectedView is active: 0 for quantity, 1 for package, 2 for user discount.
     */
    public int selected_column = 0;
    /**
     * Product ID of the selected row, taken from holder.ID. It is 0 when no row is selected.
     */
    public Long ProductID = 0l;
    /**
     * The package chooser dialog, kept in a field so a package row's click handler can close it.
     * Each new chooser replaces it.
     */
    AlertDialog alert = null;
    LayoutInflater mInflater;
    private Context mContext;
    private Fragment mFragment;
    /**
     * Cursor column indexes. They are filled once in newView and read in bindView.
     */
    private int m_id;
    private int mProductID;
    private int mName;
    private int mCode;
    private int mBarcode;
    /**
     * Starts as an empty object, so every has() check fails and the layout's own visibility stays
     * if the stored settings cannot be read.
     */
    private JsonNode product_list_mode = JsonNodeFactory.instance.objectNode();

    public MandatoryAssortmentAdapter(Context context, Cursor c, Fragment frag) {
        super(context, c);
        mContext = context;
        mFragment = frag;
        mInflater = LayoutInflater.from(context);
        try {
            SharedPreferences SP = context.getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
            // A missing key gives "{}", which parses to an empty object. A parse error is
            // swallowed and the empty default stays.
            product_list_mode = optimus.mapperTemp.readTree(SP.getString("product_list_mode", "{}"));
        } catch (Exception e) {

        }
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        final View v = mInflater.inflate(R.layout.item_mandatory_assortment_product, parent, false);
        try {
            // Zero means the indexes have not been read yet. If "_id" is column 0, this block runs
            // again for each new view and finds the same indexes.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mProductID = cursor.getColumnIndex("product_id");
                mName = cursor.getColumnIndex("name");
                mCode = cursor.getColumnIndex("code");
                mBarcode = cursor.getColumnIndex("barcode");
            }
            final ViewProductHolder holder = new ViewProductHolder();
            holder.lit_stock = v.findViewById(R.id.lit_stock);
            holder.lit_sup_title = v.findViewById(R.id.lit_sup_title);
            holder.lit_title = v.findViewById(R.id.lit_title);
            holder.lit_total = v.findViewById(R.id.lit_total);
            holder.lit_user_discount = v.findViewById(R.id.lit_user_discount);
            holder.lit_quantity = v.findViewById(R.id.lit_quantity);
            holder.lit_package = v.findViewById(R.id.lit_package);
            holder.lit_last_order_date = v.findViewById(R.id.lit_last_order_date);
            holder.lit_last_order_date_count = v.findViewById(R.id.lit_last_order_date_count);
            holder.lit_last_order_quantity = v.findViewById(R.id.lit_last_order_quantity);
            holder.lit_price_rt = v.findViewById(R.id.lit_price_rt);
            holder.lit_price_rt_with_discount = v.findViewById(R.id.lit_price_rt_with_discount);
            holder.lit_price_ws = v.findViewById(R.id.lit_price_ws);
            holder.lit_price_ws_with_discount = v.findViewById(R.id.lit_price_ws_with_discount);
            holder.lit_action = v.findViewById(R.id.lit_action);
            holder.lit_client_price = v.findViewById(R.id.lit_client_price);
            holder.ll_orders = v.findViewById(R.id.ll_orders);
            holder.ll_pricing = v.findViewById(R.id.ll_pricing);
            holder.ll_discounts = v.findViewById(R.id.ll_discounts);
            holder.ll_click_area = v.findViewById(R.id.ll_click_area);
            holder.ll_image = v.findViewById(R.id.ll_image);
            holder.ll_available_packages = v.findViewById(R.id.ll_available_packages);
            // A user whose maximum discount is 0 never sees the discount field.
            if (optimus.currentUser.MAX_DISCOUNT == 0)
                holder.lit_user_discount.setVisibility(View.GONE);
            holder.img = v.findViewById(R.id.img);
            // Each flag changes a panel only when its key is present. A key that is absent leaves
            // the visibility from the layout.
            if (product_list_mode != null) {
                if (product_list_mode.has("show_image")) {
                    if (product_list_mode.get("show_image").asBoolean())
                        holder.ll_image.setVisibility(View.VISIBLE);
                    else
                        holder.ll_image.setVisibility(View.GONE);
                }
                if (product_list_mode.has("show_price")) {
                    if (product_list_mode.get("show_price").asBoolean())
                        holder.ll_pricing.setVisibility(View.VISIBLE);
                    else
                        holder.ll_pricing.setVisibility(View.GONE);
                }
                if (product_list_mode.has("show_orders")) {
                    if (product_list_mode.get("show_orders").asBoolean())
                        holder.ll_orders.setVisibility(View.VISIBLE);
                    else
                        holder.ll_orders.setVisibility(View.GONE);
                }
                // The discounts panel follows its flag only for users with
                // SHOW_PRICE_QUANTITY_RANGE set.
                if (product_list_mode.has("show_discounts") && optimus.getUser_2().SHOW_PRICE_QUANTITY_RANGE) {
                    if (product_list_mode.get("show_discounts").asBoolean())
                        holder.ll_discounts.setVisibility(View.VISIBLE);
                    else
                        holder.ll_discounts.setVisibility(View.GONE);
                }
                if (product_list_mode.has("show_available_packages")) {
                    if (product_list_mode.get("show_available_packages").asBoolean())
                        holder.ll_available_packages.setVisibility(View.VISIBLE);
                    else
                        holder.ll_available_packages.setVisibility(View.GONE);
                }
            }
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        // The image's content description holds an image record ID as text. A
                        // blank description does nothing.
                        if (holder.img.getContentDescription() != null && !holder.img.getContentDescription().equals("")) {
                            Bundle args = new Bundle();
                            // Non-numeric text throws NumberFormatException here, which is caught
                            // and logged below.
                            args.putLong("_id", Long.parseLong(holder.img.getContentDescription().toString()));
                            Fragment fr = new ImageFragment();
                            fr.setArguments(args);
                            FragmentTransaction ft = ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction();
                            // The image fragment is added over fragment_main and put on the back
                            // stack, so Back removes it and shows the list again.
                            ft.add(R.id.fragment_main, fr, "imageFragment")
                                    .addToBackStack(null).commit();
                        }
                    } catch (Exception e) {
                        optimus.AddError("ProductsAdapter img setOnClickListener", e.getMessage(), e);
                    }
                }
            });
            //quantity click event
            holder.lit_quantity.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Quantity editing works only while the current step is 6, 78 or
                                // 79.
                                if (!Common.check_is_current_step(6) && !Common.check_is_current_step(78) && !Common.check_is_current_step(79))
                                    return;
                                // When category filters are on, editing needs an open order.
                                if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() == null)
                                    return;
                                if (selectedView != null) {
                                    ((ViewProductHolder) selectedView.getTag()).lit_quantity.setTextColor(context.getResources().getColor(R.color.text_dark));
                                    ((ViewProductHolder) selectedView.getTag()).lit_user_discount.setTextColor(context.getResources().getColor(R.color.text_dark));
                                }
                                // Only this fragment type gets the number pad. For any other
                                // fragment the old highlight is still cleared, but nothing new is
                                // selected.
                                if (mFragment instanceof ProductMandatoryAssortmentFragment) {
                                    ((ProductMandatoryAssortmentFragment) mFragment).ll_numbers.setVisibility(View.VISIBLE);
                                    holder.lit_quantity.setTextColor(mContext.getResources().getColor(R.color.status_red));
                                    selectedView = v;
                                    selected_column = 0;
                                    ProductID = holder.ID;
                                    // The soft keyboard is hidden so the on-screen number pad is
                                    // used for input. This is skipped when nothing has focus,
                                    // because there is no window token.
                                    InputMethodManager imm = (InputMethodManager) mFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if (((AppCompatActivity) mContext).getCurrentFocus() != null)
                                        imm.hideSoftInputFromWindow(((AppCompatActivity) mContext).getCurrentFocus().getWindowToken(), 0);
                                }
                            } catch (Exception b) {
                                optimus.AddError("ProductsAdapter lit_quantity click", b.getMessage(), b);
                            }
                        }
                    });
            // package selection event
            holder.lit_package.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            try {

                                if (!Common.check_is_current_step(6) && !Common.check_is_current_step(78) && !Common.check_is_current_step(79))
                                    return;
                                // The package label's tag must be an ArrayNode of package objects
                                // with package_quantity and package_code. Any other tag makes the
                                // click do nothing.
                                if (view.getTag() == null || !(view.getTag() instanceof ArrayNode))
                                    return;

                                if (selectedView != null) {
                                    ((ViewProductHolder) selectedView.getTag()).lit_quantity.setTextColor(context.getResources().getColor(R.color.text_dark));
                                    ((ViewProductHolder) selectedView.getTag()).lit_user_discount.setTextColor(context.getResources().getColor(R.color.text_dark));
                                }
                                // The package column is recorded as the selection only under
                                // ProductsFragment.
                                if (mFragment instanceof ProductsFragment) {
                                    selectedView = v;
                                    selected_column = 1;
                                }
                                // Builds a vertical list with one row per package, each shown as
                                // quantity, "x", code.
                                LinearLayout container = new LinearLayout(view.getContext());
                                ViewGroup.LayoutParams llp = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                container.setLayoutParams(llp);
                                container.setOrientation(LinearLayout.VERTICAL);
                                ArrayNode packages = (ArrayNode) view.getTag();
                                if (packages != null) {
                                    int i = 0;
                                    for (final JsonNode package_ : packages) {
                                        final View view_ = mInflater.inflate(R.layout.item_list_row, container, false);
                                        TextView lit_sep = view_.findViewById(R.id.lit_sep);
                                        lit_sep.setText("x");
                                        TextView lit_table_quantity = view_.findViewById(R.id.lit_table_quantity);
                                        lit_table_quantity.setText(package_.get("package_quantity").asText());
                                        TextView lit_table_code = view_.findViewById(R.id.lit_table_code);
                                        lit_table_code.setText(package_.get("package_code").asText());
                                        // The row's position is stored as its tag, so its click
                                        // handler can find the matching package in the array.
                                        view_.setTag(i);
                                        view_.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view1) {
                                                try {
                                                    int index = (int) view1.getTag();
                                                    // The array is read again from the label's tag when
                                                    // the row is clicked, so it reflects the latest
                                                    // selection flags.
                                                    ArrayNode packages = (ArrayNode) view.getTag();
                                                    Double doubleValue = packages.get(index).get("package_quantity").asDouble();
                                                    Double quantity = 0.0;
                                                    // The product row is two parents above the package
                                                    // label, and its quantity label's tag holds the
                                                    // ordered quantity as a Double. No tag means 0.
                                                    if (((ViewGroup) view.getParent().getParent()).findViewById(R.id.lit_quantity).getTag() != null)
                                                        quantity = (Double) ((ViewGroup) view.getParent().getParent()).findViewById(R.id.lit_quantity).getTag();
                                                    Double stock_quantity = 0.0;
                                                    // The stock label's tag is the stock on hand. No tag
                                                    // means 0.
                                                    if (((ViewGroup) view.getParent().getParent()).findViewById(R.id.lit_stock).getTag() != null)
                                                        stock_quantity = (Double) ((ViewGroup) view.getParent().getParent()).findViewById(R.id.lit_stock).getTag();

                                                    // Setting 1 only warns when the quantity in the
                                                    // chosen unit would exceed stock. For example, with
                                                    // package_quantity 12, quantity 3 and stock 30, 36
                                                    // is more than 30: a warning is shown and the
                                                    // selection still goes ahead.
                                                    if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 1 && quantity > 0 && (quantity * doubleValue) > stock_quantity)
                                                        Notifications.showNotification(context, "", context.getString(R.string.out_of_stock_warning), 2);
                                                    // Setting 2 refuses the same case and returns before
                                                    // any package is marked selected. A quantity of 0 is
                                                    // never checked against stock.
                                                    if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 2 && quantity > 0 && (quantity * doubleValue) > stock_quantity) {
                                                        Notifications.showNotification(context, "", context.getString(R.string.out_of_stock_quantity_refused), 2);
                                                        return;
                                                    }
                                                    // Marks exactly the clicked package as selected and
                                                    // clears the flag on all the others.
                                                    for (int i = 0; i < packages.size(); i++) {
                                                        ObjectNode row = (ObjectNode) packages.get(i);
                                                        row.put("selected", i == index);
                                                    }
                                                    // The changed array is stored on the label again, so
                                                    // the next chooser opens with the new flags.
                                                    view.setTag(packages);
                                                    // Announces the chosen package object to any
                                                    // receiver of PRODUCT_PACKAGE_SELECTED.
                                                    Common.send_broadcast("PRODUCT_PACKAGE_SELECTED", packages.get(index), null);
                                                    boolean ai_alert_is_showing = false;
                                                    if (alert != null)
                                                        ai_alert_is_showing = true;


                                                    // Closes the chooser after a package is picked.
                                                    if (alert.isShowing() & ai_alert_is_showing)
                                                        alert.dismiss();
                                                } catch (Exception b) {
                                                    optimus.AddError("ProductsAdapter row click", b.getMessage(), b);
                                                }
                                            }
                                        });
                                        container.addView(view_);
                                        i++;
                                    }
                                }
                                // The dialog is built only after all package rows are added, and
                                // alert is replaced so row clicks close this new dialog.
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext());
                                dialogBuilder.setView(container);
                                alert = dialogBuilder.create();
                                // Removes the title bar so the dialog shows only the package list.
                                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                alert.show();
                            } catch (Exception b) {
                                optimus.AddError("ProductsAdapter lit_package click", b.getMessage(), b);
                            }
                        }
                    });
            //user discount event
            holder.lit_user_discount.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // The same step and open-order rules as quantity editing apply.
                                if (!Common.check_is_current_step(6) && !Common.check_is_current_step(78) && !Common.check_is_current_step(79))
                                    return;
                                if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() == null)
                                    return;
                                // With discount type 7, a product that already has a client
                                // discount in the order cannot have a user discount entered.
                                if (optimus.getUser_2().DISCOUNT_TYPE == 7 && optimus.getOrder() != null) {
                                    OrderItem orderItem = optimus.getOrder().getItem(holder.ID);
                                    if (orderItem != null && orderItem.ClientDiscountPercentage > 0)
                                        return;
                                }
                                if (selectedView != null) {
                                    ((ViewProductHolder) selectedView.getTag()).lit_quantity.setTextColor(context.getResources().getColor(R.color.text_dark));
                                    ((ViewProductHolder) selectedView.getTag()).lit_user_discount.setTextColor(context.getResources().getColor(R.color.text_dark));
                                }
                                // Discount editing opens the number pad only under
                                // ProductsFragment.
                                if (mFragment instanceof ProductsFragment) {
                                    ((ProductsFragment) mFragment).ll_numbers.setVisibility(View.VISIBLE);
                                    holder.lit_user_discount.setTextColor(mContext.getResources().getColor(R.color.status_red));
                                    selectedView = v;
                                    selected_column = 2;
                                    ProductID = holder.ID;
                                    // Hides the soft keyboard, as in the quantity handler.
                                    InputMethodManager imm = (InputMethodManager) mFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if (((AppCompatActivity) mContext).getCurrentFocus() != null)
                                        imm.hideSoftInputFromWindow(((AppCompatActivity) mContext).getCurrentFocus().getWindowToken(), 0);
                                }
                            } catch (Exception b) {
                                optimus.AddError("ProductsAdapter lit_user_discount click", b.getMessage(), b);
                            }
                        }
                    });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // The clicked view is the row itself, so its tag is the holder set at the
                        // end of newView.
                        ViewProductHolder holder = (ViewProductHolder) view.getTag();
                        // Builds an empty order line for the product: zero price, discount and
                        // quantity, not custom, with an empty note. The product dialog takes it as
                        // its starting values.
                        ObjectNode item = JsonNodeFactory.instance.objectNode();
                        item.put("ProductID", holder.ID);
                        item.put("Price_WS", 0.0);
                        item.put("UserDiscountPercentage", 0.0);
                        item.put("Quantity", 0.0);
                        item.put("custom", false);
                        item.put("Note", "");
                        // Order model 3 uses the quantity-and-distributors product dialog. Every
                        // other model uses the normal one.
                        if (optimus.getUser_2().ORDER_MODEL != 3)
                            new DialogProduct().showDialog(mContext, item, new callBackFunction() {
                                @Override
                                public void reload() {
                                    // After the dialog saves, the list fragment is asked to check
                                    // its scroll state.
                                    if (mFragment instanceof ProductMandatoryAssortmentFragment)
                                        ((ProductMandatoryAssortmentFragment) mFragment).isScrollCompleted();
                                }
                            });
                        else
                            new ba.optimus.helpers.products.quantity_and_distributors.DialogProduct().showDialog(mContext, item, new callBackFunction() {
                                @Override
                                public void reload() {
                                    if (mFragment instanceof ProductMandatoryAssortmentFragment)
                                        ((ProductMandatoryAssortmentFragment) mFragment).isScrollCompleted();
                                }
                            });
                    } catch (Exception b) {
                        optimus.AddError("ProductsAdapter Item click", b.getMessage(), b);
                    }
                }
            });
            v.findViewById(R.id.lit_remove_order).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The holder is read from the row view v, not from the remove button.
                    final ViewProductHolder tag = (ViewProductHolder) v.getTag();
                    // A confirmation is shown when there is no open order or the product is
                    // already in the order. Otherwise the row is removed at once.
                    if (optimus.getOrder() == null || optimus.getOrder().getItem(tag.ID) != null) {
                        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_confirm);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // Clears the dim so the list stays visible behind the transparent
                        // confirmation dialog.
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.dialog_title_notice);
                        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.dialog_text_are_you_sure);
                        ((TextView) dialog.findViewById(R.id.lit_accept)).setText(R.string.action_yes);
                        ((TextView) dialog.findViewById(R.id.lit_reject)).setText(R.string.action_cancel_dialog);

                        dialog.findViewById(R.id.lit_accept).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((ProductMandatoryAssortmentFragment) mFragment).removeItem(tag.ID);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.lit_reject).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel only closes the dialog and keeps the row.
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else
                        ((ProductMandatoryAssortmentFragment) mFragment).removeItem(tag.ID);
                }
            });
            // The click area and remove button show only if an order was open when the row was
            // inflated. Recycled rows keep that state, because bindView does not change it.
            if (optimus.getOrder() != null) {
                holder.ll_click_area.setVisibility(View.VISIBLE);
                holder.ll_click_area.findViewById(R.id.lit_remove_order).setVisibility(View.VISIBLE);
            } else {
                holder.ll_click_area.setVisibility(View.GONE);
                holder.ll_click_area.findViewById(R.id.lit_remove_order).setVisibility(View.GONE);
            }
            // The holder is stored last, so an exception earlier in newView leaves the row without
            // a tag. bindView then fails on the null holder and logs the error.
            v.setTag(holder);
        } catch (Exception e) {
            optimus.AddError("ProductsAdapter newView", e.getMessage(), e);
        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            // Binding any row clears the selection, so scrolling or refreshing the list drops the
            // active field.
            selectedView = null;
            ProductID = 0l;
            final ViewProductHolder holder = (ViewProductHolder) view.getTag();
            // Uses the column indexes cached in newView.
            String Name = cursor.getString(mName);
            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mProductID);
            // HTML rendering turns the &nbsp; entities into non-breaking spaces that separate the
            // code from the barcode.
            holder.lit_sup_title.setText(Html.fromHtml(cursor.getString(mCode) + " &nbsp;&nbsp;&nbsp; " + cursor.getString(mBarcode)));
            holder.lit_title.setText(Name);
            // The stock, quantity, package and discount fields are reset because this view may
            // still show a previous product's values.
            holder.lit_stock.setText("");
            holder.lit_stock.setTag(0);
            holder.lit_quantity.setText("0");
            holder.lit_package.setText("");
            holder.lit_user_discount.setText("-0%");
            // Undoes any red highlight a previous selection left on this recycled row.
            holder.lit_quantity.setTextColor(context.getResources().getColor(R.color.text_dark));
            holder.lit_package.setTextColor(context.getResources().getColor(R.color.text_dark));
            holder.lit_user_discount.setTextColor(context.getResources().getColor(R.color.text_dark));
            holder.lit_last_order_date.setText("");
            holder.lit_last_order_quantity.setText("");
            holder.lit_total.setText("");
            holder.lit_price_ws.setText("");
            holder.lit_price_ws_with_discount.setText("");
            holder.lit_price_rt.setText("");
            holder.lit_price_rt_with_discount.setText("");
            holder.lit_last_order_date_count.setText("");
            holder.lit_last_order_date_count.setBackgroundColor(mContext.getResources().getColor(R.color.background_white));
            holder.ll_click_area.setBackgroundColor(mContext.getResources().getColor(R.color.row_background_light));
            // The image tag and bitmap are cleared so an earlier product's picture does not show.
            holder.img.setTag(null);
            holder.img.setImageBitmap(null);
            // Dynamic rows from the previous product are removed, so they do not pile up on reuse.
            holder.ll_discounts.removeAllViews();
            holder.ll_available_packages.removeAllViews();
            // The action and client price labels start hidden for every bound row.
            holder.lit_action.setVisibility(View.GONE);
            holder.lit_client_price.setVisibility(View.GONE);

        } catch (Exception e) {
            optimus.AddError("ProductsAdapter bindView", e.getMessage(), e);
        }
    }
}
