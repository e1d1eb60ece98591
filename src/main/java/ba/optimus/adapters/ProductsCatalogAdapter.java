/*
 * Shows catalogue products from a cursor as two-line rows with code and barcode, hiding the price
 * and discount columns according to the current user's settings. newView builds each row, caches
 * column indexes and attaches the handlers; bindView copies the cursor row's ids and texts into
 * the ViewHolder that the handlers later read. A click opens a product dialog seeded with default
 * values, picking the dialog class by ORDER_MODEL; its reload callback asks the owning catalogue
 * fragment to check its scroll. A long press opens the product page instead.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.products.ProductsCatalogFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.activities.products.ProductActivity;
import ba.optimus.helpers.products.normal.DialogProduct;
import ba.optimus.interfaces.callBackFunction;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;

public class ProductsCatalogAdapter extends CursorAdapter {
    private Context mContext;
    private Fragment mFragment;

    /**
     * Column indexes, looked up in newView while m_id is still zero and reused by bindView.
     */
    private int m_id, mProductID, mName, mCode, mBarcode;

    LayoutInflater mInflater;

    public ProductsCatalogAdapter(Context context, Cursor cursor, Fragment fragment) {
        super(context, cursor);

        new SimpleDateFormat("dd.MM.yyyy");

        this.mContext = context;

        mFragment = fragment;

        mInflater = LayoutInflater.from(context);
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = mInflater.inflate(R.layout.list_item_type_two_line, parent, false);

        try {

            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mProductID = cursor.getColumnIndex("product_id");
                mName = cursor.getColumnIndex("name");
                mCode = cursor.getColumnIndex("code");
                mBarcode = cursor.getColumnIndex("barcode");
            }

            ViewHolder holder = new ViewHolder();

            holder.lit_sub_text = view.findViewById(R.id.lit_sub_text);
            holder.lit_sup_text = view.findViewById(R.id.lit_sup_text);
            holder.lit_text = view.findViewById(R.id.lit_text);
            holder.lit_total = view.findViewById(R.id.lit_total);
            holder.lit_sub_total = view.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = view.findViewById(R.id.lit_sup_total);
            holder.lit_avatar = view.findViewById(R.id.lit_avatar);

            holder.img = view.findViewById(R.id.img);
            holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Visibility is decided only when a row is inflated, so recycled rows keep the user
            // settings read at that time.
            if (!optimus.getUser_2().SHOW_DISCOUNT)
                holder.lit_sub_total.setVisibility(View.GONE);

            // Both price columns hide only when neither wholesale nor retail price may be shown.
            if (!optimus.getUser_2().SHOW_WS_PRICE && !optimus.getUser_2().SHOW_RT_PRICE) {
                holder.lit_sup_total.setVisibility(View.GONE);
                holder.lit_total.setVisibility(View.GONE);
            }

            // ORDER_MODEL 3 hides all three numeric columns, whatever the flags above say.
            if (optimus.getUser_2().ORDER_MODEL == 3) {
                holder.lit_sup_total.setVisibility(View.GONE);
                holder.lit_total.setVisibility(View.GONE);
                holder.lit_sub_total.setVisibility(View.GONE);
            }


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ViewHolder tag = (ViewHolder) view.getTag();

                        // Seeds the dialog with the product id bound to this row, zero price,
                        // discount and quantity, not custom, and an empty note.
                        ObjectNode data = JsonNodeFactory.instance.objectNode();
                        data.put("ProductID", tag.ID);
                        data.put("Price_WS", 0.0);
                        data.put("UserDiscountPercentage", 0.0);
                        data.put("Quantity", 0.0);
                        data.put("custom", false);
                        data.put("Note", "");

                        // ORDER_MODEL 3 uses the quantity_and_distributors dialog and every other
                        // value uses the normal one; both receive the same data and an equivalent
                        // callback.
                        if (optimus.getUser_2().ORDER_MODEL != 3) {
                            DialogProduct dialogProduct = new DialogProduct();
                            dialogProduct.showDialog(mContext, data, new callBackFunction() {
                                @Override
                                public void reload() {
                                    // The callback acts only when the adapter belongs to a
                                    // ProductsCatalogFragment; in any other fragment reload does
                                    // nothing.
                                    if (mFragment instanceof ProductsCatalogFragment)
                                        ((ProductsCatalogFragment) mFragment).isScrollCompleted();
                                }
                            });
                        } else {
                            ba.optimus.helpers.products.quantity_and_distributors.DialogProduct dialogProduct = new ba.optimus.helpers.products.quantity_and_distributors.DialogProduct();
                            dialogProduct.showDialog(mContext, data, new callBackFunction() {
                                @Override
                                public void reload() {
                                    if (mFragment instanceof ProductsCatalogFragment)
                                        ((ProductsCatalogFragment) mFragment).isScrollCompleted();
                                }
                            });
                        }

                    } catch (Exception d) {
                        optimus.AddError("ProductsCatalogAdapter Item click", d.getMessage(), d);
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press opens the product's own page instead of the card; it is
                    // consumed, so it never falls through to the click.
                    mContext.startActivity(new Intent(mContext, ProductActivity.class).putExtra("ID", ((ViewHolder) view.getTag()).ID));
                    return true;
                }
            });

            view.setTag(holder);

        } catch (Exception s) {
            optimus.AddError("ProductsCatalogAdapter newView", s.getMessage(), s);
        }

        return view;
    }

    public void bindView(View view, Context context, Cursor cursor) {

        try {
            ViewHolder holder = (ViewHolder) view.getTag();

            String Name = cursor.getString(mName);

            // Both ids are kept: the handlers use ID, taken from product_id, while _id is the
            // cursor row's own key.
            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mProductID);

            holder.Name = Name;

            // Builds HTML with code then barcode, skipping empty parts. For example, code "A12"
            // and barcode "3870001" give "A12<br />3870001", shown on two lines; with only a
            // barcode there is no line break.
            String info = "";
            if(!cursor.getString(mCode).equals("")) {
                info += cursor.getString(mCode);
                info += "<br />";
            }
            if(!cursor.getString(mBarcode).equals("")) {
                info += cursor.getString(mBarcode);
            }

            holder.lit_sup_text.setText(Html.fromHtml(info));
            holder.lit_text.setText(Name);

            // Nothing read here fills the price columns, so they start empty and the discount
            // starts at 0%, overwriting whatever a recycled row showed.
            holder.lit_total.setText("");
            holder.lit_sub_total.setText("0%");
            holder.lit_sup_total.setText("");

            holder.lit_avatar.setText("");
            // Clears the image and its tag so a recycled row drops the previous product's picture.
            holder.img.setTag(null);
            holder.img.setImageBitmap(null);

            Info info1 = new Info();
            // Stores the cursor position next to the ids for code that reads the holder.
            holder.position = cursor.getPosition();
            holder.lit_avatar.setTag(info1);
        } catch (Exception s) {
            optimus.AddError("ProductsCatalogAdapter bindView", s.getMessage(), s);
        }

    }

    /**
     * Carries no fields; bindView sets a fresh instance as each avatar's tag.
     */
    static class Info{

    }
}
