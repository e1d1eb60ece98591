/*
 * Shows a full-screen dialog for entering a new tracked product: a name, a price, a note, one
 * value per attribute, a scanned barcode and one camera photo. The attribute rows are built from
 * the data layer when the view is created. The barcode comes back through an RxBus event after the
 * scanner activity is started, and the photo comes back through onActivityResult with request code
 * 100. Each of these sets a Boolean tag on its ImageView, and save() checks those tags before
 * building a JSON record with the current visit and location. save() wraps that record in a Form,
 * stores it with DL_Forms.AddOrUpdate, and on success broadcasts and dismisses.
 */
package ba.optimus.fragments.product_tracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ba.optimus.activities.orders.approvement.BarcodeActivity;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.UUID;

public class ProductTrackerAddFragment extends BaseDialogFragment
{
    
    
    EditText et_product_name,et_product_price,et_note;
    RelativeLayout rl_barcode,rl_images,btn_barcode_scanner,btn_take_photo;
    ImageView iv_barcode,iv_photo;
    TextView lit_barcode;
    LinearLayout ll_attributes;
    /**
     * Target file for the camera capture. It is set just before the capture intent starts and read
     * in onActivityResult, so it goes into the instance state in case the fragment is recreated
     * while the camera app is open.
     */
    Uri fileUri;
    /**
     * Holds at most one Document, because a new capture clears it before adding and the remove
     * dialog empties it. save() sends only the uid of entry 0.
     */
    ArrayList<Document> documents = new ArrayList<>();
    
    /**
     * Last scanned barcode text. The RxBus consumer writes it and save() copies it into the
     * record.
     */
    String barcode = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Fullscreen_Dialog_NoActionBar);
        // Restores the capture target so a result that arrives after recreation still points at
        // the file the camera wrote.
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_product_tracker_edit, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    
        try {
            et_product_name = getView().findViewById(R.id.et_product_name);
            et_product_price = getView().findViewById(R.id.et_product_price);
            et_note = getView().findViewById(R.id.et_note);
        
            rl_barcode = getView().findViewById(R.id.rl_barcode);
            rl_images = getView().findViewById(R.id.rl_images);
        
            iv_barcode = getView().findViewById(R.id.iv_barcode);
            iv_photo = getView().findViewById(R.id.iv_upload);
            // Both tags start as false and become true only after a barcode bitmap is drawn or a
            // photo is loaded. save() casts them straight to Boolean, so they must be set before
            // the save button can be pressed.
            iv_barcode.setTag(false);
            iv_photo.setTag(false);
        
        
            lit_barcode = getView().findViewById(R.id.lit_barcode);
        
            ll_attributes = getView().findViewById(R.id.ll_attributes);
            
            btn_barcode_scanner = getView().findViewById(R.id.btn_barcode_scanner);
            btn_take_photo = getView().findViewById(R.id.btn_take_photo);
        
        
            
            // Builds one row per attribute. The header keeps attribute_id as a Long tag and the
            // spinner lists that attribute's values, so save() can read both back from the row by
            // child position.
            for (JsonNode item : Common.cur2ArrayNode(DL_Additional.GET_Attributes(122L)))
            {
                
                
                String attribute_name = item.get("name").asText().trim();
                long attribute_id = item.get("attribute_id").asLong();
                // The row is inflated with attachToRoot false so that addView below attaches it
                // exactly once.
                View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.product_tracker_rv_row_attributes, ll_attributes,false);
                TextView lit_attribute_header = rowView.findViewById(R.id.lit_attribute_header);
                Spinner s_attribute = rowView.findViewById(R.id.s_Attribute);
            
                lit_attribute_header.setText(attribute_name);
                lit_attribute_header.setTag(attribute_id);
            
                //----------------------------------------------------------------------------------------
    
                ArrayNode rows  = Common.cur2ArrayNode(DL_Additional.GET_Attribute_Values(item.get("attribute_id").asLong()));
    
            
                // The array is sized to the row count and filled in order by counter3. For
                // example, three value rows fill indexes 0, 1 and 2, and no slot is left null.
                SpinnerItem[] values = new SpinnerItem[rows.size()];
    
                int counter3 = 0;
            
                for (JsonNode temp : rows)
                {
                    String attribute_values_name = temp.get("name").asText().trim();
                    long attribute_values_id = temp.get("attribute_value_id").asLong();
    
    
                    values[counter3] = new SpinnerItem(attribute_values_id, attribute_values_name);
                    counter3 += 1;
    
               }
    
            
                SpinnerAdapter adapter = new SpinnerAdapter( getActivity(), R.layout.dynamic_spinner_item, values);
    
            
                s_attribute.setAdapter(adapter);
            
            
    
            
                ll_attributes.addView(rowView);
            }
            
            
            // The scanner is started without a request code. Its result comes back through the
            // RxBus subscription further down, not through onActivityResult.
            btn_barcode_scanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    try {
                        Intent barcode_scanner = new Intent(getActivity(),BarcodeActivity.class);
                        barcode_scanner.putExtra("option_id", 122L);
                        startActivity(barcode_scanner);
                    } catch (Exception ex) {
                        optimus.AddError("ProductTrackerEditFragment btn_barcode_scanner", ex.getMessage(), ex);
                    }
                }
            });
            // A fresh file URI is made before every capture and passed as EXTRA_OUTPUT, so the
            // camera writes the full image there. onActivityResult therefore reads fileUri and not
            // the returned intent.
            btn_take_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    try {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            
                        // create a file to save the image
                        fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
            
                        // start the image capture Intent
                        startActivityForResult(intent, 100);
                    
                    } catch (Exception ex) {
                        optimus.AddError("ProductTrackerEditFragment btn_take_photo", ex.getMessage(), ex);
                    }
                }
            });
        
            // Shows the save button, which the shared layout does not display by default.
            getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
        
            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    save();
                }
            });

          
        
            // A long press on the photo asks whether to remove it. Confirming clears documents,
            // the image and its tag, so save() asks for a photo again. The other button only
            // closes the dialog.
            iv_photo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                
                    try{
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.message_dialog_2_custom_buttons);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    
                    
                        ((TextView)dialog.findViewById(R.id.title)).setText(R.string.button_remove_image);
                        ((TextView)dialog.findViewById(R.id.text)).setText(R.string.dialog_are_you_sure);
                        ((TextView)dialog.findViewById(R.id.btn_uklanjam)).setText(R.string.button_yes_remove);
                        ((TextView)dialog.findViewById(R.id.btn_cancel_custom)).setText(R.string.save_and_exit);
                    
                        dialog.findViewById(R.id.btn_cancel_custom).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                dialog.dismiss();
                            }
                        });
                    
                        dialog.findViewById(R.id.btn_uklanjam).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                try {
                                    documents.clear();
                                    iv_photo.setImageResource(0);
                                    iv_photo.setTag(false);
                                    rl_images.setVisibility(View.GONE);
                                
                                
                                    dialog.dismiss();
                                } catch (Exception ex) {
                                    optimus.AddError("ProductTrackerAddFragment iv_photo dialogButtonOK", ex.getMessage(), ex);
                                }
                            }
                        });
                        dialog.show();
                    } catch (Exception ex) {
                        optimus.AddError("ProductTrackerAddFragment iv_photo", ex.getMessage(), ex);
                    }
                
                    return true;
                }
            });
        
        
            // Subscribes to bus 0 for the scanner's result. Events that arrive after the fragment
            // is detached are dropped, because getString and the views need an attached fragment.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        if(!isAdded()){return;}
                
                        EventData data = (EventData) o;
    
    
                        if (data.message == "PRODUCT_SCANNED") {
                        
                        
                            JsonNode node = data.node;
    
    
                            // A scan event with no payload shows an error and leaves the earlier
                            // barcode and bitmap in place.
                            if(node == null)
                            {
                                Notifications.showNotification(getContext(), "", getString(R.string.error_barcode_scanning), 2);
                                return;
                            }
                            
                            barcode = node.get("barcode").asText().trim();
    
    
    
    
                            // Looks for an existing tracker record with this barcode. If one is
                            // found, its data field, which holds a JSON string, is parsed and its
                            // product_name fills the name box only when that box is empty, so
                            // typed text is kept.
                            JsonNode existing = DL_Forms.GET_Product_Tracker_By_Barcode(barcode);
    
    
                            // The barcode row is shown and its text set even when the scanned
                            // value is empty, but a bitmap is drawn only for non-empty text.
                            rl_barcode.setVisibility(View.VISIBLE);
                            lit_barcode.setText(barcode);
    
                            if (!TextUtils.isEmpty(barcode)) {
                                try {
                                    MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
    
                                    // Encodes CODE_128 at the ImageView's current pixel size. The
                                    // tag becomes true only after the bitmap is set, so if
                                    // encoding fails the barcode check in save() still fails.
                                    BitMatrix bitMatrix = multiFormatWriter.encode(barcode, BarcodeFormat.CODE_128, iv_barcode.getWidth(), iv_barcode.getHeight());
                                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                    Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
    
                                    iv_barcode.setImageBitmap(bitmap);
                                    iv_barcode.setTag(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
    
                            if (existing != null)
                            {
                                    JsonNode item = optimus.mapperTemp.readTree(existing.get("data").asText());
    
                            
                            
                                    if(TextUtils.isEmpty(et_product_name.getText())){ et_product_name.setText(item.get("product_name").asText()); }
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        optimus.AddError("ProductTrackerEditFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
        
        
        } catch (Exception ex) {
            optimus.AddError("ProductTrackerEditFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 100 matches the capture started by btn_take_photo. A cancelled capture
        // leaves the current photo and documents unchanged.
        if (requestCode == 100) {
            try {
                Activity activity = getActivity();

                if (resultCode == Activity.RESULT_OK) {
                
                
                    // The document is made from the captured file. When there is no current visit,
                    // the second and third arguments are both -1.
                    Document doc = DL_Documents.create_document_from_media(fileUri, (optimus.getVisit() != null ? 9 : -1), (optimus.getVisit() != null ? optimus.getVisit().VisitID : -1), 1, 1, 0, "");
                    // Clearing before adding keeps exactly one document, so a retake replaces the
                    // earlier photo.
                    if(documents.size() > 0){ documents.clear(); }
                    documents.add(doc);
                
                    Glide.with(activity.getBaseContext()).load(doc.image).into(iv_photo);
                
                    rl_images.setVisibility(View.VISIBLE);
                
                
                    iv_photo.setTag(true);
                
                }
            } catch (Exception ex) {
                optimus.AddError("ProductTrackerEditFragment onActivityResult", ex.getMessage(), ex);
            }

        }
    }



    /**
     * Runs the checks in a fixed order: name, price, barcode tag, photo tag. The first check that
     * fails shows its notification and returns without saving.
     */
    private void save()
    {
        try {
            
        
            if (TextUtils.isEmpty(et_product_name.getText())) {
                Notifications.showNotification(getActivity(), "", getString(R.string.info_product_name_mandatory), 2);
                return;
            }
        
        
            // An empty price is rejected, and so is a negative price such as "-1". Zero is
            // accepted. Text that is not a number throws NumberFormatException, which lands in the
            // outer catch and is logged without a notification.
            if (TextUtils.isEmpty(et_product_price.getText()) || Double.parseDouble(et_product_price.getText().toString()) < 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.info_product_price_mandatory), 2);
                return;
            }
        
        
            if(!(Boolean)iv_barcode.getTag()){
                Notifications.showNotification(getActivity(), "", getString(R.string.info_product_barcode_mandatory), 2);
                return;
            }
        
        
            if(!(Boolean)iv_photo.getTag()){
                Notifications.showNotification(getActivity(), "", getString(R.string.info_product_images_mandatory), 2);
                return;
            }
            
            
            
    
            JsonNodeFactory factory = JsonNodeFactory.instance;
            ObjectNode data = factory.objectNode();
    
    
    
            // A new random UUID is made on every save, so each saved form is a separate product
            // record.
            data.put("product_uid",UUID.randomUUID().toString());
            data.put("product_name",et_product_name.getText().toString().trim());
            data.put("product_price",Double.parseDouble(et_product_price.getText().toString()));
            
            data.put("product_price",Double.parseDouble(et_product_price.getText().toString()));
    
            data.put("is_available",true);
    
            data.put("barcode", barcode);
    
            // These fields need a current visit. If getVisit() returns null, the
            // NullPointerException goes to the catch below and nothing is stored.
            data.put("item_name", optimus.getVisit().delivery_place.Name);
            data.put("item_code", optimus.getVisit().delivery_place.code);
            data.put("item_id", optimus.getVisit().delivery_place.DeliveryPlaceID);

            data.put("parent_name", optimus.getVisit().client.Name);
            data.put("parent_code", optimus.getVisit().client.code);
            data.put("parent_id", optimus.getVisit().client.ClientID);
    
            data.put("note", et_note.getText().toString().trim());
    
            data.put("latitude", optimus.get_current_location().getLatitude());
            data.put("longitude", optimus.get_current_location().getLongitude());
    
    
            // Reading entry 0 works because the photo tag is true only after a document was added,
            // and the remove dialog resets the tag together with documents.
            ArrayNode documentsIds = factory.arrayNode();
            String uid = documents.get(0).uid;
            documentsIds.add(uid);
            data.put("documents",documentsIds);
    
    
            //-------------------------Start Of Attribuites-------------------------
    
                ArrayNode attributes_values = factory.arrayNode();
                
                        // Walks the attribute rows in the order they were added. In each row,
                        // child 0 must be the header TextView and child 1 the Spinner, because the
                        // casts depend on the layout of product_tracker_rv_row_attributes.
                        for (int counter = 0; counter < ll_attributes.getChildCount(); counter++)
                        {
                            ObjectNode attr = JsonNodeFactory.instance.objectNode();
                            TextView attrHeader = ((TextView) ((LinearLayout) ll_attributes.getChildAt(counter)).getChildAt(0));
                            Spinner attrSpinner = ((Spinner) ((LinearLayout) ll_attributes.getChildAt(counter)).getChildAt(1));
                        
                            
                            // The Long tag was set when the row was built, which links the
                            // selection back to its attribute id.
                            attr.put("attribute_id",((Long) attrHeader.getTag()).longValue());
                            attr.put("attribute_name", attrHeader.getText().toString().trim());
                            
                            
                            // The spinner's SpinnerItem carries both the value id and the display
                            // name, and both go into the record.
                            SpinnerItem selected = ((SpinnerItem) attrSpinner.getSelectedItem());
                            
                            attr.put("attribute_value_id", selected.getId());
                            attr.put("attribute_value_name", selected.getName());
                            
                            
                            attributes_values.add(attr);
                        }
                
                
                data.put("attributes", attributes_values);
            //-------------------------End Of Attribuites-------------------------
    
    
            Form form = new Form();
            // The form carries the JSON record together with the Document list, so the photo is
            // stored alongside the record.
            form.account_id = optimus.getUser_2().account_id;
            form.active = true;
            form.data = data;
            form.doe = System.currentTimeMillis();
            form.documents = this.documents;
    
    
            form.option_id = 122;
            form.for_option_id = 18;
            form.for_item_id = optimus.getVisit().delivery_place.DeliveryPlaceID;
    
            form.user_id = optimus.getUser_2().id;
            form.sync = false;
    
            // Coordinates are stored as fixed-point longs scaled by 1e7. For example, a latitude
            // of 43.8563 becomes 438563000, and the cast drops any remaining fraction toward zero.
            form.latitude = (long) (optimus.get_current_location().getLatitude() * 1e7);
            form.longitude = (long) (optimus.get_current_location().getLongitude() * 1e7);
            
            // A positive return from AddOrUpdate counts as stored. Any other value keeps the
            // dialog open so the user can retry.
            if(DL_Forms.AddOrUpdate(form) > 0)
            {
                Notifications.showNotification(getActivity(),"",getString(R.string.dialog_data_saved),0);
    
    
                // Broadcasts with no payload so that listeners can reload their product list
                // before this dialog closes.
                Common.send_broadcast("PRODUCT_TRACKER_ADDED",null,null);
    
                dismiss();
            }
                else
            {
            //An error occured while saving
                Notifications.showNotification(getActivity(),"",getString(R.string.error_barcode_scanning),1);
            }
        
    
    
        } catch (Exception ex) {
            optimus.AddError("ProductTrackerEditFragment save", ex.getMessage(), ex);
        }
    }
    
}
