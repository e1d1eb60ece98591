/*
 * Shows a cursor of dated records as list rows with a day header, time, status colour, an object
 * name taken straight from joined name columns, and a summed quantity from the JSON data column.
 * newView caches the column indexes on the first call, tags the view with a ViewHolder, and wires
 * two actions. A tap opens a detail fragment for the row, and a long press opens a confirm dialog
 * whose OK button passes the row id to DL_Products.Update_Product_Free_Action_View. bindView
 * refreshes the holder id on each bind, and both actions read the id back from the tag.
 */
package ba.optimus.adapters.Products;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.data.DL_Products;
import ba.optimus.fragments.products.Product_Free_Action_View_Fragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProductFreeActionAdapter extends CursorAdapter {

    /**
     * These shared formatters use the default locale and time zone; the date string controls
     * whether the day header shows and the time string fills lit_sup_total.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    private Context mContext;

    LayoutInflater mInflater;

    private Fragment mFragment;

    /**
     * Column indexes resolved in newView and reused by bindView for every row.
     */
    private int mID;
    private int m_id;

    private int mActive;
    private int mSync;
    private int mDOE;

    /**
     * Indexes of the three name columns, one of which is picked per row by the value in
     * for_option_id.
     */
    private int mDeliveryPlaceName;
    private int mClientName;
    private int mLocationName;

    /**
     * mObjectID points at for_item_id, whose value bindView stores in the holder's SecondID;
     * mOptionID points at for_option_id.
     */
    private int mObjectID;
    private int mOptionID;


    public ProductFreeActionAdapter(Context context, Cursor c, Fragment Mfragment) {
        super(context, c);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mFragment = Mfragment;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {

        View view = mInflater.inflate(R.layout.item_list_row, parent, false);
        try {

            // Column indexes are resolved once, on the first view
            if (m_id == 0){

                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive  = cursor.getColumnIndex("active");

                mDeliveryPlaceName = cursor.getColumnIndex("delivery_place_name");
                mClientName = cursor.getColumnIndex("client_name");
                mLocationName = cursor.getColumnIndex("location_name");

                mObjectID = cursor.getColumnIndex("for_item_id");
                mOptionID = cursor.getColumnIndex("for_option_id");

            }

            ViewHolder holder = new ViewHolder();
            // This is the initial id only; bindView overwrites it whenever the view shows another
            // row.
            holder._id = cursor.getLong(m_id);

            holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
            holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) view.findViewById(R.id.lit_total);
            holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
            holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
            holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {

                        Product_Free_Action_View_Fragment product_Free_Action_View_Fragment = Product_Free_Action_View_Fragment.newInstance();
                        // The row id is assigned directly to the fragment's _id field instead of
                        // through a Bundle, and is read from the tag at click time.
                        product_Free_Action_View_Fragment._id = ((ViewHolder) view.getTag())._id;
                        // add with addToBackStack stacks the detail over the list so that Back
                        // returns to it.
                        product_Free_Action_View_Fragment.fragment = mFragment;
                        ((AppCompatActivity) mContext).getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.container, product_Free_Action_View_Fragment, "product_free_action_view_fragment")
                                .addToBackStack(null)
                                .commit();
                    }
                    catch (Exception ex)
                    {
                       optimus.AddError("ProductFreeActionAdapter newView",ex.getMessage(),ex);
                    }


                }
            });

            // Long press asks for confirmation before the record is marked deleted
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {

                        // This is a full-screen dialog with a transparent background and no
                        // dimming, so the confirm layout is drawn over the unchanged list.
                        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_confirm);

                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        // Not cancelable, so Back or an outside touch does nothing; only the two
                        // buttons close it.
                        dialog.setCancelable(false);

                        ((TextView)dialog.findViewById(R.id.dialogButtonOK)).setText(context.getString(R.string.action_remove));
                        ((TextView)dialog.findViewById(R.id.dialogButtonCANCEL)).setText(context.getString(R.string.action_cancel_dialog));

                        ((TextView)dialog.findViewById(R.id.title)).setText(R.string.dialog_title_notice);
                        ((TextView)dialog.findViewById(R.id.text)).setText(R.string.free_action_remove_question);

                        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // v is the long-pressed row view, and its tag is read when OK is
                                // pressed, so the id is that of the row the view shows at that
                                // moment.
                                DL_Products.Update_Product_Free_Action_View(((ViewHolder)v.getTag())._id);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.dialogButtonCANCEL).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                    } catch (Exception e) {
                        optimus.AddError("ProductFreeActionAdapter OnLongClickListener", e.getMessage(), e);
                    }
                    // Returning true consumes the long press, so the tap listener does not also
                    // fire.
                    return true;
                }
            });

            // If building the holder or listeners throws, the view is returned without a tag, and
            // bindView's getTag then fails inside its own catch.
            view.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("ProductFreeActionAdapter newView",ex.getMessage(),ex);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {

            ViewHolder holder = (ViewHolder) view.getTag();
            // This must be rewritten on each bind because views are recycled across rows.
            holder._id = cursor.getLong(m_id);
            // data must parse to a JSON object; otherwise the cast throws here and none of the
            // row's fields are updated.
            ObjectNode js = (ObjectNode) new ObjectMapper().readTree(cursor.getString(cursor.getColumnIndex("data")));

            String CurrentDataName = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));

            String Predhod = null;

            // Show the date header only when the previous row has a different date
            if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
                // The cursor is moved to the previous row only to read its doe, then back with
                // moveToNext, because the reads that follow need the current row. The first row,
                // with no predecessor, always shows its header.
                Predhod = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                cursor.moveToNext();
            }

            if (Predhod != null && Predhod.equals(CurrentDataName)) {
                holder.lit_header.setVisibility(View.GONE);
            } else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(CurrentDataName);
            }


            String Text = "";

            // For option 18 the delivery-place name is used, for 31 the location name and for 38
            // the client name, each only when that column is not null. Any other option leaves
            // Text empty.
            switch (cursor.getInt(mOptionID)){
                case 18: if (!cursor.isNull(mDeliveryPlaceName)){Text = cursor.getString(mDeliveryPlaceName); } break;
                case 31: if (!cursor.isNull(mLocationName)){Text = cursor.getString(mLocationName); } break;
                case 38: if (!cursor.isNull(mClientName)) { Text = cursor.getString(mClientName);} break;
            }

            holder.lit_sup_text.setText(cursor.getString(mID));

            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            // Grey is the base colour; sync 1 makes it green, and active 0 or a negative form_id
            // makes it red regardless of sync, because red is applied last.
            holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_grey);

            if (cursor.getInt(mSync) == 1) {
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_green);
            }

            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0) {
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_red);
            }

            if(cursor.getLong(mID) < 0) {
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_red);
            }


            // An empty name is shown as "-" in the text line, but the avatar below still uses the
            // empty Text and stays blank.
            holder.lit_text.setText(!Text.isEmpty()?Text:"-");

            holder.SecondID = cursor.getLong(mObjectID);

            String temp = "";

            // The avatar takes the first two characters of Text, for example "Kiosk" gives "Ki";
            // text of one character or none is used unchanged.
            if(Text.length() > 1)
                temp = Text.substring(0,2);
            else
                temp = Text;

            holder.lit_avatar.setText(temp);

            // Sums the value of every entry in products_free, so values 2 and 3.5 give 5.5; with
            // the key absent the total stays 0.0.
            double Total = 0.0;

            if(js.get("products_free") != null)
                for (JsonNode product : js.get("products_free")) {
                    Total += product.get("value").asDouble();
                }

            // The total is formatted by Common.GenerateFormat and prefixed with "x ".
            holder.lit_total.setText("x "+ Common.GenerateFormat(Total));


        } catch (Exception ex) {
            // Errors are logged and swallowed, leaving the fields set before the failure in place.
            optimus.AddError("ProductFreeActionAdapter bindView",ex.getMessage(),ex);
        }

    }
}
