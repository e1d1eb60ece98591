/*
 * Shows retail action rows from a cursor as list items, each with a code, an upper-cased name with
 * a product count, the action type names, a price or quantity, and a CODE_128 barcode image.
 * newView inflates the row once, stores a ViewHolder as its tag and attaches the click handlers;
 * bindView then refills that holder for each cursor row, including the _id that the click handler
 * reads later. Tapping a row adds a RetailActionViewFragment for that _id into the frameMain
 * container on the back stack. Errors go to optimus.AddError instead of being thrown, so one bad
 * row does not stop the list.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.retail_actions.RetailActionViewFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.List;

public class RetailActionAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    private Context mContext;

    /**
     * The fragment argument is not stored. mContext is kept because the click handler casts it to
     * AppCompatActivity to reach the fragment manager, so the adapter needs an activity context.
     */
    public RetailActionAdapter(Context pContext, @Nullable Cursor c, Fragment fragment) {
        super(pContext, c);
        mContext = pContext;
        mInflater = LayoutInflater.from(pContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.item_list_object, parent, false);
        try {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.lit_sup_text_1 = (TextView) v.findViewById(R.id.lit_sup_text_1);
            viewHolder.lit_sub_text_1 = (TextView) v.findViewById(R.id.lit_sub_text_1);
            viewHolder.lit_sub_text = (TextView) v.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sup_text = (TextView) v.findViewById(R.id.lit_sup_text);
            viewHolder.lit_text = (TextView) v.findViewById(R.id.lit_text);
            viewHolder.img = (ImageView) v.findViewById(R.id.img);
            // The handler reads the holder from the tag at click time, so it opens whichever row
            // this recycled view was last bound to.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    try {
                        RetailActionViewFragment retailActionViewFragment = new RetailActionViewFragment();
                        // The _id comes from bindView; if bindView threw before setting it, the
                        // holder still carries the previous row's or the default value.
                        retailActionViewFragment._id = holder._id;

                        ((AppCompatActivity) mContext).getSupportFragmentManager()
                                .beginTransaction().add(R.id.frameMain, retailActionViewFragment, "retailActionViewFragment").addToBackStack(null).commit();

                    } catch (Exception ex) {
                        optimus.AddError("RetailActionAdapter onClick", ex.getMessage(), ex);
                    }
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so it does not also count as a
                    // click.
                    return true;
                }
            });

            // The tag has to be set here because bindView and the click handler both fetch the
            // holder from it.
            v.setTag(viewHolder);
        } catch (Exception ex) {
            optimus.AddError("RetailActionAdapter newView", ex.getMessage(), ex);
        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // The data column must hold a JSON object; any other node type fails the cast and ends
            // the whole bind in the outer catch.
            ObjectNode object = (ObjectNode) new ObjectMapper().readTree(cursor.getString(cursor.getColumnIndex("data")));

            viewHolder._id = cursor.getLong(cursor.getColumnIndex("_id"));
            viewHolder.ID = cursor.getLong(cursor.getColumnIndex("form_id"));
            String barcode = cursor.getString(cursor.getColumnIndex("barcode"));
            if (!TextUtils.isEmpty(barcode)) {
                try {
                    // The barcode is drawn as CODE_128 at the ImageView's current width and
                    // height. A failure here is printed and clears the image, and the rest of the
                    // row still binds.
                    BitMatrix bitMatrix = new MultiFormatWriter().encode(barcode, BarcodeFormat.CODE_128, viewHolder.img.getWidth(), viewHolder.img.getHeight());
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                    Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                    viewHolder.img.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    viewHolder.img.setImageDrawable(null);
                }

            } else {
                // Clearing is needed because a recycled view would otherwise keep the previous
                // row's barcode.
                viewHolder.img.setImageDrawable(null);
            }
            // action_type is turned back into text and scanned with $..name, which collects every
            // name field at any depth; for example [{"name":"A"},{"name":"B"}] gives "A, B" in the
            // subtitle. A missing action_type makes get return null and toString throw.
            DocumentContext dc = JsonPath.parse(object.get("action_type").toString());
            List<Object> items = dc.read("$..name");

            viewHolder.lit_sup_text.setText(cursor.getString(cursor.getColumnIndex("code")));
            // A row named "promo" with a product array of 3 shows "PROMO (+2)"; with 0 or 1
            // products no suffix is added.
            viewHolder.lit_text.setText((cursor.getString(cursor.getColumnIndex("name")).toUpperCase()) +
                    (object.has("product") && object.get("product").size() > 1 ? " (+" + String.valueOf(object.get("product").size() - 1) + ")" : ""));

            viewHolder.lit_sub_text.setText(TextUtils.join(", ", items));

            viewHolder.lit_sub_text_1.setText(barcode);


            // type_id 1 shows sales_price and 2 shows quantity. Any other value leaves the text
            // from the view's previous binding, and a missing type_id falls back to sales_price.
            if (object.has("type_id")) {
                switch (object.get("type_id").asInt()) {
                    case 1:
                        viewHolder.lit_sup_text_1.setText(Common.GenerateFormatWithDigits(object.get("sales_price").asDouble()));
                        break;
                    case 2:
                        viewHolder.lit_sup_text_1.setText(Common.GenerateFormatWithDigits(object.get("quantity").asDouble()));
                        break;
                }
            } else {
                viewHolder.lit_sup_text_1.setText(Common.GenerateFormatWithDigits(object.get("sales_price").asDouble()));
            }

        } catch (Exception ex) {
            optimus.AddError("RetailActionAdapter bindView", ex.getMessage(), ex);
        }
    }
}
