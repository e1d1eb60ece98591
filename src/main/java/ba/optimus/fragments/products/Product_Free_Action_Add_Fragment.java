/*
 * Builds a free-action record for the visit in progress. The record holds a reference, ordinary
 * products with price and value, free products with a value, a note and at least one photo, and it
 * is mirrored into the shared form held by optimus. On view creation the fragment loads a saved
 * record by _id, resumes a shared form whose option_id equals OptionID, or builds a fresh form
 * from the current visit. Typing a reference schedules a delayed server lookup whose rows feed the
 * suggestions, and picking one replaces the free-product list. Product edits, removals and photo
 * results write back into optimus.getForm().data. Save validates the input, stamps an end
 * location, stores the form through DL_Forms and locks the visit.
 */
package ba.optimus.fragments.products;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.documents.ImageDialogFragment;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;
import ba.optimus.models.Visit;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTextChanged;
import butterknife.Unbinder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class Product_Free_Action_Add_Fragment extends BaseDialogFragment {
    /**
     * Handed on to the new instance that onDestroy passes to Common.check_section_is_for_close.
     */
    public Fragment fragment = null;
    /**
     * Ordinary product entries are read by product_id, product_name, note, price and value. Free
     * entries are built with product_id, product_name, value, note and uom. Both lists start empty
     * and are replaced as whole objects when a saved record, a shared form or a reference pick is
     * loaded, so a reference held elsewhere to an older list no longer tracks this field.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode(),
            products_free = JsonNodeFactory.instance.arrayNode();
    /**
     * Rows from the last successful reference lookup, taken from the data array of the first
     * result. Picking a suggestion matches rows on key c0 and copies c3 to c6 into free products.
     * Until a lookup succeeds this is an empty array, so a pick adds nothing.
     */
    public JsonNode data = JsonNodeFactory.instance.arrayNode();
    /**
     * A successful lookup swaps in a new adapter rather than refilling this one.
     */
    public ArrayAdapter<String> mAdapterReference;
    /**
     * Attached photos. Only documents whose image bytes are non-empty are added. Save requires at
     * least one, and only each photo's Name goes into the form JSON.
     */
    public ArrayList<Document> documents = new ArrayList<>();
    Unbinder unbinder;
    /**
     * Copied from the reference box in onDestroyView because the bound view is released before
     * onDestroy reads it.
     */
    String reference_text;
    /**
     * Bound by ButterKnife in onCreateView. Its text and its tag together decide the saved
     * reference: the tag holds a picked suggestion, and process() resets it to empty on every
     * edit.
     */
    @BindView(R.id.txb_reference)
    AutoCompleteTextView txb_reference;
    GridView grid_images;
    /**
     * Target file for the camera capture. It is stored in the saved-instance bundle because the
     * result arrives later through onActivityResult, which reads the photo back from this Uri and
     * not from the result intent.
     */
    Uri fileUri;
    /**
     * _id above zero selects the saved-record path in bindData. form_id stays 0 unless a saved
     * record supplies one. OptionID is compared with the shared form's option_id to decide whether
     * to resume that form.
     */
    Long _id = 0L,
            form_id = 0L,
            OptionID = 40L;
    LinearLayout ll_products, ll_products_free;
    EditText txb_note;
    /**
     * Start time and position captured once in onViewCreated, then copied into start_location when
     * bindData builds a new form.
     */
    Long dt, latitude, longitude;
    float accuracy;
    String provider;
    ViewPager viewPager;
    /**
     * Handles only message 1, posted by process() after typing pauses. The isAdded check covers a
     * delayed message that arrives after the fragment has left its activity. The lookup runs only
     * when the trimmed text is longer than three characters: " ab12 " (four characters) runs it,
     * "abc" does not.
     */
    private Handler _handler = new Handler() {
        public @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        void handleMessage(Message msg) {
            try {
                if (!isAdded())
                    return;
                if (msg.what == 1) {
                    if (txb_reference.getText().toString().trim().length() > 3)
                        GET_Reference();
                }
            } catch (Exception ex) {
                optimus.AddError("Product_Free_Action_Add_Fragment handleMessage", ex.getMessage(), ex);
            }
        }
    };

    /**
     * Sets no arguments. onViewCreated reads "_id" from any arguments a caller sets before showing
     * the fragment.
     */
    public static Product_Free_Action_Add_Fragment newInstance() {
        return new Product_Free_Action_Add_Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogFragment applies the style when it creates its dialog, so it has to be set here,
        // before that happens.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_blue);
        // Restores the camera target so a capture result can still be read after the fragment is
        // recreated.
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
        // ButterKnife binds txb_reference and the @OnTextChanged handler to this view, and
        // onDestroyView releases the binding.
        View v = inflater.inflate(R.layout.product_free_action_add_fragment, container, false);
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Read before unbind so onDestroy can still test whether a reference was typed.
            reference_text = txb_reference.getText().toString();
            unbinder.unbind();
        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Add_Fragment onDestroyView", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Pending input is checked here: any product, free product, photo or non-empty
            // reference text. Only then is a fresh instance carrying the same fragment link passed
            // to Common.check_section_is_for_close.
            Product_Free_Action_Add_Fragment tmp = Product_Free_Action_Add_Fragment.newInstance();
            tmp.fragment = fragment;
            if (products_free.size() > 0 || products.size() > 0 || documents.size() > 0 || !TextUtils.isEmpty(reference_text))
                Common.check_section_is_for_close(getActivity(), tmp);

        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Add_Fragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The visit-progress child is looked up by tag first so it is not added twice when the
            // view is rebuilt. executePendingTransactions makes it present right away.
            FragmentManager fm = getChildFragmentManager();
            VisitInProgressFragment frag = (VisitInProgressFragment) fm.findFragmentByTag("visitInProgressFragment");
            if (frag == null) {
                frag = new VisitInProgressFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.visit_in_progress_wraper_1, frag, "visitInProgressFragment");
                ft.commit();
                fm.executePendingTransactions();
            }

            TextView txt_title = getView().findViewById(R.id.txt_title);
            txt_title.setText(R.string.product_free_action_add);
            getView().findViewById(R.id.btn_info).setVisibility(View.GONE);

            // A missing or non-positive _id leaves _id at 0, which makes bindData resume or build
            // the shared form.
            if (getArguments() != null && getArguments().getLong("_id", 0) > 0)
                _id = getArguments().getLong("_id", 0);

            mAdapterReference = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, new ArrayList<String>());

            // The pager's pages are its own child views, served by viewPagerAdapter.
            viewPagerAdapter adapterViewPager = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.vPager);
            // A limit this high keeps the pages from being destroyed while swiping.
            // viewPagerAdapter does not override destroyItem, and the PagerAdapter default for it
            // throws.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(adapterViewPager);

            WormDotsIndicator dotsIndicator = (WormDotsIndicator) getView().findViewById(R.id.worm_dots_indicator);
            dotsIndicator.setViewPager(viewPager);

            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            ll_products = (LinearLayout) getView().findViewById(R.id.ll_products);
            ll_products_free = (LinearLayout) getView().findViewById(R.id.ll_products_free);
            grid_images = (GridView) getView().findViewById(R.id.grid_images);

            // Moves the pager to page 3 and opens the product dialog with an empty item for a new
            // entry.
            getView().findViewById(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        viewPager.setCurrentItem(3, true);
                        Product_Free_Action_Add_Product_Fragment childFragment = Product_Free_Action_Add_Product_Fragment.newInstance();
                        childFragment.fragment = Product_Free_Action_Add_Fragment.this;
                        childFragment.item = JsonNodeFactory.instance.objectNode();
                        childFragment.show(getFragmentManager(), "product_free_action_add_product_fragment");
                    } catch (Exception ex) {
                        optimus.AddError("Product_Free_Action_Add_Fragment btn_add_product", ex.getMessage(), ex);
                    }
                }
            });

            // The page changes to 1 in every case, but the free-product dialog opens only for
            // users with CAN_ADD_FREE_PRODUCTS.
            getView().findViewById(R.id.btn_add_product_free).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        viewPager.setCurrentItem(1, true);
                        if (optimus.getUser_2().CAN_ADD_FREE_PRODUCTS) {
                            Product_Free_Action_Add_Product_Free_Fragment childFragment = Product_Free_Action_Add_Product_Free_Fragment.newInstance();
                            childFragment.fragment = Product_Free_Action_Add_Fragment.this;
                            childFragment.item = JsonNodeFactory.instance.objectNode();
                            childFragment.show(getFragmentManager(), "product_free_action_add_product_free_fragment");
                        }
                    } catch (Exception ex) {
                        optimus.AddError("Product_Free_Action_Add_Fragment btn_add_product_free", ex.getMessage(), ex);
                    }
                }
            });

            // Shows a full-screen chooser with camera and gallery buttons. The gallery button is
            // hidden when the user has GALLERY_PHOTO_FORBIDDEN.
            getView().findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.photo_choice_fragment);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(true);

                        if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN) {
                            dialog.findViewById(R.id.btn_gallery).setVisibility(View.GONE);
                        }

                        dialog.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Request 200 is the gallery pick. onActivityResult takes the
                                // picked image from the result intent's data Uri.
                                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(i, 200);
                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                // Request 100 is the camera capture. The camera writes into
                                // fileUri, and onActivityResult reads it back from there.
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(intent, 100);
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                    } catch (Exception ex) {
                        optimus.AddError("Product_Free_Action_Add_Fragment btn_photo", ex.getMessage(), ex);
                    }
                }
            });

            txb_reference.setAdapter(mAdapterReference);
            // A threshold of 0 lets the list of suggestions open without any minimum typed length.
            txb_reference.setThreshold(0);
            txb_reference.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
                    // The dropdown replaces the text before this listener runs. By then process()
                    // has already reset the tag, so this assignment is the one that remains, and
                    // the same text change also schedules another lookup. Free products are
                    // rebuilt from every row whose c0 equals the selection. For example, rows with
                    // c0 "R1", "R1", "R2" and a pick of "R1" give two free products, each with
                    // value c6 read as a long.
                    String selection = parent.getAdapter().getItem(position).toString();
                    txb_reference.setTag(selection);
                    products_free = JsonNodeFactory.instance.arrayNode();
                    for (JsonNode item : data) {
                        if (item.get("c0").asText().equals(selection)) {
                            ObjectNode tmp = JsonNodeFactory.instance.objectNode();
                            tmp.put("product_id", item.get("c3").asText());
                            tmp.put("product_name", item.get("c4").asText());
                            tmp.put("value", item.get("c6").asLong());
                            tmp.put("note", "");
                            tmp.put("uom", item.get("c5").asText());
                            products_free.add(tmp);
                        }
                    }

                    // Without a shared form the new list is only shown. bindProducts below writes
                    // it into the form anyway.
                    if (optimus.getForm() != null) {
                        ((ObjectNode) optimus.getForm().data).put("products_free", products_free);
                        optimus.setForm(optimus.getForm());
                    }

                    // Page 0 is shown after the pick, presumably where the free products are
                    // listed.
                    bindProducts();
                    viewPager.setCurrentItem(0, true);
                }
            });

            getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // With no shared form, Save does nothing and shows no message.
                        if (optimus.getForm() == null)
                            return;
                        // A reference counts as given when either the typed text or the picked tag
                        // is non-empty.
                        if (TextUtils.isEmpty(txb_reference.getText()) &&
                                (txb_reference.getTag() == null || TextUtils.isEmpty(txb_reference.getTag().toString()))) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.input_free_action_reference), 2);
                            return;
                        }

                        // The checks run in order (reference, free products, photos, visit), and
                        // only the first failure is shown.
                        if (products_free.size() == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.input_free_action_product), 2);
                            return;
                        }

                        if (documents.size() == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.input_free_action_photo), 2);
                            return;
                        }

                        // Once this passes, the form data gets id, note and reference. A non-empty
                        // tag (a picked suggestion) wins over the typed text.
                        if (optimus.getVisit() == null) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.task_not_in_progress), 2);
                            return;
                        }

                        ((ObjectNode) optimus.getForm().data).put("id", form_id);
                        ((ObjectNode) optimus.getForm().data).put("note", txb_note.getText().toString());
                        ((ObjectNode) optimus.getForm().data).put("reference", (txb_reference.getTag() != null && !txb_reference.getTag().toString().equals("") ?
                                txb_reference.getTag() : txb_reference.getText()).toString());

                        // The JSON keeps only photo names. The image bytes stay in form.documents,
                        // which onActivityResult and bindData point at the documents list.
                        ArrayNode tmpDocs = JsonNodeFactory.instance.arrayNode();
                        for (Document document : documents) {
                            tmpDocs.add(document.Name);
                        }
                        ((ObjectNode) optimus.getForm().data).put("documents", tmpDocs);

                        ((ObjectNode) optimus.getForm().data).put("products", products);
                        ((ObjectNode) optimus.getForm().data).put("products_free", products_free);

                        // Degrees are scaled by 10,000,000 and truncated to a long: latitude
                        // 43.8563 becomes 438563000.
                        ObjectNode end_location = JsonNodeFactory.instance.objectNode();
                        end_location.put("dt", System.currentTimeMillis());
                        end_location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000.0));
                        end_location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000.0));
                        end_location.put("accuracy", optimus.get_current_location().getAccuracy());
                        end_location.put("provider", optimus.get_current_location().getProvider());
                        ((ObjectNode) optimus.getForm().data).put("end_location", end_location);

                        // A result above zero is treated as a successful store. Any other result
                        // keeps all input so Save can be tried again.
                        if (DL_Forms.AddOrUpdate(optimus.getForm()) > 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.input_free_action_save), 0);

                            // The visit is locked and written back, and the shared form is cleared
                            // so the next opening does not resume this record.
                            optimus.getVisit().Locked = true;
                            optimus.setVisit(optimus.getVisit());

                            optimus.setForm(null);
                            // Emptying the lists and the reference means onDestroy does not count
                            // saved products, photos and reference as pending input.
                            products_free.removeAll();
                            products.removeAll();
                            documents = new ArrayList<>();
                            txb_reference.setText("");
                            // Leaves the screen right away. onDestroy then finds no pending input,
                            // because the lists and the reference were emptied first.
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        } else {
                            // Error level 1 is shown here. Validation messages use level 2.
                            Notifications.showNotification(getActivity(), "", getString(R.string.input_failed), 1);
                        }

                    } catch (Exception ex) {
                        optimus.AddError("Product_Free_Action_Add_Fragment", ex.getMessage(), ex);
                    }
                }
            });

            // This snapshot becomes start_location only for a newly built form. Resumed and saved
            // records keep their own.
            dt = System.currentTimeMillis();
            latitude = (long) (optimus.get_current_location().getLatitude() * 10000000.0);
            longitude = (long) (optimus.get_current_location().getLongitude() * 10000000.0);
            accuracy = optimus.get_current_location().getAccuracy();
            provider = optimus.get_current_location().getProvider();

            // Order matters here. bindTimers installs an empty Visit when none exists, so bindData
            // can read getVisit(). bindData then sets the lists, and bindPhotos and bindProducts
            // render them.
            bindTimers();
            bindData();
            bindPhotos();
            bindProducts();

            // After a visit is started elsewhere, for example through the VisitEditFragment opened
            // by bindTimers, bindData runs again and can build the form for the new visit.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        if (!isAdded()) //checks if is fragment attached to activity
                            return;
                        if (((EventData) event).message == "VISIT_STARTED") {
                            bindData();
                            Common.set_visit_notification(getActivity());
                        }

                    } catch (Exception ex) {
                        optimus.AddError("Product_Free_Action_Add_Fragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Add_Fragment", ex.getMessage(), ex);
        }
    }

    /**
     * Both branches attach the photo only when its bytes are non-empty. They point the shared
     * form's documents at this same list and redraw the grid either way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 100) {
                if (resultCode == Activity.RESULT_OK) {
                    Document doc = DL_Documents.create_document_from_media(fileUri, -1, form_id, 1, 1, 140, "");
                    if (doc.image != null && doc.image.length > 0)
                        documents.add(doc);
                    optimus.getForm().documents = documents;
                    optimus.setForm(optimus.getForm());
                    bindPhotos();
                }
            }

            if (requestCode == 200) {
                if (resultCode == Activity.RESULT_OK) {
                    Document doc = DL_Documents.create_document_from_media(data.getData(), -1, form_id, 2, 1, 140, "");
                    if (doc.image != null && doc.image.length > 0)
                        documents.add(doc);
                    optimus.getForm().documents = documents;
                    optimus.setForm(optimus.getForm());
                    bindPhotos();
                }
            }

        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Add_Fragment", ex.getMessage(), ex);
        }
    }

    /**
     * When no visit exists, the user is warned, an empty Visit is installed, and VisitEditFragment
     * is pushed over the main content on the back stack, linked back to this fragment through
     * mFragment.
     */
    public void bindTimers() {
        try {
            if (optimus.getVisit() == null) {
                Notifications.showNotification(getActivity(), "", getString(R.string.visit_missing_info), 2);
                optimus.setVisit(new Visit());
                VisitEditFragment childFragment = VisitEditFragment.newInstance();
                childFragment.mFragment = this;
                getActivity().getSupportFragmentManager().
                        beginTransaction().
                        add(R.id.clMainContent, childFragment, "visitEditFragment").
                        addToBackStack(null).
                        commit();
            }
        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Add_Fragment", ex.getMessage(), ex);
        }
    }

    /**
     * Three paths. A positive _id loads a saved record from DL_Products. A shared form with
     * option_id OptionID is resumed. Otherwise a new form is built from the current visit.
     */
    private void bindData() {
        try {
            if (_id > 0) {
                // Reads the JSON in the row's data column for reference, note, id, products,
                // products_free and document names. Each document is fetched by name using the
                // row's user_id and account_id, and names with no stored document are skipped. The
                // cursor is closed whether or not a row was found.
                Cursor cur = DL_Products.GET_Product_Action_Free(_id);
                if (cur.moveToFirst()) {
                    ObjectMapper mapper = new ObjectMapper();
                    ObjectNode tmp = (ObjectNode) mapper.readTree(cur.getString(cur.getColumnIndex("data")));
                    if (tmp != null) {
                        txb_reference.setText(tmp.get("reference").asText());
                        txb_note.setText(tmp.get("note").asText());

                        form_id = tmp.get("id").asLong();
                        products = (ArrayNode) tmp.get("products");
                        products_free = (ArrayNode) tmp.get("products_free");
                        bindProducts();

                        // Cleared before refilling so a repeated bind, such as after
                        // VISIT_STARTED, does not duplicate photos.
                        documents.clear();
                        for (JsonNode doc_name : tmp.get("documents")) {
                            Document doc = DL_Documents.GET(Long.valueOf(140L), doc_name.asText(),
                                    Long.valueOf(cur.getLong(cur.getColumnIndex("user_id"))),
                                    Long.valueOf(cur.getLong(cur.getColumnIndex("account_id"))));
                            if (doc != null) {
                                documents.add(doc);
                            }
                        }
                        bindPhotos();
                    }
                }
                cur.close();

            } else {
                // Resuming takes the form's lists and document list by reference. Later edits here
                // change the shared form's objects directly.
                if (optimus.getForm() != null && optimus.getForm().option_id == OptionID) {
                    products = (ArrayNode) optimus.getForm().data.get("products");
                    products_free = (ArrayNode) optimus.getForm().data.get("products_free");
                    documents = optimus.getForm().documents;
                    if (optimus.getForm().data.has("reference"))
                        txb_reference.setText(optimus.getForm().data.get("reference").asText());
                    if (optimus.getForm().data.has("note"))
                        txb_note.setText(optimus.getForm().data.get("note").asText());
                } else {
                    // With ItemID 0 no form is built, so the shared form stays as it was.
                    if (optimus.getVisit().ItemID == 0)
                        return;

                    String client_name = "";
                    String client_number = "";
                    Long ID = 0L;
                    Integer _option_id = 0;
                    // The first non-null target decides the form. The order is location, then
                    // delivery place, then client, and it sets for_item_id, for_option_id and the
                    // names. With none of them set, ID and _option_id stay 0 and the names stay
                    // empty.
                    if (optimus.getVisit().location != null) {
                        _option_id = 31;
                        ID = optimus.getVisit().location.LocationID;
                        client_name = optimus.getVisit().location.Name;
                        if (optimus.getVisit().location.data != null && optimus.getVisit().location.data.get("id_number") != null)
                            client_number = optimus.getVisit().location.data.get("id_number").asText();
                    } else if (optimus.getVisit().delivery_place != null) {
                        _option_id = 18;
                        ID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                        client_name = optimus.getVisit().delivery_place.Name;
                    } else if (optimus.getVisit().client != null) {
                        ID = optimus.getVisit().client.ClientID;
                        client_name = optimus.getVisit().client.Name;
                        _option_id = 38;
                    }

                    // The new form data starts with id, note, reference, id_number, object_name
                    // and start_location. The products and products_free keys are added later by
                    // bindProducts.
                    ObjectNode tmp = JsonNodeFactory.instance.objectNode();
                    tmp.put("id", form_id);
                    tmp.put("note", txb_note.getText().toString());

                    tmp.put("reference", (txb_reference.getTag() != null && !txb_reference.getTag().toString().equals("") ?
                            txb_reference.getTag() : txb_reference.getText()).toString());

                    tmp.put("id_number", client_number);
                    tmp.put("object_name", client_name);

                    ObjectNode start_location = JsonNodeFactory.instance.objectNode();
                    start_location.put("dt", dt);
                    start_location.put("latitude", latitude);
                    start_location.put("longitude", longitude);
                    start_location.put("accuracy", accuracy);
                    start_location.put("provider", provider);
                    tmp.put("start_location", start_location);

                    Form form = new Form();
                    form.form_id = form_id;
                    form.account_id = optimus.getUser_2().account_id;
                    form.user_id = optimus.getUser_2().id;
                    form.data = tmp;
                    form.documents = documents;
                    form.for_item_id = ID;
                    form.for_option_id = _option_id;
                    // Equal to OptionID, so reopening this screen before saving resumes this form
                    // through the branch above.
                    form.option_id = 40;
                    form.doe = System.currentTimeMillis();
                    optimus.setForm(form);
                }
            }
            // getDialog() is null when the fragment is embedded rather than shown as a dialog, so
            // the keyboard-hiding mode is set only for the dialog case.
            if (getDialog() != null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Add_Fragment bindData", ex.getMessage(), ex);
        }
    }

    /**
     * The first call installs the adapter. Later calls only notify, because ImageAdapter reads the
     * documents field on each request and so sees a replaced list as well.
     */
    public void bindPhotos() {
        try {
            if (grid_images.getAdapter() == null)
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            else
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();

        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Add_Fragment bindPhotos", ex.getMessage(), ex);
        }
    }

    /**
     * The form is written first, then both lists are rebuilt from scratch. Every row and its
     * listeners are recreated on each call, and each row is followed by a divider.
     */
    public void bindProducts() {
        try {
            ((ObjectNode) optimus.getForm().data).put("products", products);
            ((ObjectNode) optimus.getForm().data).put("products_free", products_free);
            optimus.setForm(optimus.getForm());

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            ll_products.removeAllViews();
            for (JsonNode row : products) {
                // Ordinary product rows show name, note, price and value. Both edit fields are
                // tagged with product_id for CustomTextWatcher.
                final View child = inflater.inflate(R.layout.product_free_action_add_fragment_row_1, ll_products, false);
                String txtName = row.get("product_name").asText();

                ((TextView) child.findViewById(R.id.txt_product)).setText(txtName);
                ((TextView) child.findViewById(R.id.txt_tag)).setText(row.get("note").asText());
                ((TextView) child.findViewById(R.id.txt_price)).setText(getString(R.string.price));
                ((TextView) child.findViewById(R.id.txt_value)).setText(getString(R.string.value));
                ((EditText) child.findViewById(R.id.txb_price)).setText(row.get("price").asText());
                ((EditText) child.findViewById(R.id.txb_value)).setText(row.get("value").asText());
                child.findViewById(R.id.txb_price).setTag(row.get("product_id").asLong());
                child.findViewById(R.id.txb_value).setTag(row.get("product_id").asLong());

                // Short badge: the first two characters, so "Milk" gives "Mi". A one-character
                // name is used as it is.
                txtName = txtName.length() > 1 ? txtName.substring(0, 2) : txtName;
                ((TextView) child.findViewById(R.id.txt_product_short_name)).setText(txtName);
                // The row carries its own JSON node so the click and long-click handlers act on
                // that entry.
                child.setTag(row);

                // Tapping opens the product editor on the existing item, as a full fragment added
                // over the main content on the back stack.
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        try {
                            Product_Free_Action_Add_Product_Fragment childFragment = Product_Free_Action_Add_Product_Fragment.newInstance();
                            childFragment.fragment = Product_Free_Action_Add_Fragment.this;
                            childFragment.item = (ObjectNode) view.getTag();
                            getActivity().getSupportFragmentManager().
                                    beginTransaction().
                                    add(R.id.clMainContent, childFragment, "product_free_action_add_product_fragment").
                                    addToBackStack(null).
                                    commit();

                        } catch (Exception ex) {
                            optimus.AddError("Product_Free_Action_Add_Fragment", ex.getMessage(), ex);
                        }
                    }
                });

                // Long press removes the first entry with the same product_id, then redraws. With
                // duplicate ids, only the first is removed.
                child.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        try {
                            ObjectNode tmp = (ObjectNode) view.getTag();
                            for (int i = 0; i < products.size(); i++) {
                                if (products.get(i).get("product_id").asLong() == tmp.get("product_id").asLong()) {
                                    products.remove(i);
                                    break;
                                }
                            }
                            bindProducts();
                            return true;

                        } catch (Exception ex) {
                            optimus.AddError("Product_Free_Action_Add_Fragment", ex.getMessage(), ex);
                        }
                        return true;
                    }
                });

                ((EditText) child.findViewById(R.id.txb_price)).addTextChangedListener(new CustomTextWatcher((EditText) child.findViewById(R.id.txb_price), 0));
                ((EditText) child.findViewById(R.id.txb_value)).addTextChangedListener(new CustomTextWatcher((EditText) child.findViewById(R.id.txb_value), 1));

                // The price and value watchers were attached after the fields were filled, so
                // filling a row does not write back into the form.
                ll_products.addView(child);
                ll_products.addView(inflater.inflate(R.layout.inflate_divider, ll_products, false));
            }

            // Free rows reuse the ordinary row layout. The value field is hidden and the price
            // field shows and edits the free value.
            ll_products_free.removeAllViews();
            for (JsonNode row : products_free) {
                final View child = inflater.inflate(R.layout.product_free_action_add_fragment_row_1, ll_products_free, false);
                String txtName = row.get("product_name").asText();

                ((EditText) child.findViewById(R.id.txb_value)).setVisibility(View.GONE);
                ((TextView) child.findViewById(R.id.txt_value)).setVisibility(View.GONE);
                ((TextView) child.findViewById(R.id.txt_product)).setText(txtName);
                ((TextView) child.findViewById(R.id.txt_tag)).setText(row.get("note").asText());
                ((TextView) child.findViewById(R.id.txt_price)).setText(getString(R.string.value));
                ((EditText) child.findViewById(R.id.txb_price)).setText(row.get("value").asText());
                // The tag lets CustomTextWatcher type 3 find the matching free entry.
                child.findViewById(R.id.txb_price).setTag(row.get("product_id").asLong());

                txtName = txtName.length() > 1 ? txtName.substring(0, 2) : txtName;
                ((TextView) child.findViewById(R.id.txt_product_short_name)).setText(txtName);
                child.setTag(row);

                // Editing and long-press removal need CAN_ADD_FREE_PRODUCTS. Without it the field
                // is disabled and no long-click listener is set.
                if (optimus.getUser_2().CAN_ADD_FREE_PRODUCTS) {
                    ((EditText) child.findViewById(R.id.txb_price)).addTextChangedListener(new CustomTextWatcher((EditText) child.findViewById(R.id.txb_price), 3));
                    child.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(final View view) {
                            try {
                                ObjectNode tmp = (ObjectNode) view.getTag();
                                // Removes only the first entry whose product_id matches, then
                                // redraws.
                                for (int i = 0; i < products_free.size(); i++) {
                                    if (products_free.get(i).get("product_id").asLong() == tmp.get("product_id").asLong()) {
                                        products_free.remove(i);
                                        break;
                                    }
                                }
                                bindProducts();
                                return true;

                            } catch (Exception ex) {
                                optimus.AddError("Product_Free_Action_Add_Fragment", ex.getMessage(), ex);
                            }
                            return true;
                        }
                    });
                } else {
                    ((EditText) child.findViewById(R.id.txb_price)).setEnabled(false);

                }
                ll_products_free.addView(child);
                ll_products_free.addView(inflater.inflate(R.layout.inflate_divider, ll_products_free, false));
            }

        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Add_Fragment", ex.getMessage(), ex);
        }
    }

    /**
     * Resetting the tag makes any edit count as typed text rather than as the earlier pick. Typing
     * "abcd" quickly and then pausing gives one lookup about 2 seconds after the last key.
     */
    @OnTextChanged(R.id.txb_reference)
    public void process() {
        try {
            txb_reference.setTag("");
            // restart the delay so the lookup runs only after typing pauses
            _handler.removeMessages(1);
            _handler.sendEmptyMessageDelayed(1, 2000);
        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Add_Fragment OnTextChanged txb_reference", ex.getMessage(), ex);
        }
    }

    /**
     * Needs a network connection and warns without one. The request runs on the io scheduler and
     * the response is handled on the main thread.
     */
    private void GET_Reference() {
        try {
            if (!Common.isNetworkAvailable()) {
                Notifications.showNotification(getActivity(), "", getString(R.string.no_internet), 1);
                return;
            }

            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call() {
                    try {
                        // The trimmed reference text is read inside the callable and sent as
                        // DocumentID.
                        String barcode = txb_reference.getText().toString().trim();
                        JSONObject tmp = new JSONObject();
                        tmp.put("AccountID", optimus.getUser_2().account_id);
                        tmp.put("AccountID_MB", optimus.getUser_2().account_id);
                        tmp.put("UserID", optimus.getUser_2().id);
                        tmp.put("UserID_MB", optimus.getUser_2().id);
                        tmp.put("DocumentID", barcode);

                        // Posts the JSON body to reports/GET_Client_Documents under optimus.URL
                        // and parses the reply with the shared mapper.
                        String json_products = new CustomHttpClient().post(optimus.URL + "reports/GET_Client_Documents", tmp.toString());
                        return optimus.mapperTemp.readTree(json_products);

                    } catch (Exception ex) {
                        optimus.AddError("Product_Free_Action_Add_Fragment call", ex.getMessage(), ex);
                    }
                    // In RxJava 2, a null returned from fromCallable is delivered to the error
                    // consumer below rather than to accept.
                    return null;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Consumer<JsonNode>() {
                    @Override
                    public void accept(final JsonNode response) {
                        try {
                            // The response can arrive after the fragment has left its activity. In
                            // that case it is dropped.
                            if (!isAdded())
                                return;

                            if (response == null)
                                return;

                            // Any status_code other than 200 leaves the previous suggestions and
                            // rows in place.
                            int status_code = response.get("status_code").asInt();
                            if (status_code != 200)
                                return;

                            // The first result's data array replaces the stored rows. Suggestions
                            // are the distinct c0 values, sorted by the TreeSet: rows "B", "A",
                            // "B" give "A", "B".
                            JsonNode result = response.get("result");
                            if (result.size() > 0 && result.size() > 0) {
                                JsonNode data = result.get(0);
                                Product_Free_Action_Add_Fragment.this.data = data.get("data");
                                ArrayList<String> tmpConvert = new ArrayList<String>();
                                for (JsonNode tmp : Product_Free_Action_Add_Fragment.this.data) {
                                    tmpConvert.add(tmp.get("c0").asText());
                                }
                                TreeSet<String> set = new TreeSet<String>(tmpConvert);

                                // A new adapter is built because the old one was created with a
                                // separate list.
                                mAdapterReference = new ArrayAdapter<String>(getActivity(),
                                        R.layout.simple_dropdown_item_1line_custom, new ArrayList<String>(set));
                                txb_reference.setAdapter(mAdapterReference);
                                mAdapterReference.notifyDataSetChanged();
                            }

                        } catch (Exception ex) {
                            optimus.AddError("Product_Free_Action_Add_Fragment onNext", ex.getMessage(), ex);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The throwable is wrapped so it can be logged through the same AddError
                        // call as other failures.
                        Exception ex = new Exception(throwable.getMessage());
                        optimus.AddError("Product_Free_Action_Add_Fragment Throwable", ex.getMessage(), ex);
                    }
                });

        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Add_Fragment GET_Reference", ex.getMessage(), ex);
        }
    }

    /**
     * The pages are the pager's own child views from the layout. instantiateItem returns the
     * existing child instead of adding a view, and the page count is the child count.
     */
    class viewPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Reads the fragment's documents field on every call. getItem and getItemId both return the
     * position.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        public ImageAdapter(Context localContext) {
            context = localContext;
            mInflater = LayoutInflater.from(localContext);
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

        public View getView(final int position, View chechkConvertView, ViewGroup parent) {
            // A fresh cell is inflated on each call. The stored bytes are decoded and scaled to a
            // 120 by 120 thumbnail without filtering.
            View convertView = mInflater.inflate(R.layout.photo_template, parent, false);
            try {
                byte[] bytes = documents.get(position).image;
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Bitmap ThumbImage = Bitmap.createScaledBitmap(bmp, 120, 120, false);

                ((ImageView) convertView.findViewById(R.id.img_photo)).setImageBitmap(ThumbImage);
                // The position stored here is what the click and long-click handlers use to find
                // the document.
                convertView.findViewById(R.id.img_photo).setTag(position);

                convertView.findViewById(R.id.img_photo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        try {
                            Bundle bundle = new Bundle();
                            // The full image bytes, not the thumbnail, go to ImageDialogFragment.
                            bundle.putByteArray("data", documents.get((int) view.getTag()).image);
                            ImageDialogFragment dialogFragment = ImageDialogFragment.newInstance();
                            dialogFragment.setArguments(bundle);
                            dialogFragment.show(getFragmentManager(), "imageDialogFragment");

                        } catch (Exception ex) {
                            optimus.AddError("Product_Free_Action_Add_Fragment getView", ex.getMessage(), ex);
                        }
                    }
                });

                convertView.findViewById(R.id.img_photo).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Removes the document by position and redraws. When form.documents refers
                        // to this same list, as onActivityResult and bindData set it up, the
                        // removal shows there too.
                        documents.remove((int) (view.getTag()));
                        bindPhotos();
                        return true;
                    }
                });

            } catch (Exception ex) {
                optimus.AddError("Product_Free_Action_Add_Fragment getView", ex.getMessage(), ex);
            }
            return convertView;
        }
    }

    /**
     * mType selects the target: 0 is an ordinary product's price, 1 its value, and 3 a free
     * product's value.
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;
        private int mType;

        public CustomTextWatcher(EditText mEditText, int type) {
            this.mEditText = mEditText;
            this.mType = type;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            try {
                // The tag set in bindProducts is a Long product_id, and it picks the list entry to
                // update.
                Long ID = (Long) mEditText.getTag();
                // Text is parsed as a double. Typing "12.5" sets 12.5 on the first matching entry.
                // Empty or non-numeric text throws inside the loop, is logged, and leaves the
                // stored number unchanged.
                if (mType == 0 || mType == 1) {
                    for (int i = 0; i < products.size(); i++) {
                        if (products.get(i).get("product_id").asLong() == ID) {
                            if (mType == 0)
                                ((ObjectNode) products.get(i)).put("price", Double.parseDouble(mEditText.getText().toString()));
                            if (mType == 1)
                                ((ObjectNode) products.get(i)).put("value", Double.parseDouble(mEditText.getText().toString()));
                            break;
                        }
                    }
                    ((ObjectNode) optimus.getForm().data).put("products", products);
                    optimus.setForm(optimus.getForm());
                }

                // Free values are stored as doubles here, although a reference pick first stores
                // them as longs.
                if (mType == 3) {
                    for (int i = 0; i < products_free.size(); i++) {
                        if (products_free.get(i).get("product_id").asLong() == ID) {
                            ((ObjectNode) products_free.get(i)).put("value", Double.parseDouble(mEditText.getText().toString()));
                            break;
                        }
                    }
                    ((ObjectNode) optimus.getForm().data).put("products_free", products_free);
                    optimus.setForm(optimus.getForm());
                }

            } catch (Exception ex) {
                optimus.AddError("Product_Free_Action_Add_Fragment CustomTextWatcher", ex.getMessage(), ex);
            }
        }
    }
}
