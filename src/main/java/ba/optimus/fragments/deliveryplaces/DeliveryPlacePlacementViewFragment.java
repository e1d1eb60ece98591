/*
 * Shows one saved delivery-place placement as a full-screen dialog. onViewCreated reads the row
 * for _id, fills header fields from its JSON "data" column and keeps the nested array in data,
 * then loads the linked documents. bindData and bindPhotos build the entry rows and thumbnails
 * from that state, and getComments shows the comments button and unread count. Edit replaces this
 * fragment with the add fragment and hands it the same JSON nodes. Delete removes the row after
 * confirmation, and dismissal asks the opening list fragment to reload.
 */
package ba.optimus.fragments.deliveryplaces;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DeliveryPlacePlacementViewFragment extends BaseDialogFragment
{
    /**
     * Local key of the placement row read in onViewCreated; newInstance takes no arguments, so the
     * caller must set this field before the view is created, and it stays 0 otherwise.
     */
    public Long _id = Long.valueOf(0);
    public ArrayList<Document> documents = new ArrayList<Document>();
    /**
     * Per-competition entries from the record's JSON; the edit handler removes from this same
     * node, so it is shared rather than copied.
     */
    public ArrayNode data;

    static SimpleDateFormat gTimeFormatDataItem = new SimpleDateFormat("HH:mm");
    /**
     * Formats the "doe" column, read as epoch milliseconds, e.g. as "05.03.2021 14:30".
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * The chained assignment also sets _id to 0 at construction, matching its own initializer. The
     * value here is replaced by the "form_id" column when the row is found; if it stays 0,
     * getComments never shows the comments button.
     */
    private Long DeliveryPlacePlacementID = _id = Long.valueOf(0L);
    /**
     * Option key passed to the unread-count query; the comments click handler uses the same value,
     * 49, as a literal.
     */
    private Long OptionID = 49L;

    /**
     * Parsed root of the "data" column, handed to the add fragment when editing.
     */
    JsonNode jsonNode;

    public static DeliveryPlacePlacementViewFragment newInstance()
    {
        return new DeliveryPlacePlacementViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    /**
     * The fragment that opened this dialog; it is passed on to the add fragment and reloaded in
     * onDismiss.
     */
    public Fragment fragment = null;

    RelativeLayout btn_comments;
    TextView lit_comments_count;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_delivery_place_placement_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        try
        {
            btn_comments = getView().findViewById(R.id.btn_comments);
            lit_comments_count= getView().findViewById(R.id.lit_comments_count);

            //region load output data
            Cursor c = DL_Additional.GET_DeliveryPlace_Placement(_id);
            // If no row matches _id, nothing is filled and data stays null, so the later
            // data.size() call in bindData throws and is caught and logged there.
            if(c.moveToFirst()){
                DeliveryPlacePlacementID = c.getLong(c.getColumnIndex("form_id"));
                ((TextView)getView().findViewById(R.id.lit_place_name)).setText(c.getString(c.getColumnIndex("name")));
                ((TextView)getView().findViewById(R.id.lit_date)).setText(gDateFormatDataItem.format(c.getLong(c.getColumnIndex("doe"))));

                ObjectMapper objectMapper = new ObjectMapper();
                // The root is expected to carry category_name, uom_name, max, note and a "data"
                // array; a missing key makes get return null and the whole setup stops in the
                // outer catch.
                jsonNode = objectMapper.readTree(c.getString(c.getColumnIndex("data")));

                ((TextView)getView().findViewById(R.id.lit_category)).setText(jsonNode.get("category_name").asText());
                ((TextView)getView().findViewById(R.id.lit_uom)).setText(jsonNode.get("uom_name").asText());
                ((TextView)getView().findViewById(R.id.lit_max)).setText(jsonNode.get("max").asText());
                ((TextView)getView().findViewById(R.id.lit_notes)).setText(jsonNode.get("note").asText());
                data = (ArrayNode) jsonNode.get("data");


                // Documents are matched by the record's "doe" timestamp rather than by _id; each
                // returned row's first column is a document key resolved by DL_Documents.GET.
                Cursor c0 = DL_Additional.GET_DeliveryPlace_Placement_Documents(c.getLong(c.getColumnIndex("doe")));
                while (c0.moveToNext()) {
                    documents.add(DL_Documents.GET(c0.getLong(0)));
                }
                c0.close();
            }

            c.close();

            // Containers are looked up here so that bindData and bindPhotos, called below, can
            // fill them.
            ll_container = getView().findViewById(R.id.ll_container);

            ll_photos = getView().findViewById(R.id.ll_photos);
            //endregion

            //region edit button
            getView().findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // arr is the same node as data, so the removal below also changes what
                        // this dialog holds.
                        ArrayNode arr = data;
                        for (int i = 0; i < arr.size(); i++) {
                            JsonNode node = arr.get(i);
                            // Only the first entry whose competition_id is 0 is removed, and break
                            // stops the loop before indexes shift; e.g. ids [5, 0, 7] become [5,
                            // 7].
                            if (node.get("competition_id").asLong() == 0) {
                                arr.remove(i);
                                break;
                            }
                        }

                        ObjectNode node = (ObjectNode) jsonNode;
                        // Writing arr back under "data" keeps the root node consistent with the
                        // array given to the add fragment.
                        node.put("data", arr);

                        DeliveryPlacePlacementAddFragment f = DeliveryPlacePlacementAddFragment.newInstance();
                        f.fragment = fragment;
                        f.data = arr;
                        f.jsonNode = node;

                        // This view is popped first, so the add fragment replaces it on the back
                        // stack instead of stacking above it.
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container_deliveryplaceplacement, f, "deliveryPlacePlacementAddFragment").addToBackStack(null).commit();
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("DeliveryPlacePlacementViewFragment", ex.getMessage(), ex);
                    }
                }
            });
            //endregion

            //region delete button
            getView().findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // The dialog cannot be cancelled, so only the yes or no buttons close it.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_confirm);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(false);

                        ((TextView)dialog.findViewById(R.id.title)).setText(R.string.dialog_title_attention);
                        ((TextView)dialog.findViewById(R.id.text)).setText(R.string.dialog_text_are_you_sure);

                        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row is deleted before the dialog closes and this fragment is
                                // popped, so the parent reload in onDismiss sees the deletion.
                                DL_Additional.DELETE_DeliveryPlace_Placement(_id);

                                dialog.dismiss();
                                getActivity().getSupportFragmentManager().popBackStackImmediate();
                            }
                        });

                        dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("DeliveryPlacePlacementViewFragment", ex.getMessage(), ex);
                    }
                }
            });
            //endregion

            //region comments
            btn_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ThreadFragment f = ThreadFragment.newInstance();
                        // The thread is addressed to the form id from "form_id", not to _id, with
                        // type 3 and option 49, matching the unread-count query in getComments.
                        f.sender_id = optimus.getUser_2().id;
                        f.receiver_id = DeliveryPlacePlacementID;
                        f.type_id = 3;
                        f.option_id = 49;
                        f.show(getFragmentManager(), "threadFragment");

                    } catch (Exception ex) {
                        optimus.AddError("OutOfStockViewFragment", ex.getMessage(), ex);
                    }
                }
            });

            // Both views start hidden; getComments shows the button only when a form id greater
            // than 0 was loaded.
            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);

            //endregion

            //region bind data
            bindData();
            bindPhotos();
            getComments();
            //endregion

            //region events
            /* RECEIVER */
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object eventData) {
                    try {
                        // Events can arrive after this fragment is detached, when its views and
                        // activity are no longer usable.
                        if (!isAdded()) return;
                        String eventName = ((EventData) eventData).message;

                        // Only message events trigger a refresh of the unread count.
                        if (eventName == "MESSAGE_RECEIVED" || eventName == "MESSAGE_READ") {
                            getComments();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePlacementViewFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
            //endregion
        }
        catch (Exception ex)
        {
            optimus.AddError("DeliveryPlacePlacementViewFragment", ex.getMessage(), ex);
        }
    }

    LinearLayout ll_container;
    LinearLayout ll_photos;

    public void bindData(){
        try
        {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Clearing first lets bindData run again without duplicating rows.
            ll_container.removeAllViews();

            View view0;
            String competition;
            for (int i = 0; i < data.size(); i++) {
                view0 = inflater.inflate(R.layout.item_list_row, ll_container, false);

                // Each entry must carry competition_name and value; position_type_name and
                // zone_name are optional.
                competition = data.get(i).get("competition_name").asText();

                ((TextView) view0.findViewById(R.id.lit_name)).setText(competition);

                // The position label prefers position_type_name and falls back to zone_name; with
                // neither, the layout's default text stays.
                if (data.get(i).has("position_type_name")) {
                    ((TextView) view0.findViewById(R.id.lit_position_name)).setText(data.get(i).get("position_type_name").asText());
                } else if (data.get(i).has("zone_name")) {
                    ((TextView) view0.findViewById(R.id.lit_position_name)).setText(data.get(i).get("zone_name").asText());
                }

                ((TextView) view0.findViewById(R.id.lit_value)).setText(data.get(i).get("value").asText());

                // The icon shows the first two characters, e.g. "Alpha" becomes "Al";
                // one-character and empty names are shown unchanged.
                if (competition.length() > 1)
                    competition = competition.substring(0, 2);

                ((TextView) view0.findViewById(R.id.lit_icon)).setText(competition);

                // The row keeps its JSON entry as its tag.
                view0.setTag(data.get(i));

                ll_container.addView(view0);

                // A separator follows every row, including the last.
                ll_container.addView(inflater.inflate(R.layout.row_separator, ll_container, false));
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("DeliveryPlacePlacementViewFragment", ex.getMessage(), ex);
        }
    }

    public void bindPhotos(){
        try
        {
            // Clearing first avoids duplicate thumbnails if bindPhotos is called again.
            ll_photos.removeAllViews();

            ImageView imgview;

            for(int i=0; i<documents.size(); i++){
                imgview = new ImageView(getActivity());

                // Image bytes held locally are decoded and scaled to 100x100; otherwise the image
                // is requested from the server by document, item and option id at the same size.
                if (documents.get(i).image != null && documents.get(i).image.length > 0){
                    Bitmap bItem = BitmapFactory.decodeByteArray(documents.get(i).image, 0, documents.get(i).image.length);
                    Glide.with(getActivity())
                            .load(getResizedBitmap(bItem, 100, 100))
                            .apply(new RequestOptions().fitCenter())
                            .into(imgview);
                }
                else
                {
                    data_fetcher.load_from_response(getActivity(), imgview, optimus.URL_Image + "GET?param={\"id\":" + documents.get(i).DocumentID + ",\"item_id\":" + documents.get(i).ItemID + ",\"option_id\":" + documents.get(i).OptionID + ",\"h\":100,\"w\":100,\"transparent\":true}");
                }

                // Each thumbnail gets weight 0.5 with 10-pixel margins inside ll_photos.
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);

                lparams.setMargins(10, 10, 10, 10);

                imgview.setLayoutParams(lparams);
                // The content description carries the document's local _id, which the click
                // handler parses back to open ImageFragment on it.
                imgview.setContentDescription(Long.toString(documents.get(i)._id));
                imgview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle b = new Bundle();
                        b.putLong("_id", Long.parseLong(view.getContentDescription().toString()));
                        ImageFragment f = new ImageFragment();
                        f.setArguments(b);
                        f.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });

                ll_photos.addView(imgview);
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("DeliveryPlacePlacementViewFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Scales width and height independently, so aspect ratio is not kept: a 400x200 bitmap gets
     * factors 0.25 and 0.5 and becomes 100x100. Note the argument order is height, then width. On
     * any exception the error is logged and null is returned.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        Bitmap resizedBitmap = null;

        try {
            int width = bm.getWidth();
            int height = bm.getHeight();
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleHeight);

            // "RECREATE" THE NEW BITMAP
            resizedBitmap = Bitmap.createBitmap(
                    bm, 0, 0, width, height, matrix, true);
        }
        catch (Exception ex)
        {
            optimus.AddError("DeliveryPlacePlacementViewFragment", ex.getMessage(), ex);
        }

        return resizedBitmap;
    }

    //region methods
    public void getComments() {
        try {
            // Without a form id there is no thread to count, so the button stays hidden.
            if (DeliveryPlacePlacementID > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                // The badge is hidden first, so a count that drops to zero clears the earlier
                // number.
                lit_comments_count.setVisibility(View.GONE);

                Cursor cUnread = DL_Messages.GET_UnreadCommentsCount(OptionID, DeliveryPlacePlacementID);
                // Each cursor row counts as one unread comment; e.g. three rows show "3" in the
                // badge.
                if (cUnread.getCount() > 0) {
                    lit_comments_count.setText(String.valueOf(cUnread.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                cUnread.close();
            }

        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePlacementViewFragment", ex.getMessage(), ex);
        }
    }
    //endregion

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        try
        {
            // The opening list reloads after any close of this dialog, so edits and deletions made
            // here are shown.
            if(fragment != null && fragment instanceof DeliveryPlacePlacementFragment)
                ((DeliveryPlacePlacementFragment)fragment).restartLoader();
        }
        catch (Exception ex)
        {
            optimus.AddError("DeliveryPlacePlacementViewFragment onDismiss", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
