/*
 * Binds product rows from a database cursor into a list, keeping each row's child views in a
 * ViewProductHolder stored as the row's tag. newView inflates a row once, resolves the cursor
 * column indices and applies the show_* switches read from the saved product_list_mode preference.
 * It also wires the click handlers. bindView then fills in name, IDs and code/barcode and resets
 * every other field of the recycled row to a blank default. Clicks on the quantity, package or
 * discount cell record the chosen row in the shared selectedView and selected_column fields, and
 * the quantity and discount cells also set ProductID; bindView clears this selection on every
 * bind. A package click opens a dialog whose rows mark one package selected and broadcast it, and
 * a click on the whole row opens a product dialog picked by the user's order model.
 */
package ba.optimus.adapters.Products;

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
import ba.optimus.fragments.products.ProductsFragment;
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

import java.util.Iterator;

/**
 * One adapter instance serves every row, so the public selection fields below describe at most one
 * selected row across the whole list at any time.
 */
public class ProductsAdapter extends CursorAdapter {
    /**
     * Row view whose quantity or discount cell is highlighted. The click handlers restore its text
     * colours to black70 before another row is selected, and bindView sets it back to null.
     */
    public View selectedView = null;
    /**
     * Which cell of the selected row was clicked: 0 for quantity, 1 for package and 2 for user
     * discount, as set by the matching click handlers.
     */
    public int selected_column = 0;
    /**
     * Product ID of the row last picked through the quantity or discount cell. The package cell
     * leaves it unchanged, and bindView resets it to 0.
     */
    public Long ProductID = 0L;
    /**
     * Latest package-choice dialog. Each package click replaces it, and a tap on a package row
     * dismisses whichever dialog it holds at that moment.
     */
    AlertDialog alert = null;
    LayoutInflater mInflater;
    private Context mContext;
    private Fragment mFragment;
    /**
     * Cursor column indices for name, product_id, code, barcode and _id, resolved in newView and
     * reused by bindView for every row.
     */
    private int mName;
    private int mProductID;
    private int mCode;
    private int mBarcode;
    private int m_id;
    /**
     * Display switches parsed from preferences. It starts as an empty object, so if the preference
     * read fails newView finds no keys and keeps the layout's default visibility.
     */
    private JsonNode product_list_mode = JsonNodeFactory.instance.objectNode();


    /**
     * Stores the context and fragment used by the click handlers. The context is later cast to
     * AppCompatActivity for fragment transactions and focus lookups, so those handlers need it to
     * be one.
     */
    public ProductsAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);
        mContext = context;
        mFragment = fragment;
        mInflater = LayoutInflater.from(context);

        try {
            SharedPreferences prefs = context.getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
            // A missing preference yields "{}", which parses to an empty object. On any parse
            // exception the empty catch leaves the initial empty default in place.
            product_list_mode = optimus.mapperTemp.readTree(prefs.getString("product_list_mode", "{}"));
        } catch (Exception e) {

        }
    }

    //Kada se ucitava jos clanova na listu
    public void bindView(View view, Context context, Cursor cursor) {
        // The whole bind is wrapped so that any failure, such as a missing holder tag, is logged
        // through optimus.AddError instead of breaking the list.
        try {
            // Each bind drops the current selection, so any rebind, for example while scrolling,
            // clears selectedView and ProductID.
            selectedView = null;
            ProductID = 0L;

            // The holder was attached as the tag in newView and gives direct access to the row's
            // child views without further findViewById calls.
            ViewProductHolder holder = (ViewProductHolder) view.getTag();

            String name = cursor.getString(mName);

            // _id and product_id are kept on the holder. The quantity, discount and row click
            // handlers read holder.ID as the product ID.
            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mProductID);
            // Html.fromHtml turns the &nbsp; entities into fixed spacing between code and barcode.
            // Both cursor values are parsed as HTML too.
            holder.lit_sup_title.setText(Html.fromHtml(cursor.getString(mCode) + " &nbsp;&nbsp;&nbsp; " + cursor.getString(mBarcode)));
            holder.lit_title.setText(name);

            // Recycled views still show the previous product's values, so each text, tag, colour,
            // image and child list is reset here to a blank default.
            holder.lit_stock.setText("");
            // The stock tag is reset to 0. The package dialog reads this tag as the available
            // stock when checking a package choice.
            holder.lit_stock.setTag(0);
            holder.lit_quantity.setText("0");
            holder.lit_package.setText("");
            holder.lit_user_discount.setText("-0%");
            holder.lit_quantity.setTextColor(mContext.getResources().getColor(R.color.black70));
            holder.lit_package.setTextColor(mContext.getResources().getColor(R.color.black70));
            holder.lit_user_discount.setTextColor(mContext.getResources().getColor(R.color.black70));
            holder.lit_last_order_date.setText("");
            holder.lit_last_order_quantity.setText("");
            holder.lit_total.setText("");
            holder.lit_weigth.setText("");
            holder.lit_price_ws.setText("");
            holder.lit_price_ws_with_discount.setText("");
            holder.lit_price_rt.setText("");
            holder.lit_price_rt_with_discount.setText("");
            holder.lit_retail_action_title.setText("");
            holder.lit_last_order_date_count.setText("");
            // Backgrounds are reset as well, since ll_click_area and the last-order counter can
            // still carry a colour from the previous row.
            holder.lit_last_order_date_count.setBackgroundColor(mContext.getResources().getColor(R.color.greyDrawable));
            holder.ll_click_area.setBackgroundColor(mContext.getResources().getColor(R.color.colorWhite));
            // The image tag and bitmap are cleared so a reused row does not show the previous
            // product's picture.
            holder.img.setTag(null);
            holder.img.setImageBitmap(null);
            // The discount and package child lists are emptied so that entries for the former
            // product are not added to.
            holder.ll_discounts.removeAllViews();
            holder.ll_available_packages.removeAllViews();
            // The action, gratis and client price labels start hidden for each bound row.
            holder.lit_action.setVisibility(View.GONE);
            holder.lit_gratis.setVisibility(View.GONE);
            holder.lit_client_price.setVisibility(View.GONE);
        } catch (Exception ex) {
            optimus.AddError("ProductsAdapter bindView", ex.getMessage(), ex);
        }
    }

    //Kada se inicijalno ucitava lista
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with attachToRoot false, because the list attaches the returned row itself.
        final View v = mInflater.inflate(R.layout.product_item, parent, false);

        try {
            // Column indices are looked up once and cached in fields. 0 serves as the "not looked
            // up" marker, so if _id is the first column the lookup simply runs again with the same
            // result.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mProductID = cursor.getColumnIndex("product_id");
                mName = cursor.getColumnIndex("name");
                mCode = cursor.getColumnIndex("code");
                mBarcode = cursor.getColumnIndex("barcode");
            }
            // The holder collects every child view once so that bindView and the click handlers
            // can reuse them.
            final ViewProductHolder holder = new ViewProductHolder();

            holder.lit_stock = v.findViewById(R.id.lit_stock);
            holder.lit_sup_title = v.findViewById(R.id.lit_sup_title);
            holder.lit_title = v.findViewById(R.id.lit_title);
            holder.lit_total = v.findViewById(R.id.lit_total);
            holder.lit_user_discount = v.findViewById(R.id.lit_user_discount);
            holder.lit_quantity = v.findViewById(R.id.lit_quantity);
            holder.lit_package = v.findViewById(R.id.lit_package);
            holder.lit_weigth = v.findViewById(R.id.lit_weigth);
            holder.lit_last_order_date = v.findViewById(R.id.lit_last_order_date);
            holder.lit_last_order_date_count = v.findViewById(R.id.lit_last_order_date_count);
            holder.lit_last_order_quantity = v.findViewById(R.id.lit_last_order_quantity);
            holder.lit_price_rt = v.findViewById(R.id.lit_price_rt);
            holder.lit_price_rt_with_discount = v.findViewById(R.id.lit_price_rt_with_discount);
            holder.lit_price_ws = v.findViewById(R.id.lit_price_ws);
            holder.lit_price_ws_with_discount = v.findViewById(R.id.lit_price_ws_with_discount);
            holder.lit_retail_action_title = v.findViewById(R.id.lit_retail_action_title);
            holder.lit_action = v.findViewById(R.id.lit_action);
            holder.lit_gratis = v.findViewById(R.id.lit_gratis);
            holder.lit_client_price = v.findViewById(R.id.lit_client_price);
            holder.ll_orders = v.findViewById(R.id.ll_orders);
            holder.ll_pricing = v.findViewById(R.id.ll_pricing);
            holder.ll_discounts = v.findViewById(R.id.ll_discounts);
            holder.ll_click_area = v.findViewById(R.id.ll_click_area);
            holder.ll_image = v.findViewById(R.id.ll_image);
            holder.ll_available_packages = v.findViewById(R.id.ll_available_packages);
            holder.ll_retail_actions = v.findViewById(R.id.ll_retail_actions);


            // With a maximum discount of 0 the discount cell is hidden for the row's whole
            // lifetime, since bindView never makes it visible again.
            if (optimus.currentUser.MAX_DISCOUNT == 0) {
                holder.lit_user_discount.setVisibility(View.GONE);
            }


            holder.img = v.findViewById(R.id.img);


            // Each show_* key present in product_list_mode forces its section visible or hidden,
            // and an absent key leaves the layout's own visibility. For example,
            // {"show_image":false} hides only ll_image.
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


                // The discount ranges follow show_discounts only when the user setting
                // SHOW_PRICE_QUANTITY_RANGE is on. Otherwise the layout default stays.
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

                if (product_list_mode.has("show_retail_actions")) {
                    if (product_list_mode.get("show_retail_actions").asBoolean())
                        holder.ll_retail_actions.setVisibility(View.VISIBLE);
                    else
                        holder.ll_retail_actions.setVisibility(View.GONE);
                }

            }

            // An image click opens the picture in an ImageFragment. The content description must
            // hold a numeric id string, which is passed on as the _id argument.
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A null or empty description means there is no image id, so nothing
                        // opens.
                        if (holder.img.getContentDescription() != null && !holder.img.getContentDescription().equals("")) {
                            Bundle bundle = new Bundle();
                            // Long.parseLong throws on non-numeric text. The catch logs it and no
                            // fragment is shown.
                            bundle.putLong("_id", Long.parseLong(holder.img.getContentDescription().toString()));

                            ImageFragment fragment = new ImageFragment();
                            fragment.setArguments(bundle);

                            ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, fragment, "imageFragment").addToBackStack(null).commit();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ProductsAdapter img setOnClickListener", ex.getMessage(), ex);
                    }
                }
            });

            // A quantity click selects this row for quantity entry as column 0.
            holder.lit_quantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // Editing is allowed only while Common.check_is_current_step reports step
                        // 4 or step 6.
                        if (!Common.check_is_current_step(6) && !Common.check_is_current_step(4))
                            return;

                        // When category filtering is on, the quantity cell cannot be picked before
                        // an order exists.
                        if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() == null) {
                            return;
                        }


                        // The previous selection's highlight is removed first so that at most one
                        // cell is green.
                        if (selectedView != null) {
                            ((ViewProductHolder) selectedView.getTag()).lit_quantity.setTextColor(mContext.getResources().getColor(R.color.black70));
                            ((ViewProductHolder) selectedView.getTag()).lit_user_discount.setTextColor(mContext.getResources().getColor(R.color.black70));
                        }
                        // Selection and the ll_numbers panel are tied to ProductsFragment. In any
                        // other fragment the click only clears the old highlight.
                        if (mFragment instanceof ProductsFragment) {
                            ((ProductsFragment) mFragment).ll_numbers.setVisibility(View.VISIBLE);
                            holder.lit_quantity.setTextColor(mContext.getResources().getColor(R.color.green9));
                            selectedView = v;
                            selected_column = 0;
                            ProductID = holder.ID;

                            // The soft keyboard is closed while ll_numbers is shown. If no view
                            // has focus there is no window token to hide, so the call is skipped.
                            InputMethodManager imm = (InputMethodManager) ((ProductsFragment) mFragment).getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (((AppCompatActivity) mContext).getCurrentFocus() != null)
                                imm.hideSoftInputFromWindow(((AppCompatActivity) mContext).getCurrentFocus().getWindowToken(), 0);
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ProductsAdapter lit_quantity click", ex.getMessage(), ex);
                    }
                }
            });

            // A package click lists the product's packages in a dialog. The cell's tag must be an
            // ArrayNode of objects that each carry package_quantity and package_code.
            holder.lit_package.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        if (!Common.check_is_current_step(6) && !Common.check_is_current_step(4))
                            return;

                        // Without a package array there is nothing to choose, so the click is
                        // ignored.
                        if (view.getTag() == null || !(view.getTag() instanceof ArrayNode))
                            return;

                        if (selectedView != null) {
                            ((ViewProductHolder) selectedView.getTag()).lit_quantity.setTextColor(mContext.getResources().getColor(R.color.black70));
                            ((ViewProductHolder) selectedView.getTag()).lit_user_discount.setTextColor(mContext.getResources().getColor(R.color.black70));
                        }
                        // Package selection records column 1 but keeps ProductID, and it neither
                        // shows ll_numbers nor highlights a cell.
                        if (mFragment instanceof ProductsFragment) {
                            selectedView = v;
                            selected_column = 1;
                        }

                        // A vertical container built in code that holds one inflated package_item
                        // row per package.
                        LinearLayout linear = new LinearLayout(view.getContext());
                        LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.
                                LayoutParams.WRAP_CONTENT);
                        linear.setLayoutParams(lpr);
                        linear.setOrientation(LinearLayout.VERTICAL);


                        ArrayNode artikl_packages = (ArrayNode) view.getTag();
                        if (artikl_packages != null) {
                            // i is the package's position in the array and becomes the row's tag,
                            // which links a tapped row back to its array element.
                            int i = 0;
                            Iterator<JsonNode> iterator = artikl_packages.iterator();
                            while (iterator.hasNext()) {

                                JsonNode package_code = iterator.next();

                                View child = mInflater.inflate(R.layout.package_item, linear, false);
                                TextView package_item_lit_size = child.findViewById(R.id.package_item_lit_size);
                                TextView package_item_lit_quantity = child.findViewById(R.id.package_item_lit_quantity);
                                TextView package_item_lit_code = child.findViewById(R.id.package_item_lit_code);

                                // Each row reads "x", then the package quantity, then the code,
                                // for example x 12 followed by the code.
                                package_item_lit_size.setText("x");
                                package_item_lit_quantity.setText(package_code.get("package_quantity").asText());
                                package_item_lit_code.setText(package_code.get("package_code").asText());

                                child.setTag(i);
                                child.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View rowView) {
                                        try {
                                            // The index comes from the row tag. The array is read
                                            // again from the package cell's tag, so it reflects
                                            // the selected flags written by earlier choices.
                                            int select_order_index = (Integer) rowView.getTag();
                                            ArrayNode artikl_packages2 = (ArrayNode) view.getTag();

                                            Double package_quantity_new = artikl_packages2.get(select_order_index).get("package_quantity").asDouble();

                                            Double quantitySum = 0.0;
                                            Double stockQuantity = 0.0;

                                            // The ordered quantity and the stock are read from the
                                            // tags of lit_quantity and lit_stock, found under the
                                            // package cell's grandparent. A null tag keeps the 0.0
                                            // default.
                                            if (((ViewGroup) view.getParent().getParent()).findViewById(R.id.lit_quantity).getTag() != null)
                                                quantitySum = (Double) ((ViewGroup) view.getParent().getParent()).findViewById(R.id.lit_quantity).getTag();

                                            if (((ViewGroup) view.getParent().getParent()).findViewById(R.id.lit_stock).getTag() != null)
                                                stockQuantity = (Double) ((ViewGroup) view.getParent().getParent()).findViewById(R.id.lit_stock).getTag();

                                            // Mode 1 only warns when the entered quantity times
                                            // the package size exceeds stock. A quantity of 3 with
                                            // a package of 12 gives 36, which is above a stock of
                                            // 30, so the warning shows and the selection still
                                            // goes ahead. A quantity of 0 never triggers it.
                                            if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 1 && quantitySum > 0 && quantitySum * package_quantity_new > stockQuantity) {
                                                Notifications.showNotification(context, "",
                                                        context.getString(R.string.ArticleOutOfStock), 2);
                                            }

                                            // Mode 2 applies the same test but shows an error and
                                            // returns, so the package stays unselected and the
                                            // dialog remains open.
                                            if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 2 && quantitySum > 0 && quantitySum * package_quantity_new > stockQuantity) {
                                                Notifications.showNotification(context, "",
                                                        context.getString(R.string.ArticleOutOfStockError), 2);

                                                return;
                                            }

                                            //set selected and unselected order
                                            for (int j = 0; j < artikl_packages2.size(); j++) {
                                                // Exactly one element gets selected set to true and
                                                // every other element gets false. The nodes are
                                                // edited in place inside the array.
                                                ObjectNode new_node = (ObjectNode) artikl_packages2.get(j);
                                                new_node.put("selected", j == select_order_index);
                                            }

                                            // The array is set back on the cell so that the next
                                            // dialog and the broadcast agree on the current
                                            // selection.
                                            view.setTag(artikl_packages2);

                                            // The chosen package node is sent as the
                                            // PRODUCT_PACKAGE_SELECTED broadcast through
                                            // Common.send_broadcast.
                                            Common.send_broadcast("PRODUCT_PACKAGE_SELECTED", artikl_packages2.get(select_order_index), null);

                                            // Closes the dialog held in the shared alert field
                                            // once a package has been chosen.
                                            boolean alertIsNotNull = alert != null;
                                            if (alert.isShowing() & alertIsNotNull)
                                                alert.dismiss();
                                        } catch (Exception ex) {
                                            optimus.AddError("ProductsAdapter row click", ex.getMessage(), ex);
                                        }
                                    }
                                });
                                // Rows are added in array order, so each row's position matches
                                // its index tag.
                                linear.addView(child);
                                i++;
                            }
                        }

                        // The dialog has no title and contains only the package list. It is stored
                        // in alert so that a row tap can dismiss it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setView(linear);
                        alert = builder.create();
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        alert.show();
                    } catch (Exception ex) {
                        optimus.AddError("ProductsAdapter lit_package click", ex.getMessage(), ex);
                    }
                }
            });

            // A discount click selects this row for discount entry as column 2, and it is gated by
            // the same step and order checks as the quantity cell.
            holder.lit_user_discount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!Common.check_is_current_step(6) && !Common.check_is_current_step(4))
                            return;

                        if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder() == null) {
                            return;
                        }

                        // Under discount type 7, an order item that already carries a client
                        // discount percentage above 0 cannot get a user discount, so the click is
                        // ignored.
                        if (optimus.getUser_2().DISCOUNT_TYPE == 7 && optimus.getOrder() != null) {
                            OrderItem item = optimus.getOrder().getItem(holder.ID);
                            if (item != null && item.ClientDiscountPercentage > 0) {
                                return;
                            }
                        }

                        if (selectedView != null) {
                            ((ViewProductHolder) selectedView.getTag()).lit_quantity.setTextColor(mContext.getResources().getColor(R.color.black70));
                            ((ViewProductHolder) selectedView.getTag()).lit_user_discount.setTextColor(mContext.getResources().getColor(R.color.black70));
                        }
                        if (mFragment instanceof ProductsFragment) {
                            ((ProductsFragment) mFragment).ll_numbers.setVisibility(View.VISIBLE);
                            holder.lit_user_discount.setTextColor(mContext.getResources().getColor(R.color.green9));
                            selectedView = v;
                            selected_column = 2;
                            ProductID = holder.ID;

                            InputMethodManager imm = (InputMethodManager) ((ProductsFragment) mFragment).getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (((AppCompatActivity) mContext).getCurrentFocus() != null)
                                imm.hideSoftInputFromWindow(((AppCompatActivity) mContext).getCurrentFocus().getWindowToken(), 0);
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ProductsAdapter lit_user_discount click", ex.getMessage(), ex);
                    }
                }
            });


            // Tapping the row itself opens a product dialog prefilled with the product ID and with
            // zero price, discount and quantity, no note and custom set to false.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The handler reads the holder back from the clicked view's tag, which is
                        // this same row v.
                        ViewProductHolder holder = (ViewProductHolder) view.getTag();
                        ObjectNode newProduct = JsonNodeFactory.instance.objectNode();
                        newProduct.put("ProductID", holder.ID);
                        newProduct.put("Price_WS", 0.0);
                        newProduct.put("UserDiscountPercentage", 0.0);
                        newProduct.put("Quantity", 0.0);
                        newProduct.put("custom", false);
                        newProduct.put("Note", "");
                        // Order model 3 uses the quantity_and_distributors dialog, and every other
                        // value uses the normal one. Both dialogs get an equivalent callback.
                        if (optimus.getUser_2().ORDER_MODEL != 3) {
                            new DialogProduct().showDialog(mContext, newProduct, new callBackFunction() {
                                @Override
                                public void reload() {
                                    // The reload callback calls
                                    // ProductsFragment.isScrollCompleted. Other fragments get no
                                    // follow-up.
                                    if (mFragment instanceof ProductsFragment) {
                                        ((ProductsFragment) mFragment).isScrollCompleted();
                                    }
                                }
                            });
                        } else {
                            new ba.optimus.helpers.products.quantity_and_distributors.DialogProduct().showDialog(mContext, newProduct, new callBackFunction() {
                                @Override
                                public void reload() {
                                    if (mFragment instanceof ProductsFragment) {
                                        ((ProductsFragment) mFragment).isScrollCompleted();
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ProductsAdapter Item click", ex.getMessage(), ex);
                    }
                }
            }); // Click on one product

            // The click area is shown only while an order is open
            if (optimus.getOrder() != null)
                holder.ll_click_area.setVisibility(View.VISIBLE);
            else
                holder.ll_click_area.setVisibility(View.GONE);

            // The holder is attached last. bindView and the row click handler read it back from
            // this tag.
            v.setTag(holder);

        } catch (Exception ex) {
            optimus.AddError("ProductsAdapter newView", ex.getMessage(), ex);
        }
        // The row is returned even if setup threw, after the error was logged, so the list still
        // gets a view.
        return v;
    }

}
