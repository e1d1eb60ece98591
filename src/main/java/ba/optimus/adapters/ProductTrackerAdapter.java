/*
 * Lists product tracker entries as two-line report rows, each with a generated barcode image. Each
 * entry is a JSON row whose "data" field holds a second JSON document as text. getView parses that
 * inner document on every bind and fills the row from it and from the row's "doe" and "form_id";
 * click handlers are wired only when a view is first inflated. The handlers find their entry
 * through the ViewHolder's position, which getView refreshes whenever a view is reused. A click
 * opens a detail fragment on the parsed data; a long press asks for confirmation, saves a form
 * marking the product unavailable and broadcasts PRODUCT_TRACKER_ADDED.
 */
package ba.optimus.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.product_tracker.ProductTrackerViewFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ProductTrackerAdapter extends BaseAdapter {

    private Context mContext;
    private Fragment mFragment;

    /**
     * Backing rows in display order. Each row needs a "data" JSON string, a "doe" value in
     * milliseconds and a "form_id"; getCount, getView and both listeners index into it by
     * position.
     */
    private ArrayNode items;

    private LayoutInflater mInflater;

    /**
     * Formats each row's "doe" millisecond value as day.month.year hour:minute for the sub text.
     */
    SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public ProductTrackerAdapter(Context context, Fragment fragment, ArrayNode items) {
        new ObjectMapper();
        this.items = items;
        this.mContext = context;
        this.mFragment = fragment;
        this.mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the JSON row, so callers of getItem receive an
        // Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        try {
            String barcode_value = "";
            String dbRet = items.get(position).get("data").asText();
            // The inner document is parsed before the view is touched, so a malformed "data"
            // string jumps to the outer catch and is logged.
            JsonNode json = optimus.mapperTemp.readTree(dbRet);

            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_type_two_line_report, parent, false);
                holder = new ViewHolder();

                holder.lit_sub_text = view.findViewById(R.id.lit_sub_text);
                holder.lit_sub_text_1 = view.findViewById(R.id.lit_sub_text_1);
                holder.lit_sup_text_1 = view.findViewById(R.id.lit_sup_text_1);
                holder.lit_sup_text = view.findViewById(R.id.lit_sup_text);
                holder.lit_text = view.findViewById(R.id.lit_text);

                holder.lit_sub_text.setSingleLine(true);
                holder.lit_sub_text.setEllipsize(TextUtils.TruncateAt.END);

                holder.img = view.findViewById(R.id.img);

                // The listeners below read position from the tag at click time rather than
                // capturing it, so it is set here and refreshed on every reuse.
                holder.position = position;

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ViewHolder tag = (ViewHolder) view.getTag();

                            ProductTrackerViewFragment newFragment = new ProductTrackerViewFragment();
                            // Re-parses the entry's data instead of using getView's json, because
                            // this listener outlives the bind that created it and may now serve
                            // another position.
                            newFragment.item = optimus.mapperTemp.readTree(items.get(tag.position).get("data").asText());

                            // Adds the detail view over the current one and puts the transaction
                            // on the back stack, so Back returns to this list.
                            mFragment.getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.fragment, newFragment, "PRODUCT TRACKER VIEW")
                                    .addToBackStack(null)
                                    .commit();
                        } catch (Exception d) {
                            optimus.AddError("ProductTrackerAdapter Item click", d.getMessage(), d);
                        }
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            ViewHolder tag = (ViewHolder) view.getTag();
                            JsonNode item = items.get(tag.position);

                            JsonNode item_data = optimus.mapperTemp.readTree(item.get("data").asText());

                            final Dialog dialog = new Dialog(mFragment.getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                            dialog.setContentView(R.layout.dialog_text_box);

                            // A transparent background and no dimming mean the full-screen dialog
                            // shows only its own box over the list.
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                            TextView txt_title = ((TextView) dialog.findViewById(R.id.title));
                            txt_title.setText(R.string.dialog_title_is_available_false);

                            ((TextView) dialog.findViewById(R.id.text)).setVisibility(View.GONE);

                            ((TextView) dialog.findViewById(R.id.ok)).setText(R.string.yes);
                            ((TextView) dialog.findViewById(R.id.cancel)).setText(R.string.no);

                            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View dialogView) {
                                    dialog.dismiss();
                                }
                            });


                            // Confirm edits the parsed copy to mark the product unavailable. The
                            // pair is_available false and price -1.0 is exactly what getView later
                            // shows as the not-available text.
                            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View dialogView) {
                                    ((ObjectNode) item_data).put("is_available", false);
                                    ((ObjectNode) item_data).put("product_price", -1.0);
                                    ((ObjectNode) item_data).put("latitude", optimus.get_current_location().getLatitude());
                                    ((ObjectNode) item_data).put("longitude", optimus.get_current_location().getLongitude());

                                    // Only the first listed document uid is looked up and
                                    // attached; an empty array attaches none.
                                    ArrayNode documents = (ArrayNode) item_data.get("documents");

                                    ArrayList<Document> arrayListDocuments = new ArrayList();

                                    if (documents.size() > 0)
                                        arrayListDocuments.add(DL_Documents.GET_BY_uid(documents.get(0).asText()));

                                    // Builds a new form holding the edited data for the current
                                    // visit's delivery place, with the option ids 122 and 18 as
                                    // given and sync left false.
                                    Form form = new Form();
                                    form.account_id = optimus.getUser_2().account_id;
                                    form.active = true;
                                    form.data = item_data;
                                    form.doe = System.currentTimeMillis();
                                    form.documents = arrayListDocuments;
                                    form.option_id = 122;
                                    form.for_option_id = 18;
                                    form.for_item_id = optimus.getVisit().delivery_place.DeliveryPlaceID;
                                    form.user_id = optimus.getUser_2().id;
                                    form.sync = false;
                                    // Coordinates are stored as longs scaled by 10^7, with further
                                    // digits truncated; for example, latitude 44.5 becomes
                                    // 445000000.
                                    form.latitude = ((Double) (optimus.get_current_location().getLatitude() * 10000000)).longValue();
                                    form.longitude = ((Double) (optimus.get_current_location().getLongitude() * 10000000)).longValue();

                                    // A positive id means the save succeeded: the user is
                                    // notified, PRODUCT_TRACKER_ADDED is broadcast and the dialog
                                    // closes. Otherwise an error notice shows and the dialog stays
                                    // open.
                                    long id = DL_Forms.AddOrUpdate(form);
                                    if (id > 0) {
                                        Notifications.showNotification(mFragment.getActivity(), "", mFragment.getString(R.string.item_updated), 0);
                                        Common.send_broadcast("PRODUCT_TRACKER_ADDED", null, null);
                                        dialog.dismiss();
                                    } else {
                                        Notifications.showNotification(mFragment.getActivity(), "", mFragment.getString(R.string.error_add_sql), 1);
                                    }
                                }
                            });

                            dialog.show();
                        } catch (Exception r) {
                            optimus.AddError("ProductTrackerAdapter Item longClick", r.getMessage(), r);
                        }

                        // Returning true consumes the long press, so the click listener does not
                        // fire as well.
                        return true;
                    }
                });

                view.setTag(holder);
            } else {
                // A recycled view keeps the listeners set at inflation; only its position changes.
                holder = (ViewHolder) view.getTag();
                holder.position = position;
            }

            // Texts are cleared first because a recycled row still shows the previous entry's
            // values.
            holder.lit_text.setText("");
            holder.lit_sup_text.setText("");
            holder.lit_sup_text.setText("");
            holder.lit_sub_text_1.setText("");
            holder.lit_sup_text_1.setText("");

            String date = dtf.format(items.get(position).get("doe").asLong());

            // A missing or blank product_name falls back to the placeholder text.
            if (json.has("product_name") && json.get("product_name") != null && !json.get("product_name").asText().trim().contentEquals(""))
                holder.lit_text.setText(json.get("product_name").asText());
            else
                holder.lit_text.setText("Nepoznato");

            holder.lit_sup_text.setText(String.valueOf(items.get(position).get("form_id").asLong()));

            holder.lit_sub_text.setText(date);

            // Only positive prices are formatted; a zero, negative or missing price shows "0".
            if (json.has("product_price") && json.get("product_price") != null && json.get("product_price").asDouble() > 0)
                holder.lit_sup_text_1.setText(Common.GenerateFormatWithDigits(json.get("product_price").asDouble()));
            else
                holder.lit_sup_text_1.setText("0");

            // Overrides the price text for an entry marked unavailable with a negative price,
            // which is the state the long-press confirm writes.
            if (json.has("is_available") && json.get("is_available") != null && !json.get("is_available").asBoolean() && json.get("product_price").asDouble() < 0)
                holder.lit_sup_text_1.setText("Nema artikla");

            if (json.has("barcode") && json.get("barcode") != null && !json.get("barcode").asText().trim().contentEquals("")) {
                holder.lit_sub_text_1.setText(json.get("barcode").asText().trim());
                // The trimmed barcode is kept so the same value is both displayed and encoded
                // below.
                barcode_value = json.get("barcode").asText().trim();
            } else
                holder.lit_sub_text_1.setText("Nepoznato");

            // Cleared before encoding, so a row without a barcode, or one whose encoding fails,
            // shows no image left over from a recycled row.
            holder.img.setImageDrawable(null);

            if (!TextUtils.isEmpty(barcode_value)) {
                try {
                    MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                    // below line is for generating our bit matrix.
                    BitMatrix bitMatrix = multiFormatWriter.encode(barcode_value, BarcodeFormat.CODE_128, holder.img.getWidth(), holder.img.getHeight());
                    // initializing a variable for bar code encoder.
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                    // this method from Barcode Encoder
                    // class is use to generate a bitmap.
                    Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                    // on below line we are setting
                    // bit map to our image view.
                    holder.img.setImageBitmap(bitmap);
                } catch (Exception e) {
                    // Encoding failures are only printed, leaving the image empty while the rest
                    // of the row stays filled.
                    e.printStackTrace();
                }
            }


        } catch (Exception e) {
            optimus.AddError("ProductTrackerAdapter getView", e.getMessage(), e);
        }

        return view;
    }
}
