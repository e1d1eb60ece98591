/*
 * Records one store-audit display for a placement category and type pair. The general page holds
 * attribute and POSM spinners, a note, a planogram flag, photos and an optional embedded
 * planogram; the products page lists items with editable count and price. On view creation it
 * fills the spinners, wires the two-page pager, embeds the planogram, loads the category's
 * products and, for a new form, prefills everything from a display already saved under the same
 * pair. Photos arrive through onActivityResult into two parallel collections: the Document objects
 * and their uids. OK checks that products and photos exist, builds a JSON node, puts it in place
 * of any saved display with the same pair in the form's "displays" array, saves the form and
 * broadcasts STORE_AUDIT_DISPLAY_ADDED.
 */
package ba.optimus.fragments.deliveryplaces.store_audit;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Planograms;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.planogram.PlanogramFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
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
 * Callers must set the four placement fields before the view is created, because onViewCreated
 * reads them to find the planogram, load products and match a saved display.
 */
public class StoreAuditDisplayAddFragment extends BaseDialogFragment {

    /**
     * Pager whose pages are its own child views from the layout; page 0 is the general page and
     * page 1 the products page.
     */
    ViewPager viewPager;

    private TextView btn_general;
    private TextView btn_products;
    EditText lit_note;

    /**
     * Together with placement_type_id this pair identifies the display: it selects the planogram,
     * the product list and which entry in the form's "displays" array is prefilled and later
     * replaced.
     */
    public long placement_category_id;
    public long placement_type_id;
    public String placement_category_name;
    public String placement_type_name;
    CheckBox chk_shelf_by_planogram;

    /**
     * Receives every field when OK succeeds and is appended as a whole to the form's displays
     * array, so it is filled only after validation passes.
     */
    ObjectNode node = optimus.mapperTemp.createObjectNode();
    /**
     * Rows shown by Adapter. bind_products replaces this first, then bind_data may replace it with
     * a saved display's own array. Quantity and price are edited in place by CustomTextWatcher.
     */
    private ArrayNode products = JsonNodeFactory.instance.arrayNode();
    /**
     * Uids of attached photos, kept index for index with documents_array so a long-click can
     * remove the same position from both.
     */
    private ArrayNode documents = JsonNodeFactory.instance.arrayNode();


    Adapter adapter;
    ListView list;
    GridView grid_images;

    /**
     * Output file for the camera capture. It is saved in instance state so onActivityResult can
     * still read it if the fragment is recreated while the camera app is open.
     */
    Uri fileUri;
    /**
     * Document objects for the photos; ImageAdapter draws from this list, and OK copies its
     * entries into the form's document list.
     */
    ArrayList<Document> documents_array = new ArrayList<>();

    SearchableSpinner sp_placement_attribute;
    SearchableSpinnerAdapter adapter_placement_attribute;
    ArrayList<SpinnerItem> placement_attribute_items = new ArrayList<>();

    SearchableSpinner sp_posm;
    SearchableSpinnerAdapter adapter_posm;
    ArrayList<SpinnerItem> posm_items = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_DLG_Fragment);
        // Restores the pending camera output location stored by onSaveInstanceState, so a capture
        // finished after recreation still finds its file.
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_store_audit_display_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            ((TextView) getView().findViewById(R.id.lit_title)).setText(R.string.title_display_add);
            getView().findViewById(R.id.btn_add).setVisibility(View.GONE);

            sp_placement_attribute = ((SearchableSpinner) getView().findViewById(R.id.sp_placement_attribute));
            sp_posm = ((SearchableSpinner) getView().findViewById(R.id.sp_posm));

            // Placement attribute choices carry ids 1 and 2; bind_data reselects one of them by
            // matching the saved placement_attribute_id.
            placement_attribute_items = new ArrayList<>();
            placement_attribute_items.add(new SpinnerItem(1L, getString(R.string.lit_main), ""));
            placement_attribute_items.add(new SpinnerItem(2L, getString(R.string.lit_secondary), ""));
            adapter_placement_attribute = new SearchableSpinnerAdapter(getActivity(), placement_attribute_items);
            sp_placement_attribute.setAdapter(adapter_placement_attribute);

            posm_items = new ArrayList<>();
            // POSM choices carry ids 0 to 3, with id 0 shown as "-".
            posm_items.add(new SpinnerItem(0L, "-", ""));
            posm_items.add(new SpinnerItem(1L, getString(R.string.lit_implemented_posm), ""));
            posm_items.add(new SpinnerItem(2L, getString(R.string.lit_no_posm), ""));
            posm_items.add(new SpinnerItem(3L, getString(R.string.lit_posm_other), ""));
            adapter_posm = new SearchableSpinnerAdapter(getActivity(), posm_items);
            sp_posm.setAdapter(adapter_posm);


            viewPagerAdapter adapter = new viewPagerAdapter();
            viewPager = getView().findViewById(R.id.viewpager);
            // A limit above the page count keeps every page alive, so the adapter, which only
            // hands back existing child views, is never asked to rebuild or remove one.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(adapter);

            list = getView().findViewById(R.id.list);
            grid_images = getView().findViewById(R.id.grid_images);
            lit_note = getView().findViewById(R.id.lit_note);
            btn_general = getView().findViewById(R.id.btn_general);
            btn_products = getView().findViewById(R.id.btn_products);
            chk_shelf_by_planogram = getView().findViewById(R.id.chk_shelf_by_planogram);

            btn_general.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The other tab's border is cleared before this one is drawn, so only the
                        // active tab is framed; onPageSelected repeats this for swipes.
                        btn_products.setBackgroundResource(0);
                        viewPager.setCurrentItem(0);
                        set_border(view);

                    } catch (Exception ex) {
                        optimus.AddError("StoreAuditDisplayAddFragment btn_general", ex.getMessage(), ex);
                    }
                }
            });
            btn_products.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        btn_general.setBackgroundResource(0);
                        viewPager.setCurrentItem(1);
                        set_border(view);

                    } catch (Exception ex) {
                        optimus.AddError("StoreAuditDisplayAddFragment btn_products", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.photo_camera).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.photo_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_photo_choose);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(true);

                        // When the user's profile forbids gallery photos, the gallery button is
                        // hidden and only the camera choice remains.
                        if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN)
                            dialog.findViewById(R.id.btn_gallery).setVisibility(View.GONE);
                        dialog.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // Request code 200 is matched in onActivityResult, which reads the
                                // picked image from the returned intent's data.
                                startActivityForResult(photoPickerIntent, 200);
                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // fileUri must be set before launching, because the camera writes
                                // to it and onActivityResult code 100 reads the photo from this
                                // field rather than from the returned intent.
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(takePictureIntent, 100);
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
                        // Products are checked before photos, so with neither present only the
                        // missing-products notice is shown and nothing is saved.
                        if (products.size() == 0)
                            Notifications.showNotification(getActivity(), "", getString(R.string.dialog_no_products_for_action), 2);
                        else if (documents.size() == 0)
                            Notifications.showNotification(getActivity(), "", getString(R.string.dialog_no_photo_placement), 2);
                        else {
                            // All fields are written into the same node instance; pressing OK
                            // again after a failed save overwrites them rather than adding
                            // duplicates.
                            node.put("placement_category_id", placement_category_id);
                            node.put("placement_category_name", placement_category_name);
                            node.put("placement_type_name", placement_type_name);
                            node.put("placement_type_id", placement_type_id);
                            node.put("user_id", optimus.getUser_2().id);
                            node.put("user_name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);
                            // doe is the current time in milliseconds since the epoch.
                            node.put("doe", System.currentTimeMillis());
                            // The casts hold because both spinners were filled with SpinnerItem
                            // lists earlier in this method.
                            node.put("placement_attribute_id", ((SpinnerItem) sp_placement_attribute.getSelectedItem()).getId());
                            node.put("placement_attribute_name", ((SpinnerItem) sp_placement_attribute.getSelectedItem()).getName());
                            node.put("posm_implementation_id", ((SpinnerItem) sp_posm.getSelectedItem()).getId());
                            node.put("posm_implementation_name", ((SpinnerItem) sp_posm.getSelectedItem()).getName());
                            node.put("shelf_by_planogram", chk_shelf_by_planogram.isChecked());
                            node.put("note", lit_note.getText().toString());
                            node.put("products", products);
                            node.put("documents", documents);

                            // contains compares with equals, and bind_data reuses the very
                            // Document objects from the form's list, so prefilled photos are not
                            // added again.
                            for (Document doc : documents_array)
                                if (!optimus.getForm().documents.contains(doc))
                                    optimus.getForm().documents.add(doc);

                            // With this option permission the save waits for an extra dialog that
                            // records a corrections flag and a final note; without it the display
                            // is saved at once.
                            if (Common.check_option_permission(92L, "add", "true")) {
                                Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                dialog.setContentView(R.layout.dialog_input_final);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                                ((TextView) dialog.findViewById(R.id.title)).setText(R.string.lit_need_corrections);
                                ((TextView) dialog.findViewById(R.id.text)).setText(R.string.dialog_if_need_corrections);

                                dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Finds the first saved display with the same category and
                                        // type pair and removes it, so the later add replaces that
                                        // entry instead of creating a second one.
                                        int index_display = 0;
                                        for (JsonNode json_display : optimus.getForm().data.get("displays")) {
                                            if ((json_display.get("placement_category_id").asLong() == placement_category_id) && (json_display.get("placement_type_id").asLong() == placement_type_id)) {
                                                ((ArrayNode) optimus.getForm().data.get("displays")).remove(index_display);
                                                // Stopping right after the removal avoids continuing
                                                // an iteration over an array that has just shifted
                                                // its elements.
                                                break;
                                            }

                                            index_display++;
                                        }

                                        // These two fields exist only on displays saved through
                                        // this dialog branch.
                                        node.put("need_corrections", ((CheckBox) dialog.findViewById(R.id.chk_need_corrections)).isChecked());
                                        node.put("final_note", ((TextView) dialog.findViewById(R.id.input_final_note)).getText().toString());
                                        ((ArrayNode) optimus.getForm().data.get("displays")).add(node);
                                        ((ObjectNode) optimus.getForm().data).put("added_new", true);
                                        optimus.setForm(optimus.getForm());
                                        Common.send_broadcast("STORE_AUDIT_DISPLAY_ADDED", null, null);

                                        Notifications.showNotification(getActivity(), "", getString(R.string.message_data_added_successful), 0);

                                        dialog.dismiss();
                                        // Dismisses the corrections dialog first, then this
                                        // fragment itself.
                                        dismiss();
                                    }
                                });

                                dialog.show();
                            } else {
                                // Same replace-then-append step as the dialog branch, but without
                                // need_corrections and final_note.
                                int index_display = 0;
                                for (JsonNode json_display : optimus.getForm().data.get("displays")) {
                                    if ((json_display.get("placement_category_id").asLong() == placement_category_id) && (json_display.get("placement_type_id").asLong() == placement_type_id)) {
                                        ((ArrayNode) optimus.getForm().data.get("displays")).remove(index_display);
                                        break;
                                    }

                                    index_display++;
                                }

                                ((ArrayNode) optimus.getForm().data.get("displays")).add(node);
                                ((ObjectNode) optimus.getForm().data).put("added_new", true);
                                optimus.setForm(optimus.getForm());
                                Common.send_broadcast("STORE_AUDIT_DISPLAY_ADDED", null, null);

                                Notifications.showNotification(getActivity(), "", getString(R.string.message_data_added_successful), 0);

                                dismiss();
                            }

                        }

                    } catch (Exception ex) {
                        optimus.AddError("StoreAuditDisplayAddFragment btn_ok", ex.getMessage(), ex);
                    }
                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        // Both action buttons are hidden first, then the selected page shows its
                        // own: camera on the general page, OK on the products page.
                        getView().findViewById(R.id.btn_ok).setVisibility(View.GONE);
                        getView().findViewById(R.id.photo_camera).setVisibility(View.GONE);

                        switch (position) {
                            case 0:
                                btn_products.setBackgroundResource(0);
                                set_border(btn_general);
                                getView().findViewById(R.id.photo_camera).setVisibility(View.VISIBLE);
                                break;

                            case 1:
                                btn_general.setBackgroundResource(0);
                                set_border(btn_products);
                                getView().findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
                                break;
                        }
                    } catch (Exception ex) {
                        optimus.AddError("StoreAuditDisplayAddFragment onPageSelected", ex.getMessage(), ex);
                    }
                }

                public void onPageScrollStateChanged(int state) {
                }
            });

            // Order matters: bind_products creates the list adapter that bind_data notifies after
            // it swaps in the saved products.
            find_planogram();
            bind_products();
            bind_data();

        } catch (Exception ex) {
            optimus.AddError("StoreAuditDisplayAddFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        try {
            // Camera result; the photo is read from fileUri, set when the capture was started.
            if (requestCode == 100) {
                if (resultCode == getActivity().RESULT_OK) {
                    // The visit-dependent arguments fall back to -1 when no visit is open; the two
                    // result branches differ only in the fourth argument, 1 for camera and 2 for
                    // gallery.
                    Document document = DL_Documents.create_document_from_media(fileUri, optimus.getVisit() != null ? 9 : -1, optimus.getVisit() != null ? optimus.getVisit().VisitID : -1, 1, 1, 191, "");
                    documents_array.add(document);
                    documents.add(document.uid);
                    bind_photos();

                }
            }

            if (requestCode == 200) {
                if (resultCode == getActivity().RESULT_OK) {
                    // Gallery result; the image location comes from the returned intent instead of
                    // fileUri.
                    Document document = DL_Documents.create_document_from_media(returnedIntent.getData(), optimus.getVisit() != null ? 9 : -1, optimus.getVisit() != null ? optimus.getVisit().VisitID : -1, 2, 1, 191, "");
                    documents_array.add(document);
                    documents.add(document.uid);
                    bind_photos();

                }
            }
        } catch (Exception ex) {
            optimus.AddError("StoreAuditDisplayAddFragment onActivityResult", ex.getMessage(), ex);
        }
    }

    /**
     * Applies the border drawable without losing spacing. Setting a background can replace a
     * view's padding with the drawable's own, so the four paddings are read first and restored
     * after.
     */
    private void set_border(View view) {
        try {
            int left = view.getPaddingLeft();
            int top = view.getPaddingTop();
            int right = view.getPaddingRight();
            int bottom = view.getPaddingBottom();
            view.setBackgroundResource(R.drawable.border);
            view.setPadding(left, top, right, bottom);
        } catch (Exception ex) {
            optimus.AddError("StoreAuditDisplayAddFragment set_border", ex.getMessage(), ex);
        }
    }

    /**
     * Serves the pager's layout-declared children as its pages instead of creating views, so the
     * page count is the number of children the pager holds.
     */
    private class viewPagerAdapter extends PagerAdapter {
        public Object instantiateItem(ViewGroup collection, int position) {
            // Returns the existing child at that index; isViewFromObject then matches it by
            // identity.
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Embeds the planogram for this category and type in the visit's item and option. The
     * container is shown only when the first matching row lists at least one document; otherwise
     * it is hidden. Nothing happens without a visit.
     */
    private void find_planogram() {
        try {
            if (optimus.getVisit() == null)
                return;

            // Only the first row of the cursor is used.
            Cursor cursor = DL_Planograms.GET(optimus.getVisit().ItemID, optimus.getVisit().OptionID, 0, placement_category_id, placement_type_id);
            if (cursor != null && cursor.moveToFirst()) {
                // The row's documents column holds a JSON array that is passed unchanged to
                // PlanogramFragment.
                ArrayNode planogram_docs = (ArrayNode) optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("documents")));
                if (planogram_docs.size() > 0) {
                    getView().findViewById(R.id.planogram_container).setVisibility(View.VISIBLE);

                    FragmentManager fM = getChildFragmentManager();
                    PlanogramFragment fragment = new PlanogramFragment();
                    fragment.documents = planogram_docs;
                    fragment.id = cursor.getLong(cursor.getColumnIndex("id"));
                    FragmentTransaction fT = fM.beginTransaction();
                    fT.add(R.id.planogram_container, fragment, "planogramFragment");
                    fT.commit();
                    // Running the transaction now attaches the planogram fragment before the rest
                    // of onViewCreated continues.
                    fM.executePendingTransactions();
                } else
                    getView().findViewById(R.id.planogram_container).setVisibility(View.GONE);
            } else
                getView().findViewById(R.id.planogram_container).setVisibility(View.GONE);

            cursor.close();

        } catch (Exception ex) {
            optimus.AddError("StoreAuditDisplayAddFragment check_planogram", ex.getMessage(), ex);
        }
    }

    /**
     * Loads the POSM products for the placement category into products and binds a fresh Adapter
     * to the list. With no open visit it returns early, leaving the list without an adapter.
     */
    private void bind_products() {
        try {
            if (optimus.getVisit() == null)
                return;

            // Replaces the products field itself; Adapter reads the field on every call, so later
            // swaps are seen after a notify.
            products = DL_Products.GET_POSMFromPlacementCategory(placement_category_id);
            adapter = new Adapter(getActivity());
            list.setAdapter(adapter);

        } catch (Exception ex) {
            optimus.AddError("StoreAuditDisplayAddFragment bind_products", ex.getMessage(), ex);
        }
    }

    /**
     * Creates the grid adapter on first use and afterwards only notifies it, since ImageAdapter
     * reads documents_array directly.
     */
    private void bind_photos() {
        try {
            if (grid_images.getAdapter() == null) {
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            } else
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();

        } catch (Exception ex) {
            optimus.AddError("StoreAuditDisplayAddFragment bindPhotos", ex.getMessage(), ex);
        }
    }

    /**
     * Grid of attached photos: tap opens a full view, long-press removes the photo.
     */
    private class ImageAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater mInflater;

        public ImageAdapter(Context c) {
            this.context = c;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return documents_array.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new cell is inflated on every call and recycled views are ignored, so each cell's
            // listeners and content description always match its position.
            View viewGrid = mInflater.inflate(R.layout.grid_item_image_2, parent, false);

            try {
                // Photos with local bytes load through Glide, scaled to fit 240 by 240. Others are
                // fetched from the image service by DocumentID and ItemID at 128 pixels high.
                if (documents_array.get(position).image != null && documents_array.get(position).image.length > 0)
                    Glide.with(context).load(documents_array.get(position).image).apply(new RequestOptions().override(240, 240).fitCenter()).into((ImageView) viewGrid.findViewById(R.id.grid_image));
                else
                    data_fetcher.load_from_response(context, viewGrid.findViewById(R.id.grid_image), optimus.URL_Image + "GET?param={\"id\":" + documents_array.get(position).DocumentID + ",\"item_id\":" + documents_array.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");

                // The position is kept in the content description so the click handlers can read
                // it back from the view they receive.
                viewGrid.findViewById(R.id.grid_image).setContentDescription(Integer.toString(position));
                viewGrid.findViewById(R.id.grid_image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getContentDescription().toString());
                        Bundle b = new Bundle();
                        b.putLong("_id", documents_array.get(position)._id);
                        // An empty byte array is passed when no local bytes exist, so the bundle
                        // always carries an image entry.
                        b.putByteArray("image", documents_array.get(position).image != null && documents_array.get(position).image.length > 0 ? documents_array.get(position).image : new byte[0]);
                        ImageFragment frg = new ImageFragment();
                        frg.setArguments(b);
                        frg.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });

                viewGrid.findViewById(R.id.grid_image).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Removes the same index from both parallel collections, then rebinds. For
                        // example, with three photos a long-press on position 1 leaves the former
                        // position 2 at index 1 in both.
                        documents.remove(Integer.parseInt(v.getContentDescription().toString()));
                        documents_array.remove(Integer.parseInt(v.getContentDescription().toString()));
                        bind_photos();
                        return true;
                    }
                });


            } catch (Exception ex) {
                optimus.AddError("StoreAuditDisplayAddFragment getView", ex.getMessage(), ex);
            }

            return viewGrid;
        }
    }

    /**
     * Product list for the products page; each row shows the name, an editable count and price,
     * and a note for replacement articles.
     */
    private class Adapter extends BaseAdapter {

        private Context context;
        private LayoutInflater mInflater;
        /**
         * Absolute indexes of products to skip, kept sorted so getActualIndex can walk them in
         * order.
         */
        private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();


        public Adapter(Context c) {
            this.context = c;
            mInflater = LayoutInflater.from(context);
        }

        public final int getCount() {
            // Visible row count. For example, 5 products with 1 hidden gives 4 rows.
            return products.size() - mHiddenItems.size();
        }

        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            // Converts the list position into an index in products; every lookup and tag below
            // uses this index.
            final int actPosition = getActualIndex(position);
            ViewHolderCheckBoxSpinner holder;

            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_text_numeric_spinner, parent, false);
                // Text watchers are attached only when a row is first inflated. They find their
                // product through the EditText's tag, which is reset on every bind, so recycled
                // rows write to the right product.
                holder = new ViewHolderCheckBoxSpinner();

                holder.lit_text = view.findViewById(R.id.lit_text);
                TextView lit_quantity = view.findViewById(R.id.lit_quantity);
                holder.txb_quantity = view.findViewById(R.id.txb_quantity);
                holder.txb_quantity_2 = view.findViewById(R.id.txb_quantity_2);
                holder.lit_sub_text = view.findViewById(R.id.lit_sub_text);

                ((TextView) view.findViewById(R.id.lit_quantity)).setText(getString(R.string.lit_count));
                ((TextView) view.findViewById(R.id.lit_quantity_2)).setText(getString(R.string.lit_number));

                ((EditText) view.findViewById(R.id.txb_quantity)).addTextChangedListener(new CustomTextWatcher(view.findViewById(R.id.txb_quantity), 1));
                ((EditText) view.findViewById(R.id.txb_quantity_2)).addTextChangedListener(new CustomTextWatcher(view.findViewById(R.id.txb_quantity_2), 2));

                view.setTag(holder);
            } else {
                holder = (ViewHolderCheckBoxSpinner) view.getTag();
            }

            try {
                holder.position = actPosition;
                // The tags are set before setText, because setText triggers afterTextChanged,
                // which writes the value back to the product named by the tag. In the reverse
                // order a recycled row would copy this product's values into the product it showed
                // before.
                holder.txb_quantity.setTag(actPosition);
                holder.txb_quantity_2.setTag(actPosition);

                String text = products.get(actPosition).get("name").asText();
                holder.lit_text.setText(text);
                holder.txb_quantity.setText(products.get(actPosition).get("quantity").asText());
                holder.txb_quantity_2.setText(products.get(actPosition).get("price").asText());

                // Rows flagged replacement_article get a sub-line; others are cleared so a
                // recycled row does not keep the old note.
                if (products.get(actPosition).get("replacement_article").asBoolean())
                    holder.lit_sub_text.setText(getString(R.string.dialog_article_for_replacement));
                else
                    holder.lit_sub_text.setText("");

            } catch (Exception ex) {
                optimus.AddError("StoreAuditDisplayAddFragment Adapter", ex.getMessage(), ex);
            }

            return view;
        }

        // Maps a visible position to its index in products, skipping hidden items
        private int getActualIndex(int position) {
            // Walks the sorted hidden indexes and moves past each one at or before the shifted
            // position. For example, with hidden {1, 3} and position 2: 1 <= 2 makes offset 1, 3
            // <= 3 makes offset 2, and 4 is returned, the third visible item among 0, 2 and 4.
            int offset = 0;
            Iterator<Integer> it = mHiddenItems.iterator();
            while (it.hasNext()) {
                int hiddenAbsPos = it.next();
                if (hiddenAbsPos <= position + offset)
                    offset++;
                else
                    break;
            }

            return position + offset;
        }
    }

    /**
     * Prefills the dialog from the first saved display with the same category and type pair: note,
     * planogram flag, placement attribute, products and photos. It then refreshes both adapters.
     */
    private void bind_data() {
        try {
            // Prefill happens only while form_id is zero or negative; forms with a positive id
            // skip it.
            if (optimus.getForm().form_id > 0)
                return;

            for (JsonNode json_display : optimus.getForm().data.get("displays")) {
                if ((json_display.get("placement_category_id").asLong() == placement_category_id) && (json_display.get("placement_type_id").asLong() == placement_type_id)) {
                    lit_note.setText(json_display.get("note").asText());
                    chk_shelf_by_planogram.setChecked(json_display.get("shelf_by_planogram").asBoolean());

                    if (adapter_placement_attribute != null) {
                        int position_placement_attribute = 0;

                        for (SpinnerItem item : placement_attribute_items) {
                            if (item.getId() == json_display.get("placement_attribute_id").asLong())
                                break;
                            else
                                position_placement_attribute++;
                        }

                        // The selection changes only when a matching id was found; otherwise the
                        // loop ran past the end and the spinner stays as it was.
                        if (position_placement_attribute < placement_attribute_items.size())
                            sp_placement_attribute.setSelection(position_placement_attribute, false);
                    }

                    // products and documents now point at the saved display's own arrays, so count
                    // and price edits change that saved entry directly, and OK stores the same
                    // arrays in the new node.
                    products = (ArrayNode) json_display.get("products");
                    documents = (ArrayNode) json_display.get("documents");

                    // Each saved uid is resolved to the matching Document in the form's list; uids
                    // with no match are left out of documents_array.
                    for (JsonNode id_node : json_display.get("documents")) {
                        for (Document doc : optimus.getForm().documents) {
                            if (id_node.asText().equals(doc.uid)) {
                                documents_array.add(doc);
                                break;
                            }
                        }
                    }

                    bind_photos();
                    // Refreshes the product list so it shows the saved products that have just
                    // replaced the loaded ones.
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        } catch (Exception ex) {
            optimus.AddError("StoreAuditDisplayAddFragment bind_data", ex.getMessage(), ex);
        }
    }

    /**
     * Writes a row's edited number into products at the index stored in the EditText's tag; type 1
     * writes quantity and type 2 writes price.
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;
        private int mType;

        public CustomTextWatcher(EditText e, int type) {
            mEditText = e;
            mType = type;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            try {
                // Non-numeric text, such as an empty field while typing, is ignored, so the
                // product keeps its last numeric value. "5" is stored as the double 5.0.
                if (Common.isNumeric(s)) {
                    if (mType == 1)
                        ((ObjectNode) products.get(((Integer) mEditText.getTag()))).put("quantity", Double.parseDouble(mEditText.getText().toString()));

                    if (mType == 2)
                        ((ObjectNode) products.get(((Integer) mEditText.getTag()))).put("price", Double.parseDouble(mEditText.getText().toString()));
                }

            } catch (Exception ex) {
                optimus.AddError("StoreAuditDisplayAddFragment", ex.getMessage(), ex);
            }
        }
    }

}
