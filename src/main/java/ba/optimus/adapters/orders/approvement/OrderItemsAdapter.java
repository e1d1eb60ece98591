/*
 * Shows the items of one order as list rows and lets the user select a row, pick it for manual
 * quantity entry, or remove it. Each bind reads the product name, code, barcode and quantity from
 * an OrderItem. It also parses the item's JSON data for the ordered quantity, which sets the title
 * colour. ProductID and selectedView are shared by all rows: every bind and every click handler
 * reads or replaces them, so only the matching product's row is highlighted. A tap on the quantity
 * opens a confirmation dialog, and accepting it reveals the fragment's number pad. A long press
 * confirms removal from the current order and then refreshes the fragment's totals.
 */
package ba.optimus.adapters.orders.approvement;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.orders.approvement.OrderItemsFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewProductHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.OrderItem;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

public class OrderItemsAdapter extends ArrayAdapter<OrderItem> {
    /**
     * Backing list for getCount and getItem; the adapter reads it by index and never copies it.
     */
    private ArrayList<OrderItem> items;
    LayoutInflater mInflater;
    private Context mContext;
    private Fragment mFragment;
    /**
     * Product id of the selected row, with 0 meaning none; set by a row tap or by accepting the
     * quantity dialog, and checked on every bind to restore the highlight on recycled views.
     */
    public Long ProductID = 0L;
    /**
     * Row view currently drawn as selected; a tap on another row first resets this view's
     * background and quantity colour.
     */
    public View selectedView=null;
    /**
     * When true, tapping a row does nothing; the quantity tap and the long press still work.
     */
    Boolean mReadOnly;

    public OrderItemsAdapter(Context context, int textviewid, ArrayList<OrderItem> items, Fragment fragment,Boolean ReadOnly) {
        // ArrayAdapter gets no list here, so its own storage stays empty and all counting and
        // lookup go through the overridden getCount and getItem.
        super(context, textviewid);
        this.items = items;
        this.mContext=context;
        this.mFragment=fragment;
        this.mReadOnly=ReadOnly;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Indexes past the end fall back to the last item, e.g. position 5 of 3 items returns
     * items[2]; on an empty list, or for a negative position, the lookup throws, the error is
     * logged and null is returned.
     */
    public OrderItem getItem(int position) {
        try {
            if (position < getCount()) {
                return items.get(position);
            } else {
                return items.get(getCount() - 1);
            }
        } catch (Exception ex) {
            optimus.AddError("OrderItemsAdapter getItem", ex.getMessage(), ex);
        }
        return null;
    }

    public int getCount() {
        return items.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final View row;
        ListView vparent = (ListView) parent;
        if (convertView != null)
            row = convertView;
        else
            row = mInflater.inflate(R.layout.listview_item_products, parent, false);
        try {
            // Only a freshly inflated row gets a holder; recycled rows keep theirs in the view
            // tag, which the next line reads back.
            if (convertView == null) {
                final ViewProductHolder holder = new ViewProductHolder();
                holder.lit_sup_title = row.findViewById(R.id.lit_sup_title);
                holder.lit_title = row.findViewById(R.id.lit_title);
                holder.lit_total = row.findViewById(R.id.lit_total);
                holder.lit_quantity = row.findViewById(R.id.lit_quantity);
                holder.lit_last_order_date_count = row.findViewById(R.id.lit_last_order_date_count);
                holder.ll_image = row.findViewById(R.id.ll_image);
                holder.img = row.findViewById(R.id.img);

                row.setTag(holder);
            }

            final ViewProductHolder holder = (ViewProductHolder) row.getTag();
            holder.ID = getItem(position).ProductID;
            // Background and quantity colour are reset on every bind, because a recycled view may
            // still carry the selection look of the item it showed before.
            row.setBackgroundResource(R.drawable.listview_round_border_selected);
            holder.lit_quantity.setTextColor(mContext.getResources().getColor(R.color.black));
            // Rebinding the selected product's row also makes it selectedView again, so a later
            // tap clears the highlight on the view that actually shows it.
            if (ProductID != 0L && ProductID.equals(holder.ID)) {
                row.setBackgroundResource(R.drawable.listview_round_border_selected_view);
                selectedView = row;
            }
            String title = getItem(position).ProductName;
            // The data string is parsed on every bind and must hold OrderQuantity; if that key is
            // missing, asDouble throws and the outer catch leaves the row partly filled.
            JsonNode data = optimus.mapperTemp.readTree(getItem(position).data);

            holder.lit_title.setText(title);
            // fromHtml turns the &nbsp; entities into spaces so the code and the barcode stay
            // visibly apart.
            holder.lit_sup_title.setText(Html.fromHtml(getItem(position).Code + " &nbsp;&nbsp;&nbsp;&nbsp;" + getItem(position).Barcode));
            holder.lit_quantity.setText(Common.GenerateFormat(getItem(position).Quantity));
            holder.lit_last_order_date_count.setText(Common.GenerateFormat(data.get("OrderQuantity").asDouble()));
            holder.lit_last_order_date_count.setTag(data.get("OrderQuantity").asDouble());

            // Quantity 0 gives gray, even when OrderQuantity is also 0; quantity 5 against
            // OrderQuantity 5 gives green; quantity 3 against OrderQuantity 5 gives black.
            if (getItem(position).Quantity == 0) {
                holder.lit_title.setTextColor(mContext.getResources().getColor(R.color.text_gray));
            } else if (getItem(position).Quantity >= data.get("OrderQuantity").asDouble()) {
                holder.lit_title.setTextColor(mContext.getResources().getColor(R.color.green));
            } else {
                holder.lit_title.setTextColor(mContext.getResources().getColor(R.color.black));
            }

            // The image's content description is used as a numeric id and passed as "_id" to an
            // ImageFragment stacked on containerview; a null or empty description does nothing,
            // and a non-numeric one throws and is logged.
            holder.ll_image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        if (holder.img.getContentDescription() != null && !holder.img.getContentDescription().equals("")) {
                            Bundle args = new Bundle();
                            args.putLong("_id", Long.parseLong(holder.img.getContentDescription().toString()));
                            Fragment fragment2 = new ImageFragment();
                            fragment2.setArguments(args);
                            ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.containerview, fragment2, "imageFragment").addToBackStack(null).commit();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ProductsAdapter img setOnClickListener", ex.getMessage(), ex);
                    }
                }
            });

            // Only active inside OrderItemsFragment; the row becomes selectedView before the user
            // answers, but ProductID changes only on "yes", and the row background is left as it
            // was.
            holder.lit_quantity.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        if (mFragment instanceof OrderItemsFragment) {

                            //register clicked row
                            if (selectedView != null) {
                                selectedView.setBackgroundResource(R.drawable.listview_round_border_selected);
                                TextView lit_quantity = selectedView.findViewById(R.id.lit_quantity);
                                lit_quantity.setTextColor(mContext.getResources().getColor(R.color.black));
                            }

                            selectedView = row;
                            final Dialog dialog = new Dialog(mFragment.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            dialog.setContentView(R.layout.dialog_confirmation_info);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            dialog.setCancelable(false);
                            TextView title = dialog.findViewById(R.id.title);
                            title.setText(R.string.app_name);
                            TextView text = dialog.findViewById(R.id.text);
                            text.setText("Da li želite unijeti količinu ručno?");
                            dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    ((OrderItemsFragment) mFragment).ll_numbers.setVisibility(View.VISIBLE);
                                    holder.lit_quantity.setTextColor(mContext.getResources().getColor(R.color.view));
                                    ProductID = holder.ID;
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();

                            // Hides the soft keyboard behind the dialog, if any view in the
                            // activity has focus.
                            InputMethodManager imm = (InputMethodManager) mFragment.getActivity().getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE);
                            if (((AppCompatActivity) mContext).getCurrentFocus() != null) {
                                imm.hideSoftInputFromWindow(((AppCompatActivity) mContext).getCurrentFocus().getWindowToken(), 0);
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ProductsAdapter lit_quantity click", ex.getMessage(), ex);
                    }
                }
            });

            row.setOnClickListener(null);
            // A fresh listener is installed on every bind and captures the holder whose ID was
            // just set above.
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        if(mReadOnly){
                            return;
                        }

                        //register clicked row
                        if (selectedView != null) {
                            selectedView.setBackgroundResource(R.drawable.listview_round_border_selected);
                            TextView lit_quantity = selectedView.findViewById(R.id.lit_quantity);
                            lit_quantity.setTextColor(mContext.getResources().getColor(R.color.black));
                        }

                        // Repeated taps toggle the selection: the first tap on product 7
                        // highlights the row and sets ProductID to 7; a second tap leaves the
                        // background just reset above and sets ProductID to 0.
                        selectedView = view;
                        if (ProductID != holder.ID) {
                            view.setBackgroundResource(R.drawable.listview_round_border_selected_view);
                            ProductID = holder.ID;
                        } else {
                            ProductID = 0L;
                        }

                        ((OrderItemsFragment) mFragment).ll_numbers.setVisibility(View.GONE);


                    } catch (Exception ex) {
                        optimus.AddError("OrderItemsAdapter setOnClickListener", ex.getMessage(), ex);
                    }
                }
            });

            // Returning true consumes the long press, so the row's click listener does not also
            // fire.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    try {
                        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_confirmation_info);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(false);
                        TextView title = dialog.findViewById(R.id.title);
                        title.setText(mContext.getString(R.string.app_name));
                        TextView text = dialog.findViewById(R.id.text);
                        text.setText(mContext.getString(R.string.dialog_remove_text));
                        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Removes the item from the current order by product id, then
                                // refreshes the fragment's totals.
                                optimus.getOrder().removeItem(holder.ID);
                                if(mFragment instanceof OrderItemsFragment){
                                    ((OrderItemsFragment) mFragment).bindTotals();
                                }
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception ex) {
                        optimus.AddError("OrderItemsAdapter onLongClick", ex.getMessage(), ex);
                    }
                    return true;
                }
            });
        } catch (Exception ex) {
            // Any failure while binding is logged, and the row is still returned so the list can
            // draw it.
            optimus.AddError("OrderItemsAdapter getView", ex.getMessage(), ex);
        }
        return row;
    }
}
