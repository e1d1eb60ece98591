/*
 * Edits one form that records product expiry entries and photos for the current visit, and stores
 * it as a form record when the user confirms. Views are wired in onViewCreated, then bindData
 * either restores the form held by optimus or builds a new one with location and customer fields,
 * and bindTimers opens the visit editor when no visit exists. The add button copies the chosen
 * product's JSON, merges it into the products array by product, year and month, and writes the
 * array back into the shared form. Camera and gallery results become Document objects in the
 * documents list, which the image grid reads directly. save validates, attaches end location and
 * document uids, persists through DL_Forms, then clears the shared form and leaves the screen.
 */
package ba.optimus.fragments.deliveryplaces.expiry_date;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.helpers.viewholders.ViewHolder_3_text;
import ba.optimus.models.Document;
import ba.optimus.models.Form;
import ba.optimus.models.Product;
import ba.optimus.models.Visit;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import io.reactivex.functions.Consumer;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

    /**
     * Full-screen dialog fragment whose state lives partly in its own fields and partly in the
     * form held by optimus, so both must be kept in step whenever either changes.
     */
    public class ExpirationDatesEditFragment extends BaseDialogFragment {

        /**
         * Output location for the camera capture; it must outlive a recreation of the fragment,
         * because the result for request 100 reads it after the camera returns.
         */
        Uri fileUri;
        ViewPager viewPager;
        viewPagerAdapter pager_adapter;

        /**
         * Form option id checked in bindData to decide whether the held form belongs to this
         * screen; OptionID + 100 (184) is also passed when photo documents are created.
         */
        private int OptionID = 84;

        EditText txb_quantity;
        EditText txb_reference;
        EditText txb_note;

        Spinner sp_years;
        Spinner sp_months;

        SearchableSpinner sp_products;

        SearchableSpinnerAdapter adapter_products;
        SpinnerAdapter adapter_years;
        SpinnerAdapter adapter_months;

        SpinnerItem[] years_items;
        SpinnerItem[] months_items;

        /**
         * Spinner entries for products; index 0 is a "-" placeholder with id 0, which the add
         * button and the selection listener both treat as no product.
         */
        ArrayList<SpinnerItem> product_items = new ArrayList<>();

        GridView grid_images;
        /**
         * Photos attached to the form; the image grid reads this field on every call, so
         * reassigning it in bindData changes what the grid shows.
         */
        ArrayList<Document> documents = new ArrayList<>();

        Adapter mAdapter;
        ListView list;

        /**
         * Month names from the default locale; only indices 0 to 11 are read, both for the month
         * spinner and for the month column of each list row.
         */
        String[] months = new DateFormatSymbols().getMonths();

        /**
         * Products added so far, one object per product, year and month; after bindData this same
         * array is stored in the form data, so in-place edits also change the form.
         */
        public ArrayNode products = JsonNodeFactory.instance.arrayNode();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Applies the full-screen dialog theme before the dialog is created.
            setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
            // Restores the camera URI saved in onSaveInstanceState, so a capture started before
            // recreation can still be turned into a document.
            if (savedInstanceState != null)
                fileUri = savedInstanceState.getParcelable("fileUri");
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Keeps fileUri across recreation, which can happen while the camera app is in front.
            outState.putParcelable("fileUri", fileUri);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_expiration_dates_edit, container, false);
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            try {
                //DodajVisitInProgressFragment
                FragmentManager fm = getChildFragmentManager();
                // Looks the child fragment up by tag first, so a restored child is reused and not
                // added a second time.
                VisitInProgressFragment fragment = (VisitInProgressFragment) fm.findFragmentByTag("visitInProgressFragment");
                if (fragment == null) {
                    fragment = new VisitInProgressFragment();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.fl_visit_in_progress, fragment, "visitInProgressFragment");
                    ft.commit();
                    // Runs the commit at once, so the child fragment is attached before the rest
                    // of the setup continues.
                    fm.executePendingTransactions();
                }

                ((TextView) getView().findViewById(R.id.lit_header_title)).setText(R.string.expiration_dates_header);
                getView().findViewById(R.id.lit_header_subtitle).setVisibility(View.GONE);

                //VIEW_PAGER
                pager_adapter = new viewPagerAdapter();
                viewPager = getView().findViewById(R.id.viewPager);
                // Keeps pages within seven of the current one alive; the adapter below hands back
                // existing child views instead of building pages.
                viewPager.setOffscreenPageLimit(7);
                viewPager.setAdapter(pager_adapter);
                WormDotsIndicator wormDotsIndicator = getView().findViewById(R.id.dots_indicator);
                wormDotsIndicator.setViewPager(viewPager);

                list = getView().findViewById(R.id.list);
                grid_images = getView().findViewById(R.id.grid_images);
                txb_quantity = getView().findViewById(R.id.txb_quantity);
                txb_reference = getView().findViewById(R.id.txb_reference);
                txb_note = getView().findViewById(R.id.txb_note);
                sp_years = getView().findViewById(R.id.sp_years);
                sp_months = getView().findViewById(R.id.sp_months);


                ImageButton btn_add_product = getView().findViewById(R.id.btn_add_product);
                sp_products = getView().findViewById(R.id.sp_products);
                sp_products.setTitle(getString(R.string.title_product_choice));
                if (getDialog() != null)
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                getView().findViewById(R.id.activity_main_swipe_refresh_layout).setEnabled(false);
                getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Does nothing unless a real product (id not 0) is selected and a
                            // quantity has been typed.
                            if (sp_products.getSelectedItem() == null || ((SpinnerItem) sp_products.getSelectedItem()).getId() == 0)
                                return;
                            if (TextUtils.isEmpty(txb_quantity.getText().toString()))
                                return;
                            ObjectNode product;
                            // The spinner tag holds the product JSON built by the selection
                            // listener; deepCopy keeps that template unchanged when quantity, year
                            // and month are added to it.
                            product = ((ObjectNode) sp_products.getTag()).deepCopy();
                            // Double.parseDouble throws on text it cannot parse; the exception is
                            // caught below and logged, and nothing is added.
                            product.put("quantity", Double.parseDouble(txb_quantity.getText().toString()));
                            product.put("year", ((SpinnerItem) sp_years.getSelectedItem()).getId().intValue());
                            product.put("month", ((SpinnerItem) sp_months.getSelectedItem()).getId().intValue());
                            // addProduct merges or appends and updates the form; bindData then
                            // rebuilds the list and the empty-state view from the new array.
                            addProduct(product);
                            bindData();
                            // Clears only the quantity, so the same product and expiry can be
                            // entered again quickly.
                            txb_quantity.setText("");
                        }
                        catch (Exception ex) {
                            optimus.AddError("ExpirationDatesEditFragment btn_add_product", ex.getMessage(), ex);
                        }
                    }
                });

                getView().findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            viewPager.setCurrentItem(0, true);
                            // The photo source chooser is a plain Dialog built per click, with a
                            // transparent background and no dimming behind it.
                            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            dialog.setContentView(R.layout.dialog_photo_source);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            dialog.setCancelable(true);

                            View btn_gallery = dialog.findViewById(R.id.dialogButtonGallery);
                            // Users whose profile forbids gallery photos see only the camera
                            // button.
                            if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN == true)
                                btn_gallery.setVisibility(View.GONE);

                            btn_gallery.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    // Request code 200 marks a gallery pick; onActivityResult
                                    // reads the picked URI from the returned intent.
                                    startActivityForResult(intent, 200);
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.dialogButtonCamera).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Creates the file location first and stores it in fileUri,
                                    // because request 100 gets no URI back and must rely on this
                                    // field.
                                    fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, fileUri);
                                    startActivityForResult(intent, 100);
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                        catch (Exception ex) {
                            optimus.AddError("ExpirationDatesEditFragment btn_photo", ex.getMessage(), ex);
                        }
                    }
                });

                //PRODUCTS
                product_items = new ArrayList<>();
                // Placeholder entry with id 0 sits at index 0, so the spinner starts on "no
                // product".
                product_items.add(new SpinnerItem((long) 0, "-", ""));
                // Loads the products offered for expiry dates; the user flag passed here decides
                // whether only active products are listed.
                Cursor cursor = DL_Products.GET_ForExpirationDates("", optimus.getUser_2().EXPIRATION_DATES_ONLY_ACTIVE_PRODUCT);
                while (cursor.moveToNext())
                    product_items.add(new SpinnerItem(cursor.getLong(cursor.getColumnIndex("product_id")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("code")), cursor.getString(cursor.getColumnIndex("barcode"))));
                cursor.close();

                adapter_products = new SearchableSpinnerAdapter(getActivity(), product_items);
                sp_products.setAdapter(adapter_products);
                // The selection listener is attached in a posted runnable, so it is set up only
                // after the current setup message has finished.
                sp_products.post(new Runnable() {
                    @Override
                    public void run() {
                        sp_products.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                try {
                                    // Clears the previous product template first, so picking the
                                    // placeholder leaves no product data behind for the add
                                    // button.
                                    sp_products.setTag(null);
                                    if (((SpinnerItem) sp_products.getSelectedItem()).getId() == 0)
                                        return;
                                    // Reads the full product record by the spinner id and turns it
                                    // into the JSON template that the add button later copies.
                                    Product p = DL_Products.Get(((SpinnerItem) sp_products.getSelectedItem()).getId());
                                    if (p != null) {
                                        ObjectNode json = JsonNodeFactory.instance.objectNode();
                                        json.put("product_id", p.ProductID);
                                        json.put("product_name", p.Name);
                                        json.put("code", p.Code);
                                        json.put("barcode", p.Barcode);
                                        sp_products.setTag(json);
                                        // Moves focus to the quantity field, the next input the
                                        // add button needs.
                                        txb_quantity.requestFocus();
                                    }
                                }
                                catch (Exception ex){
                                    optimus.AddError("ExpirationDatesEditFragment sp_products.post", ex.getMessage(), ex);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });
                    }
                });

                getView().findViewById(R.id.rl_toolbar).findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.rl_toolbar).findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        save();
                    }
                });

                //YEARS
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                // The years run from 2010 to five years past the current year; with the current
                // year fifteen past 2010 the array holds 15 + 5 + 1 = 21 entries.
                years_items = new SpinnerItem[calendar.get(java.util.Calendar.YEAR) - 2010 + 5 + 1];
                for (int i = 2010; i <= calendar.get(java.util.Calendar.YEAR) + 5; i++)
                    years_items[i - 2010] = new SpinnerItem((long) i, Integer.toString(i));
                adapter_years = new SpinnerAdapter(getContext(), R.layout.spinner_simple_item, years_items);
                sp_years.setAdapter(adapter_years);

                //MONTHS
                months_items = new SpinnerItem[12];
                // Month items carry ids 1 to 12, one more than the zero-based index of the name
                // they show.
                for (int i = 1; i <= 12; i++)
                    months_items[i - 1] = new SpinnerItem((long) i, months[i - 1].toUpperCase());
                adapter_months = new SpinnerAdapter(getContext(), R.layout.spinner_simple_item, months_items);
                sp_months.setAdapter(adapter_months);

                // Index for a year is year minus 2010, matching how the array was filled above.
                sp_years.setSelection(calendar.get(java.util.Calendar.YEAR) - 2010);
                // Calendar.MONTH is zero-based, so index 0 selects the item with id 1, the first
                // month.
                sp_months.setSelection(calendar.get(java.util.Calendar.MONTH));

                // bindData returns early when no visit exists, and bindTimers then opens the visit
                // editor; the VISIT_STARTED event below runs bindData again once a visit begins.
                bindData();
                bindPhotos();
                bindTimers();

                //UPDATE IF CHANGED - COUPLED
                RxBus.subscribe(0, this, new Consumer<Object>() {
                    @Override
                    public void accept(Object event) {
                        try {
                            // Events may arrive after the fragment is detached, when bindData
                            // could not reach the views, so they are ignored then.
                            if (isAdded() == false)
                                return;
                            // Compares with ==, so only an event whose message is the same String
                            // instance as this literal triggers the rebind.
                            if (((EventData) event).message == "VISIT_STARTED") {
                                bindData();
                                Common.set_visit_notification(getActivity());
                            }
                        }
                        catch (Exception ex) {
                            optimus.AddError("ExpirationDatesEditFragment onReceive", ex.getMessage(), ex);
                        }
                    }
                });
            }
            catch (Exception ex) {
                optimus.AddError("ExpirationDatesEditFragment onViewCreated", ex.getMessage(), ex);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            try {
                // Only when at least one product was entered is the section-close check run; after
                // a successful save the array is emptied first, so the check is skipped.
                if (products.size() > 0)
                    Common.check_section_is_for_close(getActivity(), this);
            }
            catch (Exception ex) {
                optimus.AddError("PromotionSaleEditFragment onDestroy", ex.getMessage(), ex);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            try {
                // Request 100 is the camera; the image is read from fileUri, which was set when
                // the capture started.
                if (requestCode == 100) { //KAMERA
                    if (resultCode == Activity.RESULT_OK) {
                        // Visit-dependent arguments are 9 and the visit id when a visit exists, or
                        // -1 and -1 when not; the fourth argument is 1 here and 2 on the gallery
                        // path.
                        Document doc = DL_Documents.create_document_from_media(fileUri, optimus.getVisit() != null ? 9 : -1, optimus.getVisit() != null ? optimus.getVisit().VisitID : -1, 1, 1, OptionID + 100, "");
                        documents.add(doc);
                        // Stores the list on the shared form and saves it through setForm, so a
                        // later bindData restore brings the photo back.
                        optimus.getForm().documents = documents;
                        optimus.setForm(optimus.getForm());
                        bindPhotos();
                    }
                }
                // Request 200 is the gallery; the picked image URI comes from the result intent.
                if (requestCode == 200) { //GALERIJA
                    if (resultCode == Activity.RESULT_OK) {
                        Document doc = DL_Documents.create_document_from_media(data.getData(), optimus.getVisit() != null ? 9 : -1, optimus.getVisit() != null ? optimus.getVisit().VisitID : -1, 2, 1, OptionID + 100, "");
                        documents.add(doc);
                        optimus.getForm().documents = documents;
                        optimus.setForm(optimus.getForm());
                        bindPhotos();
                    }
                }
            }
            catch (Exception ex) {
                optimus.AddError("ExpirationDatesEditFragment onActivityResult", ex.getMessage(), ex);
            }
        }

        /**
         * Merges p into products when an entry with the same product_id, year and month exists,
         * adding quantities, e.g. 3 then 2 gives 5; otherwise appends p.
         */
        private void addProduct(JsonNode p) {
            try {
                boolean found = false;
                // Stops at the first match, so at most one entry is changed per call.
                for (JsonNode n : products)
                    if (p.get("product_id").asLong() == n.get("product_id").asLong() && p.get("year").asInt() == n.get("year").asInt() && p.get("month").asInt() == n.get("month").asInt()) {
                        ((ObjectNode) n).put("quantity", n.get("quantity").asDouble() + p.get("quantity").asDouble());
                        found = true;
                        break;
                    }
                // The merged entry keeps its own year and month; only quantity changes, so the
                // list keeps one row per product and expiry.
                if (!found)
                    products.add(p);

                ((ObjectNode) optimus.getForm().data).put("products", products);
                ((ObjectNode) optimus.getForm().data).put("reference", txb_reference.getText().toString());
                ((ObjectNode) optimus.getForm().data).put("note", txb_note.getText().toString());
                // Writes products, reference and note into the form data and saves the form, so
                // the shared form matches the screen after each add.
                optimus.setForm(optimus.getForm());
            }
            catch (Exception ex) {
                optimus.AddError("ExpirationDatesEditFragment", ex.getMessage(), ex);
            }
        }

        /**
         * Pages are child views declared inside the ViewPager layout; this adapter only exposes
         * them and builds nothing.
         */
        private class viewPagerAdapter extends PagerAdapter {

            @Override
            public Object instantiateItem(final ViewGroup collection, int position) {
                // Returns the page view that already exists at this position instead of inflating
                // a new one.
                return viewPager.getChildAt(position);
            }

            @Override
            public int getCount() {
                // Page count equals the number of child views the ViewPager holds.
                return viewPager.getChildCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is the view itself, so identity comparison suffices.
                return view == object;
            }
        }

        /**
         * Shows the documents list as a grid of thumbnails; click opens a full view and long click
         * removes a photo.
         */
        private class ImageAdapter extends BaseAdapter {
            private LayoutInflater mInflater;
            private Context context;

            public ImageAdapter(Context c) {
                context = c;
                mInflater = LayoutInflater.from(c);
            }

            public int getCount() {
                return documents.size();
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a new view on every call and never reuses convertView.
                View view = mInflater.inflate(R.layout.item_image_grid, parent, false);
                try {
                    // Local bytes are shown when present, scaled to fit 240 by 240; otherwise the
                    // image is fetched by the document and item ids from the image service URL.
                    if (documents.get(position).image != null && documents.get(position).image.length > 0)
                        Glide.with(context).load(documents.get(position).image).apply(new RequestOptions().override(240, 240).fitCenter()).into(((ImageView) view.findViewById(R.id.image_view)));
                    else
                        data_fetcher.load_from_response(context, view.findViewById(R.id.image_view), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");

                    // The content description carries the position, and the listeners parse it
                    // back when tapped.
                    view.findViewById(R.id.image_view).setContentDescription(Integer.toString(position));
                    view.findViewById(R.id.image_view).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reads the position from the tapped view, not from the enclosing
                            // call.
                            int position = Integer.parseInt(view.getContentDescription().toString());
                            Bundle bundle = new Bundle();
                            bundle.putLong("_id", documents.get(position)._id);
                            // ImageFragment gets the document row id and the image bytes, or an
                            // empty array when there are none locally.
                            bundle.putByteArray("image", documents.get(position).image != null && documents.get(position).image.length > 0 ? documents.get(position).image : new byte[0]);
                            ImageFragment imageDialogFragment = new ImageFragment();
                            imageDialogFragment.setArguments(bundle);
                            imageDialogFragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                        }
                    });
                    view.findViewById(R.id.image_view).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            int position = Integer.parseInt(view.getContentDescription().toString());
                            // Removes the photo at once, with no confirmation, then refreshes the
                            // grid.
                            documents.remove(position);
                            bindPhotos();
                            return true;
                        }
                    });
                }
                catch (Exception ex) {
                    optimus.AddError("ExpirationDatesEditFragment getView", ex.getMessage(), ex);
                }
                return view;
            }
        }

        /**
         * Sets the grid adapter the first time; later calls only tell the grid to reread
         * documents.
         */
        private void bindPhotos() {
            try {
                // Checks for an adapter, so repeated calls do not replace it.
                if (grid_images.getAdapter() == null)
                    grid_images.setAdapter(new ImageAdapter(getActivity()));
                else
                    ((ImageAdapter) (grid_images.getAdapter())).notifyDataSetChanged();
            }
            catch (Exception ex) {
                optimus.AddError("ExpirationDatesEditFragment bindPhotos", ex.getMessage(), ex);
            }
        }

        /**
         * Runs only when no visit exists: shows a notice, stores an empty Visit and opens the
         * visit editor on top of this screen.
         */
        private void bindTimers() {
            try {
                if (optimus.getVisit() == null) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.visit_not_started), 2);
                    // An empty Visit is stored before the editor opens; bindData, which already
                    // returned, is rerun by the VISIT_STARTED event.
                    optimus.setVisit(new Visit());
                    VisitEditFragment fragment = VisitEditFragment.newInstance();
                    // Hands this fragment to the visit editor as a reference back to the screen
                    // that opened it.
                    fragment.mFragment = this;
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "visitEditFragment").addToBackStack(null).commit();
                }
            }
            catch (Exception ex) {
                optimus.AddError("ExpirationDatesEditFragment bindTimers", ex.getMessage(), ex);
            }
        }

        /**
         * Restores the held form when it belongs to this screen, or builds and stores a new one,
         * then rebuilds the list and shows or hides the empty-state view.
         */
        private void bindData() {
            try {
                // Without a visit there is no customer or place to fill in, so nothing is bound
                // yet.
                if (optimus.getVisit() == null)
                    return;
                // Reuses the held form only if its option_id equals OptionID; any other form is
                // replaced by a new one below.
                if (optimus.getForm() != null && optimus.getForm().option_id == OptionID) {
                    // The products and documents fields now point at the form's own objects, so
                    // later changes here also change the form.
                    products = (ArrayNode) optimus.getForm().data.get("products");
                    documents = optimus.getForm().documents;
                    if (optimus.getForm().data.has("reference"))
                        txb_reference.setText(optimus.getForm().data.get("reference").asText());
                    if (optimus.getForm().data.has("note"))
                        txb_note.setText(optimus.getForm().data.get("note").asText());
                }
                else {
                    // New form data takes the place id and name and the client id and name from
                    // the current visit, using 0 or "" when either is missing.
                    JsonNodeFactory factory = JsonNodeFactory.instance;
                    ObjectNode data = factory.objectNode();

                    data.put("id", 0);
                    data.put("option_id", 18);
                    data.put("object_id", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0);
                    data.put("object_name", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : "");
                    data.put("client_name", optimus.getVisit().client != null ? optimus.getVisit().client.Name : "");
                    data.put("client_id", optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0);
                    data.put("form_latitude", optimus.get_current_location().getLatitude());
                    data.put("form_longitude", optimus.get_current_location().getLongitude());
                    data.put("form_accuracy", optimus.get_current_location().getAccuracy());
                    // Stores the products field itself in the data, so later adds and removals on
                    // it show up in the form.
                    data.put("products", products);

                    // Start location saves latitude and longitude as whole numbers scaled by ten
                    // million, e.g. 12.3456789 becomes 123456789; the cast truncates any further
                    // digits.
                    ObjectNode start_location = factory.objectNode();
                    start_location.put("dt", System.currentTimeMillis());
                    start_location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                    start_location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                    start_location.put("accuracy", optimus.get_current_location().getAccuracy());
                    start_location.put("provider", optimus.get_current_location().getProvider());
                    data.put("start_location", start_location);

                    // Owner fields come from the current user profile; for_item_id repeats the
                    // place id, or 0 without a place.
                    Form form = new Form();
                    form.account_id = optimus.getUser_2().account_id;
                    form.user_id = optimus.getUser_2().id;
                    form.data = data;
                    form.documents = documents;
                    form.for_item_id = optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0;
                    form.for_option_id = 18;
                    // This value must equal OptionID, or the next bindData would not recognise the
                    // form as its own and would build another.
                    form.option_id = 84;
                    form.doe = System.currentTimeMillis();
                    optimus.setForm(form);
                }
                // Empty-state view is shown only when no product has been added; INVISIBLE keeps
                // its space in the layout.
                if (products.size() == 0)
                    getView().findViewById(R.id.ll_not_found).setVisibility(View.VISIBLE);
                else
                    getView().findViewById(R.id.ll_not_found).setVisibility(View.INVISIBLE);

                // Adapter is recreated on each bind, so rows reread products from the current
                // array.
                mAdapter = new Adapter(getActivity());
                list.setAdapter(mAdapter);

            }
            catch (Exception ex) {
                optimus.AddError("ExpirationDatesEditFragment bindData", ex.getMessage(), ex);
            }
        }

        /**
         * Lists products as read-only rows; a long press asks for confirmation and then removes
         * the row's entry.
         */
        private class Adapter extends BaseAdapter {
            private Context context;
            private LayoutInflater mInflater;
            private SortedSet<Integer> mHiddenItems = new TreeSet<>();

            public Adapter(Context context_) {
                this.context = context_;
                mInflater = LayoutInflater.from(context_);
            }

            @Override
            public final int getCount() {
                return products.size() - mHiddenItems.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * Translates the row position to an index in products, then fills a reused or newly
             * inflated row from that entry.
             */
            public View getView(int position, View convertView, ViewGroup parent) {
                int actualIndex = getActualIndex(position);
                // A row and its holder and listener are built once; reused rows only get their
                // text and index updated below.
                if (convertView == null) {
                    ViewHolder_3_text view_holder;
                    convertView = mInflater.inflate(R.layout.item_expiration_date, parent, false);
                    view_holder = new ViewHolder_3_text();
                    view_holder.lit_avatar = convertView.findViewById(R.id.lit_avatar);
                    view_holder.lit_sup_text = convertView.findViewById(R.id.lit_sup_text);
                    view_holder.lit_text = convertView.findViewById(R.id.lit_text);
                    view_holder.lit_sub_text = convertView.findViewById(R.id.lit_sub_text);
                    view_holder.txb_item_1 = convertView.findViewById(R.id.txb_item_1);
                    view_holder.txb_item_2 = convertView.findViewById(R.id.txb_item_2);
                    view_holder.txb_item_3 = convertView.findViewById(R.id.txb_item_3);
                    // Quantity, year and month fields are disabled and greyed, so rows are display
                    // only.
                    view_holder.txb_item_1.setEnabled(false);
                    view_holder.txb_item_2.setEnabled(false);
                    view_holder.txb_item_3.setEnabled(false);
                    view_holder.txb_item_1.setTextColor(getResources().getColor(R.color.text_disabled_grey));
                    view_holder.txb_item_2.setTextColor(getResources().getColor(R.color.text_disabled_grey));
                    view_holder.txb_item_3.setTextColor(getResources().getColor(R.color.text_disabled_grey));
                    // The listener is set once per inflated row, so it reads the row index from
                    // the holder at click time, which stays correct after the row is reused.
                    convertView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                //DIALOG
                                final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                dialog.setContentView(R.layout.dialog_confirm);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                dialog.setCancelable(false);

                                ((TextView) dialog.findViewById(R.id.title)).setText(R.string.dialog_title_notice);
                                ((TextView) dialog.findViewById(R.id.text)).setText(R.string.dialog_text_are_you_sure);

                                dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The holder on the long-pressed row gives the index set
                                        // by the latest getView call.
                                        ViewHolder_3_text view_holder = (ViewHolder_3_text) (v.getTag());
                                        // Removes the entry from the array that the form also
                                        // holds, then bindData rebuilds the list and empty state.
                                        products.remove(view_holder.position);
                                        bindData();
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
                            }
                            catch (Exception ex) { }
                            return true;
                        }
                    });
                    convertView.setTag(view_holder);
                }
                // Holder is taken from the row tag, whether the row was just inflated or reused.
                ViewHolder_3_text view_holder = (ViewHolder_3_text) convertView.getTag();
                try {
                    // Stores the products index on the holder, so the delete action removes the
                    // entry this row shows.
                    view_holder.position = actualIndex;
                    view_holder.txb_item_1.setTag(view_holder);
                    String name = products.get(actualIndex).get("product_name").asText();
                    view_holder.lit_text.setText(name);
                    view_holder.lit_sub_text.setText(products.get(actualIndex).get("code").asText());
                    view_holder.lit_sup_text.setText(products.get(actualIndex).get("barcode").asText());
                    view_holder.txb_item_1.setText(products.get(actualIndex).get("quantity").asText());
                    view_holder.txb_item_2.setText(products.get(actualIndex).get("year").asText());
                    view_holder.txb_item_3.setText((months[products.get(actualIndex).get("month").asInt() - 1]).toUpperCase());

                    // Avatar text is the first two characters of the name, e.g. "Milk" gives "Mi";
                    // a one-character or empty name is used whole.
                    name = name.length() > 1 ? name.substring(0, 2) : name;
                    view_holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_orange);
                    view_holder.lit_avatar.setText(name);
                }
                catch (Exception ex) {
                    optimus.AddError("ExpirationDatesEditFragment", ex.getMessage(), ex);
                }
                return convertView;
            }

            // Maps a visible position to its index in products, skipping hidden entries
            private int getActualIndex(int position) {
                int offset = 0;
                for (int index : this.mHiddenItems)
                    if (index <= position + offset)
                        offset++;
                    else
                        break;
                return position + offset;
            }
        }

        /**
         * Saves the form when it has at least one product; on success it locks the visit, clears
         * shared state and closes the screen.
         */
        private void save() {
            try {
                // No held form means bindData never built one, so there is nothing to save.
                if (optimus.getForm() == null)
                    return;
                // Refuses to save an empty product list and tells the user why.
                if (products.size() == 0) {
                    Notifications.showNotification(getContext(), "", getString(R.string.validation_no_product), 2);
                    return;
                }
                JsonNodeFactory factory = JsonNodeFactory.instance;
                // End location uses the same scaled form as the start location in bindData.
                ObjectNode end_location = factory.objectNode();
                end_location.put("dt", System.currentTimeMillis());
                end_location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                end_location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                end_location.put("accuracy", optimus.get_current_location().getAccuracy());
                end_location.put("provider", optimus.get_current_location().getProvider());

                ((ObjectNode) optimus.getForm().data).put("end_location", end_location);
                ((ObjectNode) optimus.getForm().data).put("reference", txb_reference.getText().toString());
                ((ObjectNode) optimus.getForm().data).put("note", txb_note.getText().toString());
                // The form data lists each attached document by uid, while the Document objects
                // themselves go on form.documents.
                ArrayNode _documents = factory.arrayNode();
                for (Document d : documents)
                    _documents.add(d.uid);
                ((ObjectNode) optimus.getForm().data).put("documents", _documents);
                optimus.getForm().documents = documents;
                // A result above zero counts as success; otherwise only a failure notice is shown
                // and the form stays as it was.
                if (DL_Forms.AddOrUpdate(optimus.getForm()) > 0) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.saved_successfully), 0);
                    // Locks the visit and saves it through setVisit.
                    optimus.getVisit().Locked = true;
                    optimus.setVisit(optimus.getVisit());
                    // Clears the shared form, so the next time the screen opens bindData builds a
                    // new one.
                    optimus.setForm(null);
                    // Empties the array in place; onDestroy then sees no products and skips its
                    // close check.
                    products.removeAll();
                    // Pops the back stack at once, closing this screen after the save.
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
                else
                    Notifications.showNotification(getActivity(), "", getString(R.string.saving_failed), 1);
            }
            catch (Exception ex) {
                optimus.AddError("ExpirationDatesEditFragment save", ex.getMessage(), ex);
            }
        }
    }
