/*
 * Shows a read-only full-screen dialog for one stored product tracker record, using the keys the
 * add dialog writes: name, price, note, barcode, documents and attributes. The caller must assign
 * item before the view is created, or else the dialog dismisses itself. The barcode is drawn as
 * CODE_128, the photo of the first document is fetched from the image endpoint, and each attribute
 * gets a name and value row.
 */
package ba.optimus.fragments.product_tracker;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ba.optimus.data.DL_Documents;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class ProductTrackerViewFragment extends BaseDialogFragment
{

    //XML
    TextView lit_product_name,lit_product_price,lit_note,lit_header_title;
    ImageView iv_barcode,iv_photo;
    TextView lit_barcode;
    LinearLayout ll_attributes;

    /**
     * This is the record to show. It is public so the opener can set it before the dialog is
     * shown, and the fragment never reloads it.
     */
    public JsonNode item = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Fullscreen_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_product_tracker_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    
        try {
            // Without a record there is nothing to show, so the dialog closes and returns before
            // any view lookup.
            if(item == null)
            {
                dismiss();
                return;
            }
        
        
            lit_header_title = getView().findViewById(R.id.lit_header_title);
        
            lit_product_name = getView().findViewById(R.id.lit_product_name);
            lit_product_price = getView().findViewById(R.id.lit_product_price);
            lit_note = getView().findViewById(R.id.lit_note);
        
            RelativeLayout rl_barcode = getView().findViewById(R.id.rl_barcode);
            RelativeLayout rl_images = getView().findViewById(R.id.rl_images);
        
            ll_attributes = getView().findViewById(R.id.ll_attributes);
        
            iv_barcode = getView().findViewById(R.id.iv_barcode);
            iv_photo = getView().findViewById(R.id.iv_upload);
        
            lit_barcode = getView().findViewById(R.id.lit_barcode);
        
        
            lit_header_title.setText(item.get("product_name").asText().trim());
        
            lit_product_name.setText(item.get("product_name").asText().trim());
            // The price is shown through asText of the stored number, so a saved 12.5 appears as
            // "12.5" with no currency formatting.
            lit_product_price.setText(item.get("product_price").asText().trim());
            lit_note.setText(item.get("note").asText().trim());
        
            String barcode = item.get("barcode").asText().trim();
            lit_barcode.setText(barcode);
        
            if (!TextUtils.isEmpty(barcode))
            {
                iv_barcode.post(() -> {
                    try {
                        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                
                        // Rendered the same way as in the add fragment, at the view's size, once
                        // the view is laid out.
                        BitMatrix bitMatrix = multiFormatWriter.encode(barcode, BarcodeFormat.CODE_128, iv_barcode.getWidth(), iv_barcode.getHeight());
                        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                        Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                
                        iv_barcode.setImageBitmap(bitmap);
                        // The tag is set as in the add dialog, although nothing in this read-only
                        // view reads it.
                        iv_barcode.setTag(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        
        
        
            // Only the first uid in documents is looked up, which matches the single photo the add
            // dialog allows. A missing documents array or local document throws into the catch
            // below.
            Document doc = DL_Documents.GET_BY_uid(((ArrayNode)item.get("documents")).get(0).asText());
        
            // Passes the document's DocumentID and ItemID as an inline JSON param with a fixed
            // width of 720 and a height of 0.
            data_fetcher.load_from_response(getActivity(),iv_photo, optimus.URL_Image + "GET?param={\"id\":"+doc.DocumentID+",\"item_id\":"+doc.ItemID+",\"option_id\":0,\"h\":0,\"w\":720,\"transparent\":true}");
            iv_photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
            // Attribute rows show only the stored names. The ids saved next to them are not used
            // here.
            for (JsonNode temp : (ArrayNode)item.get("attributes"))
            {
                View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.product_tracker_rv_row_view_attributes, ll_attributes,false);
        
                TextView attribute_name = rowView.findViewById(R.id.attribute_name);
                TextView attribute_value = rowView.findViewById(R.id.attribute_value);
        
                attribute_name.setText(temp.get("attribute_name").asText().trim());
                attribute_value.setText(temp.get("attribute_value_name").asText().trim());
        
        
                ll_attributes.addView(rowView);
            }
        } catch (Exception ex) {
            optimus.AddError("ProductTrackerViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }
}
