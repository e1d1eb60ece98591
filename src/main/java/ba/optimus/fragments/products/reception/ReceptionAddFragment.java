/*
 * Runs a full-screen dialog for recording a reception: the user picks a host, enters a reference
 * and a note, adds products and attaches camera photos. Products live as JSON objects in the
 * products array and photos as Document objects in the documents list, and the rows and grid are
 * rebuilt from those two collections by bindProducts and bindPhotos whenever they change. Product
 * rows hand their objects to ReceptionAddProductFragment, and the camera result comes back through
 * onActivityResult using the fileUri kept across recreation. Saving packs everything into a Form
 * for DL_Forms, and dismissing asks an owning ReceptionsFragment to reload.
 */
package ba.optimus.fragments.products.reception;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.documents.ImageDialogFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.ArrayList;

public class ReceptionAddFragment extends BaseDialogFragment{
    /**
     * Written both as the "id" inside the saved JSON and as the form's form_id, and passed to
     * document creation, so all of them carry the same value.
     */
    Long ID = 0l;
    /**
     * Owning fragment; only when it is a ReceptionsFragment is it told to reload after this dialog
     * closes.
     */
    public Fragment fragment;
    Spinner sp_hosts;
    private SpinnerAdapter adapter_hosts;
    private SpinnerItem[] hosts_items;
    /**
     * Each element is an object read by its "product_id", "product_name", "note" and "value" keys;
     * rows, removal, quantity edits and save all work on these same nodes.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();
    /**
     * Photos taken for this reception; the grid shows them by list index, and save stores their
     * names in the JSON and the full objects on the Form.
     */
    public ArrayList<Document> documents = new ArrayList<>();
    Handler handler = new Handler();

    LinearLayout ll_products;
    EditText txb_note;
    EditText txb_reference;
    GridView grid_images;

    public static ReceptionAddFragment newInstance() {
        return new ReceptionAddFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the full-screen dialog theme, which onCreateDialog picks up through getTheme().
        setStyle(0, R.style.Theme_Optimus_DialogFragment_FullScreen);
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target Uri across recreation, since the capture result only carries a
        // result code, not the path.
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reception_add, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try{
            // Drops any pending callbacks and nulls the handler so nothing posted to it runs after
            // the dialog is gone.
            if(handler != null)
                handler.removeCallbacksAndMessages(null);
            handler = null;
            if(fragment != null && fragment instanceof ReceptionsFragment){
                ((ReceptionsFragment) fragment).restartLoader();
            }
        }
        catch (Exception e){
            optimus.AddError("ReceptionAddFragment", e.getMessage(), e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // With at least one product entered, Back asks for confirmation before discarding;
                // with none it closes straight away.
                if(products.size() > 0){
                    try{
                        final Dialog mDialog = new Dialog(getActivity(),
                                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        mDialog.setContentView(R.layout.dialog_confirm);
                        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        // Not cancelable, so the prompt only closes through its ok or cancel
                        // button.
                        mDialog.setCancelable(false);

                        ((TextView) mDialog.findViewById(R.id.title)).setText(R.string.dialog_title_notice);
                        ((TextView) mDialog.findViewById(R.id.text)).setText(R.string.close_without_saving_question);
                        mDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Closes the prompt first and then this dialog, which runs
                                    // onDismiss and its reload of the owning list.
                                    mDialog.dismiss();
                                    dismiss();
                                }
                                catch (Exception e){
                                    optimus.AddError("ReceptionAddFragment", e.getMessage(), e);
                                }
                            }
                        });
                        mDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mDialog.dismiss();
                            }
                        });
                        mDialog.show();
                    }
                    catch (Exception e){
                        optimus.AddError("ReceptionAddFragment", e.getMessage(), e);
                    }
                }
                else
                    dismiss();
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{
            TextView title = getView().findViewById(R.id.title);
            ll_products = getView().findViewById(R.id.ll_products);
            txb_note = getView().findViewById(R.id.txb_note);
            txb_reference = getView().findViewById(R.id.txb_reference);
            sp_hosts = getView().findViewById(R.id.sp_hosts);

            viewPagerAdapter adapter = new viewPagerAdapter();
            viewPager = getView().findViewById(R.id.viewpager);
            // Keeps up to three pages on each side of the current one attached, so the static
            // layout pages stay in place while swiping.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(adapter);

            WormDotsIndicator wormDotsIndicator = getView().findViewById(R.id.worm_dots_indicator);
            wormDotsIndicator.setViewPager(viewPager);

            grid_images = getView().findViewById(R.id.grid_images);

            // Hosts come from the user's "shared" data; each entry supplies an id and a name,
            // shown upper-cased in the spinner.
            if(optimus.getUser_2().data != null && optimus.getUser_2().data.get("shared") != null &&
                    optimus.getUser_2().data.get("shared").get("hosts") != null &&
                    optimus.getUser_2().data.get("shared").get("hosts").size() > 0){
                hosts_items = new SpinnerItem[optimus.getUser_2().data.get("shared").get("hosts").size()];
                for (int i = 0; i < optimus.getUser_2().data.get("shared").get("hosts").size(); i++) {
                    hosts_items[i] = new SpinnerItem(
                            optimus.getUser_2().data.get("shared").get("hosts").get(i).get("id").asLong(),
                            optimus.getUser_2().data.get("shared").get("hosts").get(i).get("name").asText().toUpperCase());
                }
            }
            else{
                // Without hosts the spinner gets one placeholder item with id 0 and name "-", so
                // it still has a selected item that save can read.
                hosts_items = new SpinnerItem[1];
                hosts_items[0] = new SpinnerItem(0l, "-");
            }
            if(hosts_items.length > 0){
                adapter_hosts = new SpinnerAdapter(getActivity(), R.layout.spinner_simple_item, hosts_items);
                sp_hosts.setAdapter(adapter_hosts);
            }

            getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Saving needs at least one product; the check also guards a null array.
                        if(products == null || products.size() == 0){
                            Notifications.showNotification(getActivity(), "", getString(R.string.no_products), 2);
                            return;
                        }
                        if(hosts_items.length == 0){
                            Notifications.showNotification(getActivity(), "", getString(R.string.reception_no_hosts), 2);
                            return;
                        }
                        JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
                        ObjectNode data = nodeFactory.objectNode();
                        data.put("id", ID);
                        // The host id and name both come from the spinner's currently selected
                        // item.
                        data.put("host_id", ((SpinnerItem) sp_hosts.getSelectedItem()).getId());
                        data.put("host_name", ((SpinnerItem) sp_hosts.getSelectedItem()).getName());
                        data.put("note", txb_note.getText().toString());
                        data.put("reference", txb_reference.getText().toString());
                        // The current location is read three times, once each for latitude,
                        // longitude and accuracy.
                        data.put("form_latitude", optimus.get_current_location().getLatitude());
                        data.put("form_longitude", optimus.get_current_location().getLongitude());
                        data.put("form_accuracy", optimus.get_current_location().getAccuracy());
                        data.put("products", products);
                        ArrayNode documentsList = nodeFactory.arrayNode();
                        for (Document doc: documents) {
                            // The JSON only lists document names; the image data travels on
                            // form.documents.
                            documentsList.add(doc.Name);
                        }
                        data.put("documents",  documentsList);

                        Form form = new Form();
                        form.account_id = optimus.getUser_2().account_id;
                        form.active = true;
                        form.data = data;
                        form.doe = System.currentTimeMillis();
                        form.form_id = ID;
                        form.option_id = 52;
                        form.user_id = optimus.getUser_2().id;
                        // Stored with sync false; the dialog closes only when AddOrUpdate returns
                        // a positive value, otherwise it stays open with a failure notice.
                        form.sync = false;
                        form.documents = documents;

                        if(DL_Forms.AddOrUpdate(form) > 0){
                            Notifications.showNotification(getActivity(), "", getString(R.string.reception_saved_for_host) + ((SpinnerItem) sp_hosts.getSelectedItem()).getName().toUpperCase(), 0);
                            dismiss();
                        }
                        else
                            Notifications.showNotification(getActivity(), "", getString(R.string.saving_failed), 1);
                    }
                    catch (Exception e){
                        optimus.AddError("ReceptionAddFragment", e.getMessage(), e);
                    }

                }
            });
            getView().findViewById(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Moves the pager to the first page so the product list is in view when
                        // the product dialog returns.
                        viewPager.setCurrentItem(0, true);
                        ReceptionAddProductFragment productFragment = ReceptionAddProductFragment.newInstance();
                        productFragment.fragment = ReceptionAddFragment.this;
                        // A new product starts as an empty object; the product dialog gets a
                        // reference back to this fragment through its fragment field.
                        productFragment.item = JsonNodeFactory.instance.objectNode();
                        productFragment.show(getFragmentManager(), "receptionAddProductFragment");
                    }
                    catch (Exception e){
                        optimus.AddError("ReceptionAddFragment btn_add", e.getMessage(), e);
                    }
                }
            });
            getView().findViewById(R.id.btn_add_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Moves the pager to the second page, where the photo grid is shown.
                        viewPager.setCurrentItem(1, true);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The output Uri is kept in a field because onActivityResult needs it to
                        // load the captured image; request code 100 is the one onActivityResult
                        // handles.
                        fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(intent, 100);
                    }
                    catch (Exception e){
                        optimus.AddError("ReceptionAddFragment btn_photo", e.getMessage(), e);
                    }
                }
            });

            // Draws any products already in the array; on first display the array is empty and the
            // list stays blank.
            bindProducts();

            if (getDialog() != null) {
                // Keeps the soft keyboard hidden when the dialog opens.
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
        catch (Exception e){
            optimus.AddError("ReceptionAddFragment", e.getMessage(), e);
        }

    }

    // Pages are the ViewPager's own child views from the layout
    class viewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Pages are not created: the count is the ViewPager's own child count and
            // instantiateItem returns the existing child at that index, so isViewFromObject only
            // needs reference equality.
            return viewPager.getChildCount();
        }
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return viewPager.getChildAt(position);
        }
    }

    ViewPager viewPager;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                try {
                    Activity activity = getActivity();
                    if (resultCode == Activity.RESULT_OK) {
                        // Only a successful capture is handled; the document is built from the
                        // file at fileUri and kept only if it has non-empty image bytes, though
                        // the grid is refreshed either way.
                        Document document = DL_Documents.create_document_from_media(fileUri, -1, ID, 1, 1, 152, "");
                        if(document.image != null && document.image.length > 0)
                            documents.add(document);
                        bindPhotos();
                    }
                }
                catch (Exception e){
                    optimus.AddError("ReceptionAddFragment", e.getMessage(), e);
                }
        }
    }
    Uri fileUri;

    public void bindProducts(){
        try{
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Rebuilds the whole list from products each time, so every add, edit or removal is
            // reflected by calling this again.
            ll_products.removeAllViews();
            for (JsonNode item: products) {
                View view = inflater.inflate(R.layout.item_reception_product, ll_products, false);
                String name = item.get("product_name").asText();
                ((TextView) view.findViewById(R.id.title)).setText(name);
                ((TextView) view.findViewById(R.id.brand)).setText(item.get("note").asText());
                ((TextView) view.findViewById(R.id.txb_title)).setText(getString(R.string.quantity));
                ((EditText) view.findViewById(R.id.txb_value)).setText(item.get("value").asText());
                // The product id is stored on the quantity field so CustomTextWatcher can find the
                // matching node in products.
                view.findViewById(R.id.txb_value).setTag(item.get("product_id").asLong());
                view.findViewById(R.id.cb_value).setVisibility(View.GONE);
                view.findViewById(R.id.txb_note).setVisibility(View.GONE);

                // The logo shows the first two characters of the name, for example "Milk" becomes
                // "Mi"; a one-character name is shown as is.
                if(name.length() > 1)
                    name = name.substring(0, 2);
                ((TextView) view.findViewById(R.id.logo)).setText(name);

                // The row's tag is the node from products itself, so the click and long-click
                // handlers work on the live element rather than a copy.
                view.setTag(item);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            ReceptionAddProductFragment productFragment = ReceptionAddProductFragment.newInstance();
                            productFragment.fragment = ReceptionAddFragment.this;
                            // Passes the existing node, not a new one, so the product dialog opens
                            // with this product's current values.
                            productFragment.item = (ObjectNode) view.getTag();
                            productFragment.show(getFragmentManager(), "receptionAddProductFragment");
                        }
                        catch (Exception e){
                            optimus.AddError("ReceptionAddFragment", e.getMessage(), e);
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try{
                            ObjectNode item = (ObjectNode) view.getTag();
                            // Removes the first product whose product_id matches; if two share an
                            // id only one is removed per long press.
                            for (int i = 0; i < products.size(); i++) {
                                if(products.get(i).get("product_id").asLong() == item.get("product_id").asLong()){
                                    products.remove(i);
                                    break;
                                }
                            }
                            // Redraws the rows so the removed product and its separator disappear.
                            bindProducts();
                            return true;
                        }
                        catch (Exception e){
                            optimus.AddError("ReceptionAddFragment", e.getMessage(), e);
                        }
                        return true;
                    }
                });
                ((EditText) view.findViewById(R.id.txb_value)).addTextChangedListener(new CustomTextWatcher((EditText) view.findViewById(R.id.txb_value), 0));

                ll_products.addView(view);
                // A separator row follows every product row, including the last one.
                ll_products.addView(inflater.inflate(R.layout.row_separator, ll_products, false));
            }
        }
        catch (Exception e){
            optimus.AddError("ReceptionAddFragment bindProducts", e.getMessage(), e);
        }
    }

    /**
     * Writes a row's edited quantity back into products, matching on the product id stored in the
     * field's tag; type 0 is the only type that writes.
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText editText;
        private int type;

        public CustomTextWatcher(EditText editText, int type) {
            this.editText = editText;
            this.type = type;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        public void afterTextChanged(Editable s) {
            try{
                Long product_id = (Long) editText.getTag();
                for (int i = 0; i < products.size(); i++) {
                    if(products.get(i).get("product_id").asLong() == product_id){
                        if(type == 0)
                            ((ObjectNode) products.get(i)).put("value", Double.parseDouble(editText.getText().toString()));
                        break;
                    }
                }
            }
            catch (Exception e){
                optimus.AddError("ReceptionAddFragment", e.getMessage(), e);
            }
        }
    }

    public void bindPhotos(){
        try {
            // The adapter is created on the first call and reused afterwards, where
            // notifyDataSetChanged rebuilds the cells from documents.
            if(grid_images.getAdapter() == null)
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            else
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
        } catch (Exception e) {
            optimus.AddError("ReceptionAddFragment bindPhotos", e.getMessage(), e);
        }
    }

    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;
        public ImageAdapter(Context _context) {
            context = _context;
            mInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            // One grid cell per document; item and id are both just the position.
            return documents.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            // A new cell is inflated on every call, so the tags and listeners are always set up
            // fresh for the current position.
            view = mInflater.inflate(R.layout.item_image_grid, parent, false);
            try {
                // The image bytes are decoded and scaled to a fixed 120 by 120 pixels for the
                // thumbnail.
                Bitmap bitmap = BitmapFactory.decodeByteArray(documents.get(position).image, 0, documents.get(position).image.length);
                bitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, false);
                ((ImageView)view.findViewById(R.id.image)).setImageBitmap(bitmap);
                // The position is kept on the image view so the click handlers can find the
                // matching document.
                view.findViewById(R.id.image).setTag(position);
                view.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                        Bundle bundle = new Bundle();
                        // Opens the full image in ImageDialogFragment, passing the raw bytes under
                        // the "data" key.
                        bundle.putByteArray("data", documents.get((int) v.getTag()).image);

                        ImageDialogFragment imageDialogFragment = ImageDialogFragment.newInstance();
                        imageDialogFragment.setArguments(bundle);
                        imageDialogFragment.show(getFragmentManager(), "imageDialogFragment");
                        }
                        catch(Exception e){
                            optimus.AddError("ReceptionAddFragment getView", e.getMessage(), e);
                        }
                    }
                });
                view.findViewById(R.id.image).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long press removes that photo from documents; bindPhotos then rebuilds
                        // the cells so later positions and tags shift down by one.
                        documents.remove((int)v.getTag());
                        bindPhotos();
                        return true;
                    }
                });
            } catch (Exception e) {
                optimus.AddError("ReceptionAddFragment getView", e.getMessage(), e);
            }
            return view;
        }
    }

}
