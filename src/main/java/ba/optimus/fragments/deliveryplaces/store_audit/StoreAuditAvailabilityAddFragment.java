/*
 * Shows a full-screen dialog where the user records product availability for a store audit and
 * attaches photos. bind_data loads the product list from the first row of the retail product
 * activity cursor into the shared products array, which the list adapter reads and toggles. Camera
 * or gallery results become Document objects, kept in documents_array with their uids in documents
 * at matching indexes. The photo grid reads documents_array, and a long press removes an entry
 * from both. On OK, both arrays and the note go into one JSON node, which is appended to the
 * current form's "availabilities" array, either directly or after a confirmation dialog. The form
 * is then handed back through optimus.setForm and a broadcast is sent.
 */
package ba.optimus.fragments.deliveryplaces.store_audit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_RetailProductActivity;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.viewholders.ViewHolderCheckBoxSpinner;
import ba.optimus.models.Document;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The dialog lives only until a save succeeds, because both save paths end with dismiss().
 */
public class StoreAuditAvailabilityAddFragment extends BaseDialogFragment {

    ListView list;
    Adapter adapter;
    /**
     * Output URI handed to the camera app; onActivityResult reads it back for request code 100, so
     * it is saved and restored across recreation while the camera is open.
     */
    Uri fileUri;
    GridView grid_images;
    EditText lit_note;

    /**
     * Parallel to documents: the same index in both lists refers to the same photo, and the
     * removal and save code depends on that alignment.
     */
    ArrayList<Document> documents_array = new ArrayList<>();

    /**
     * The single record built for this visit; each OK press re-puts its fields, and only a
     * completed save appends it to the form.
     */
    ObjectNode node = optimus.mapperTemp.createObjectNode();
    /**
     * Starts empty and is replaced by the array parsed in bind_data; when there is no visit it
     * stays empty, so OK stops with the no_products notice.
     */
    private ArrayNode products = JsonNodeFactory.instance.arrayNode();
    /**
     * Holds only the uids of the taken photos and is written into the saved node as "documents".
     */
    private ArrayNode documents = JsonNodeFactory.instance.arrayNode();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
        // Restores the camera target when the fragment was recreated; otherwise a camera result
        // arriving after recreation would find fileUri null.
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps fileUri across recreation so the camera result handler can still locate the file
        // it asked the camera to write.
        outState.putParcelable("fileUri", fileUri);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_audit_availability_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            TextView lit_title = getView().findViewById(R.id.lit_title);
            lit_title.setText(R.string.store_audit_availability_title);

            // Both toolbar buttons are explicitly made visible here.
            getView().findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_photo).setVisibility(View.VISIBLE);

            SwipeRefreshLayout swipe = view.findViewById(R.id.swipe);
            // Pull-to-refresh is disabled because the list is loaded once in bind_data.
            swipe.setEnabled(false);

            list = getView().findViewById(R.id.lv);

            lit_note = getView().findViewById(R.id.lit_note);
            grid_images = getView().findViewById(R.id.grid_images);

            getView().findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The source chooser is a separate full-screen Dialog with a transparent,
                        // undimmed window, so the fragment stays visible behind it.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_photo_source);

                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(true);

                        // Users with GALLERY_PHOTO_FORBIDDEN only get the camera option, because
                        // the gallery button is removed before any listener matters.
                        if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN)
                            dialog.findViewById(R.id.btn_gallery).setVisibility(View.GONE);

                        dialog.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // Request code 200 routes the picked image to the gallery branch
                                // of onActivityResult.
                                startActivityForResult(intent, 200);

                                // Close dialog
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // create Intent to take a picture and return control to the calling application
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // fileUri must be set before launching the camera, because the
                                // result handler uses this field rather than the returned intent
                                // to find the picture.
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE); // create a file to save the image
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
                                // Request code 100 routes the result to the camera branch of
                                // onActivityResult.
                                startActivityForResult(intent, 100);

                                // Close dialog
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception ex) {
                        optimus.AddError("StoreAuditAvailabilityAddFragment btn_photo", ex.getMessage(), ex);
                    }
                }
            });
            getView().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // Validation order: the product list must be non-empty first, then at
                        // least one photo must be attached. This checks the list size, not how
                        // many products are checked.
                        if (products.size() == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.no_products), 2);
                            return;
                        }
                        if (documents.size() == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.photo_required), 2);
                            return;
                        }

                        // The fields are written into the shared node on each press, so a second
                        // press after a failed save overwrites rather than duplicates them.
                        node.put("user_id", optimus.getUser_2().id);
                        node.put("user_name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);
                        node.put("doe", System.currentTimeMillis());
                        node.put("products", products);
                        node.put("documents", documents);
                        node.put("note", lit_note.getText().toString());

                        // The photos are attached to the form only when the availability is saved,
                        // in either branch.

                        if (Common.check_option_permission(92L, "add", "true")) {
                            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            dialog.setContentView(R.layout.dialog_store_audit_finish);

                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                            TextView lit_title = dialog.findViewById(R.id.title);
                            lit_title.setText(R.string.dialog_title_notice);

                            TextView lit_body = dialog.findViewById(R.id.text);
                            lit_body.setText(R.string.store_audit_final_note_question);

                            dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // need_corrections and final_note exist only on records saved
                                    // through this confirmation branch.
                                    node.put("need_corrections", ((CheckBox) dialog.findViewById(R.id.chk_need_correction)).isChecked());
                                    node.put("final_note", ((TextView) dialog.findViewById(R.id.txt_note)).getText().toString());

                                    // Photos join the form's documents only at this point, so
                                    // closing the confirmation without OK leaves the form
                                    // untouched.
                                    for (Document doc : documents_array)
                                        optimus.getForm().documents.add(doc);

                                    ((ArrayNode) optimus.getForm().data.get("availabilities")).add(node);
                                    ((ObjectNode) optimus.getForm().data).put("added_new", true);
                                    // The form was changed in place; passing it back through
                                    // setForm applies the updated availabilities, documents and
                                    // added_new flag.
                                    optimus.setForm(optimus.getForm());

                                    // Both branches end with the same broadcast and success
                                    // notice, and then dismiss this fragment.
                                    Common.send_broadcast("STORE_AUDIT_AVAILABILITY_ADDED", null, null);
                                    Notifications.showNotification(getActivity(), "", getString(R.string.saved_successfully), 0);

                                    dialog.dismiss();
                                    dismiss();
                                }
                            });

                            dialog.show();
                        } else {
                            // Same save steps as the confirmation branch, minus the confirmation
                            // fields and the inner dialog's dismiss.
                            for (Document doc : documents_array)
                                optimus.getForm().documents.add(doc);

                            ((ArrayNode) optimus.getForm().data.get("availabilities")).add(node);
                            ((ObjectNode) optimus.getForm().data).put("added_new", true);
                            optimus.setForm(optimus.getForm());

                            Common.send_broadcast("STORE_AUDIT_AVAILABILITY_ADDED", null, null);
                            Notifications.showNotification(getActivity(), "", getString(R.string.saved_successfully), 0);

                            dismiss();
                        }

                    } catch (Exception ex) {
                        optimus.AddError("StoreAuditAvailabilityAddFragment btn_ok", ex.getMessage(), ex);
                    }
                }
            });
            // The product list is bound only after the views and listeners are wired, since
            // bind_data uses list and getView().
            bind_data();
        } catch (Exception ex) {
            optimus.AddError("StoreAuditAvailabilityAddFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // 100: camera, 200: gallery
            if (requestCode == 100) {
                if (resultCode == Activity.RESULT_OK) {

                    // With an active visit the document gets 9 and the visit's id, otherwise -1
                    // for both. The fourth argument is 1 here and 2 in the gallery call, and this
                    // is the only argument that differs between the two calls.
                    Document d = DL_Documents.create_document_from_media(fileUri, optimus.getVisit() != null ? 9 : -1, optimus.getVisit() != null ? optimus.getVisit().VisitID : -1, 1, 1, 191, "");
                    // The Document and its uid are appended together so the two lists keep
                    // matching indexes.
                    documents_array.add(d);
                    documents.add(d.uid);

                    bindPhotos();
                }
            }
            if (requestCode == 200) {
                if (resultCode == Activity.RESULT_OK) {

                    // The gallery result carries the picked image's URI in the returned intent,
                    // unlike the camera result, which relies on fileUri.
                    Document d = DL_Documents.create_document_from_media(data.getData(), optimus.getVisit() != null ? 9 : -1, optimus.getVisit() != null ? optimus.getVisit().VisitID : -1, 2, 1, 191, "");
                    documents_array.add(d);
                    documents.add(d.uid);

                    bindPhotos();
                }
            }
        } catch (Exception ex) {
            optimus.AddError("StoreAuditAvailabilityAddFragment onActivityResult", ex.getMessage(), ex);
        }
    }

    private void bindPhotos() {
        try {
            // The grid adapter is created on the first photo and only refreshed afterwards; both
            // adapters read documents_array directly.
            if (grid_images.getAdapter() == null)
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            else
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
        } catch (Exception ex) {
            optimus.AddError("StoreAuditAvailabilityAddFragment bindPhotos", ex.getMessage(), ex);
        }
    }

    private void bind_data() {
        try {

            // Without a visit the method returns before an adapter is set, so the list stays empty
            // and the lit_empty notice is not shown.
            if (optimus.getVisit() == null) return;

            // Clears any previous list before reloading; if the cursor has no row, this emptied
            // array is what the adapter shows.
            products.removeAll();

            Cursor cursor = DL_RetailProductActivity.GET("");
            // Only the first cursor row is used; its name becomes the header subtitle and its data
            // JSON supplies the products.
            if (cursor != null && cursor.moveToFirst()) {

                // A positive select_all value starts every product checked; zero starts all of
                // them unchecked.
                Boolean select_all = cursor.getInt(cursor.getColumnIndex("select_all")) > 0;
                String name = cursor.getString(cursor.getColumnIndex("name"));

                TextView lit_title = getView().findViewById(R.id.lit_header_subtitle);
                lit_title.setText(name);

                JsonNode data = optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("data")));
                // The field now points at the parsed array, so the adapter and the saved node
                // share these same objects.
                products = (ArrayNode) data.get("products");

                // Each product receives default checked and POSM state fields before display.
                for (JsonNode jn : products) {

                    ((ObjectNode) jn).put("checked", select_all);

                    ((ObjectNode) jn).put("posm_state_id", 0);
                    ((ObjectNode) jn).put("posm_state_name", "-");
                }

            } else getView().findViewById(R.id.lit_empty).setVisibility(View.VISIBLE);
            // The cursor is closed on every path through this block that does not throw, including
            // when it has no rows.
            if (cursor != null) cursor.close();

            adapter = new Adapter(getActivity());
            list.setAdapter(adapter);
        } catch (Exception ex) {
            optimus.AddError("RetailProductActivityAddFragment bind_data", ex.getMessage(), ex);
        }
    }

    /**
     * Shows one row per visible product, and a tap on the row or its checkbox flips that product's
     * "checked" value in products.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private Context context;
        /**
         * Indexes into products that are left out of the list; getCount subtracts them and
         * getActualIndex skips them.
         */
        private SortedSet<Integer> mHiddenItems = new TreeSet<>();

        public Adapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return products.size() - mHiddenItems.size();
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Converts the list position into an index in products before anything is bound.
            final int pos = getActualIndex(position);

            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.item_store_audit_product, parent, false);

                final ViewHolderCheckBoxSpinner holder = new ViewHolderCheckBoxSpinner();

                holder.lit_text = convertView.findViewById(R.id.lit_text);
                holder.lit_sub_text = convertView.findViewById(R.id.lit_sub_text);
                holder.check_box = convertView.findViewById(R.id.check_box);

                // The checkbox listener reads the product index from the checkbox tag, which is
                // reset on every bind, so a recycled row toggles its current product.
                convertView.findViewById(R.id.check_box).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The new state comes from the JSON value, not the widget, and is then
                            // pushed to both, so the view and the data stay equal.
                            Boolean checked = !products.get((Integer) view.getTag()).get("checked").asBoolean();

                            holder.check_box.setChecked(checked);
                            ((ObjectNode) products.get((Integer) view.getTag())).put("checked", checked);

                        } catch (Exception ex) {
                            optimus.AddError("StoreAuditAvailabilityAddFragment Adapter", ex.getMessage(), ex);
                        }
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // A row tap takes the index from holder.position, which is refreshed
                            // on each bind in the same way as the checkbox tag.
                            Boolean checked = !products.get(((ViewHolderCheckBoxSpinner) view.getTag()).position).get("checked").asBoolean();

                            holder.check_box.setChecked(checked);
                            ((ObjectNode) products.get(((ViewHolderCheckBoxSpinner) view.getTag()).position)).put("checked", checked);

                        } catch (Exception ex) {
                            optimus.AddError("StoreAuditAvailabilityAddFragment Adapter", ex.getMessage(), ex);
                        }
                    }
                });

                // Listeners are attached only when a row is inflated; recycled rows reuse them and
                // get new indexes below.
                convertView.setTag(holder);
            }

            final ViewHolderCheckBoxSpinner holder = (ViewHolderCheckBoxSpinner) convertView.getTag();

            try {
                // Both the holder and the checkbox record the current index so either click path
                // can find the product.
                holder.position = pos;
                holder.check_box.setTag(pos);

                // Each product is expected to have name, checked and replacement_article; a
                // missing key throws here and is logged by the catch below.
                String name = products.get(pos).get("name").asText();
                holder.lit_text.setText(name);

                holder.check_box.setChecked(products.get(pos).get("checked").asBoolean());

                if (products.get(pos).get("replacement_article").asBoolean())
                    holder.lit_sub_text.setText(getString(R.string.product_replacement_article));
                else holder.lit_sub_text.setText("");

            } catch (Exception ex) {
                optimus.AddError("StoreAuditAvailabilityAddFragment Adapter", ex.getMessage(), ex);
            }
            return convertView;
        }

        /**
         * Visible positions are mapped past hidden indexes in ascending order. For example, with
         * hidden {1,3} and position 2: 1 ≤ 2 gives 3, then 3 ≤ 3 gives 4, so the row shows product
         * 4.
         */
        private int getActualIndex(int position) {
            int pos = position;
            //calculate the real position
            for (Iterator<Integer> it = mHiddenItems.iterator(); it.hasNext(); ) {
                int val = it.next();
                if (val > pos) break;
                pos += 1;
            }
            return pos;
        }
    }

    /**
     * Grid of attached photos read straight from documents_array; tapping opens a photo and a long
     * press removes it.
     */
    private class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context context;

        public ImageAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return documents_array.size();
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each cell is inflated fresh, without reusing convertView, so no old listener or
            // image carries over.
            convertView = mInflater.inflate(R.layout.item_image_grid, parent, false);
            try {
                // Local image bytes are shown through Glide at up to 240×240. Without bytes, the
                // picture is fetched from the image service by DocumentID and ItemID.
                if (documents_array.get(position).image != null && documents_array.get(position).image.length > 0) {

                    Glide.with(context)
                            .load(documents_array.get(position).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into((ImageView) convertView.findViewById(R.id.img_photo));
                } else
                    data_fetcher.load_from_response(context, convertView.findViewById(R.id.img_photo), optimus.URL_Image + "GET?param={\"id\":" + documents_array.get(position).DocumentID + ",\"item_id\":" + documents_array.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");

                // The cell's position is stored in the content description so the listeners below
                // can recover which photo was touched.
                convertView.findViewById(R.id.img_photo).setContentDescription(Integer.toString(position));
                convertView.findViewById(R.id.img_photo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int position = Integer.parseInt(view.getContentDescription().toString());

                        Bundle args = new Bundle();
                        args.putLong("_id", documents_array.get(position)._id);
                        // An empty byte array is passed when the photo has no local bytes, so
                        // ImageFragment always receives a non-null array.
                        args.putByteArray("image", (documents_array.get(position).image != null && documents_array.get(position).image.length > 0) ? documents_array.get(position).image : new byte[0]);

                        ImageFragment fragment = new ImageFragment();
                        fragment.setArguments(args);
                        fragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });
                convertView.findViewById(R.id.img_photo).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        // Removes the same index from both lists to keep them aligned, then
                        // rebuilds the grid through bindPhotos.
                        documents.remove(Integer.parseInt(view.getContentDescription().toString()));
                        documents_array.remove(Integer.parseInt(view.getContentDescription().toString()));

                        bindPhotos();
                        return true;
                    }
                });
            } catch (Exception ex) {
                optimus.AddError("StoreAuditAvailabilityAddFragment getView", ex.getMessage(), ex);
            }
            return convertView;
        }
    }
}
