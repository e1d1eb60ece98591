/*
 * Shows a dialog form that records how a delivery place's space is split among entries, then saves
 * it as one form with photos and start/end locations. onViewCreated builds the toolbar and
 * spinners, restores inputs from jsonNode when it has content, and wires the buttons. Entries in
 * data come back from DeliveryPlacePlacementAddClientFragment through its back-reference and are
 * redrawn by bindData. Photos come back through onActivityResult into documents and are shown by
 * bindPhotos. The OK button checks the inputs, compares the entry total with the entered maximum
 * and, after any confirmation, writes the form through DL_Forms.AddOrUpdate.
 */
package ba.optimus.fragments.deliveryplaces;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.models.Document;
import ba.optimus.models.Form;
import ba.optimus.models.Visit;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Dialog fragment whose fields jsonNode, data and documents hold the form being built; child
 * fragments and the image adapter read and change them directly.
 */
public class DeliveryPlacePlacementAddFragment extends BaseDialogFragment {

    /**
     * Form payload filled on save; if it already has keys when the view is created, its max, note,
     * uom_id and category_id are copied back into the inputs.
     */
    public ObjectNode jsonNode;
    public AppCompatActivity activity;
    /**
     * Target file for a camera capture; it is kept in the saved instance state so the result can
     * still be read if the fragment is recreated while the camera app is open.
     */
    Uri fileUri;
    /**
     * Fragment that opened this one; bindTimers checks whether it is a
     * DeliveryPlacePlacementFragment to find the delivery place when no visit exists yet.
     */
    public Fragment fragment =null;
    LinearLayout ll_container;
    GridView grid_images;
    EditText txb_max, txb_note;
    /**
     * Entry objects, each keyed by competition_id and carrying a numeric "value"; bindData draws
     * them and the OK button sums their values against the maximum.
     */
    public ArrayNode data;
    /**
     * Photos attached to the form; onActivityResult appends to it and the image adapter's
     * long-click removes from it.
     */
    public ArrayList<Document> documents;
    ArrayList<SpinnerItem> uom_items = new ArrayList<SpinnerItem>();
    SearchableSpinner sp_values, sp_categories;
    SearchableSpinnerAdapter adapter_uom, adapter_categories;
    ArrayList<SpinnerItem> category_items = new ArrayList<SpinnerItem>();
    /**
     * Start location, captured once at the end of onViewCreated; latitude and longitude are
     * degrees scaled by 1E7 and truncated to long.
     */
    Long dt, latitude, longitude; float accuracy; String provider;

    public static DeliveryPlacePlacementAddFragment newInstance() {
        return new DeliveryPlacePlacementAddFragment();
    }

    /**
     * Creates the three containers empty so callers can set or fill them before the view exists
     * and no later code has to check them for null.
     */
    public DeliveryPlacePlacementAddFragment() {
        data = JsonNodeFactory.instance.arrayNode();
        documents = new  ArrayList<Document>();
        jsonNode = JsonNodeFactory.instance.objectNode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
        // On recreation only the camera file URI is restored; the entries and photos are not part
        // of the saved state.
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.placement_add_fragment_log, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        try {
            // Reuses the toolbar child fragment if a previous pass already added it under this
            // tag; executePendingTransactions runs the add at once instead of waiting for the next
            // frame.
            FragmentManager fm = getChildFragmentManager();
            VisitInProgressFragment visitInProgressFragment = (VisitInProgressFragment) fm.findFragmentByTag("visitInProgressFragment");
            if (visitInProgressFragment == null) {
                visitInProgressFragment = new VisitInProgressFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.frgm_toolbar, visitInProgressFragment, "visitInProgressFragment");
                ft.commit();
                fm.executePendingTransactions();
            }
            ((TextView) v.findViewById(R.id.toolbar_title)).setText(R.string.placementAdd_title);
            v.findViewById(R.id.btn_info).setVisibility(View.GONE);

            TextView txv_name = (TextView)getView().findViewById(R.id.txv_name);
            txb_max = (EditText) getView().findViewById(R.id.txb_max);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            sp_values = (SearchableSpinner) getView().findViewById(R.id.sp_values);
            sp_values.setTitle(getString(R.string.title_header_select_unit));
            sp_categories = (SearchableSpinner) getView().findViewById(R.id.sp_categories);
            sp_categories.setTitle(getString(R.string.title_header_select_categories));

            grid_images = (GridView) getView().findViewById(R.id.grid_images);

            // Populate UOMs
            uom_items = new ArrayList<SpinnerItem>();
            // Fixed uom choices; the first item is the default, and its id is saved as uom_id and
            // used to restore the selection.
            uom_items.add(new SpinnerItem((long)1, "kom", "-"));
            uom_items.add(new SpinnerItem((long)3, "m", "-"));
            uom_items.add(new SpinnerItem((long)21, "%", "-"));
            adapter_uom = new SearchableSpinnerAdapter(getActivity(), uom_items);
            sp_values.setAdapter(adapter_uom);

            // Populate categories
            Cursor cur = DL_Additional.Get_Delivery_Placement_Categories("");
            while (cur.moveToNext())
                category_items.add(new SpinnerItem(cur.getLong(cur.getColumnIndex("category_id")), cur.getString(cur.getColumnIndex("name")), cur.getString(cur.getColumnIndex("code"))));
            cur.close();
            adapter_categories = new SearchableSpinnerAdapter(getActivity(), category_items);
            sp_categories.setAdapter(adapter_categories);
            // Attaching the listener in a posted runnable delays it until after this method,
            // including the category restore below, has run.
            sp_categories.post(new Runnable() {
                @Override
                public void run() {
                    sp_categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Choosing a category discards every entry already in data and redraws
                            // the empty list, then moves focus to the maximum field with its text
                            // selected.
                            try {
                                txb_max.requestFocus();
                                txb_max.selectAll();
                                // reinitialize data
                                data = JsonNodeFactory.instance.arrayNode();
                                bindData();
                                // Show keyboard
                                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            } catch (Exception e) {
                                optimus.AddError("DeliveryPlacePlacementAddFragment sp_categories.post", e.getMessage(), e);
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                } });



            ll_container = (LinearLayout) getView().findViewById(R.id.ll_container);
            // Opens the entry editor for a new entry: an empty object with an empty "products"
            // array, the selected category id and a back-reference to this fragment, pushed on the
            // back stack.
            getView().findViewById(R.id.btn_add_position).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        DeliveryPlacePlacementAddClientFragment fragment = DeliveryPlacePlacementAddClientFragment.newInstance();
                        fragment.fragment = DeliveryPlacePlacementAddFragment.this;
                        fragment.CategoryID = ((SpinnerItem) sp_categories.getSelectedItem()).getId();

                        fragment.item = JsonNodeFactory.instance.objectNode();
                        fragment.item.put("products", JsonNodeFactory.instance.arrayNode());
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.container_modal, fragment, "deliveryPlacePlacementAddClientFragment").addToBackStack(null).commit();
                    } catch (Exception e) {
                        optimus.AddError("DeliveryPlacePlacementAddFragment btn_add_position", e.getMessage(), e);
                    }
                }
            });

            getView().findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen); //creating dialog
                        dialog.setContentView(R.layout.messagebox_photo);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(true);

                        // When the user flag forbids gallery photos, only the camera button stays
                        // visible in the chooser.
                        if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN) {
                            dialog.findViewById(R.id.btn_gallery).setVisibility(View.GONE);
                        }

                        dialog.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, 200);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v3) {
                                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                // The capture URI is created before the intent is sent and kept in
                                // a field, because the camera result arrives without it; request
                                // code 100 marks it for onActivityResult.
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(intent, 100);
                                dialog.dismiss();
                            }
                        });
                        dialog.show(); //showing dialog
                    } catch (Exception e) {
                        optimus.AddError("DeliveryPlacePlacementAddFragment btn_photo", e.getMessage(), e);
                    }
                }
            });

            getView().findViewById(R.id.btn_OK).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_OK).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    try {
                        // Checks run in this order and stop at the first failure: maximum is
                        // numeric and not zero, at least one entry, at least one photo, then a
                        // category with a non-zero id.
                        if(!Common.isNumeric(txb_max.getText()) || Double.parseDouble(txb_max.getText().toString()) == 0){
                            Notifications.showNotification(getActivity(), "", getString(R.string.warning_enter_value_greater_than_zero), 2);
                        }else {
                            if (data.size() == 0) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.warning_you_have_not_registered_any_user), 2);
                            } else if (documents.size() == 0) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.warning_you_have_not_take_photo), 2);
                            } else if (category_items.size() == 0 || ((SpinnerItem) sp_categories.getSelectedItem()).getId() == 0) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.warning_no_product_category_select), 2);
                            }else{

                                // Totals the "value" of every entry; asDouble gives 0 for an entry
                                // whose value is not numeric.
                                Double sum = 0.0;
                                for (int i = 0; i < data.size(); i++) {
                                    sum += data.get(i).get("value").asDouble();
                                }

                                // The difference is rounded to two decimals through DecimalFormat,
                                // and a comma is swapped for a dot because locales with a comma
                                // separator would break the parse. Example: max 10 and entries 4.5
                                // and 3 give diff 2.5; max 10 and sum 9.996 give "0.00", so diff 0
                                // and the form saves directly.
                                Double diff = Double.valueOf(new DecimalFormat("0.00").format(Double.parseDouble(txb_max.getText().toString()) - sum).replace(",", "."));

                                // if you exceed the max value
                                if (diff < 0) {
                                    Notifications.showNotification(getActivity(), "", getString(R.string.warning_max_value_place_you_have_passed), 2);
                                }
                                // if it is less than max, ask before adding the difference
                                else if (diff > 0) {
                                    // Non-cancellable yes/no dialog; "no" only closes it, so
                                    // nothing is saved and the user stays on the form.
                                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen); //creating dialog
                                    dialog.setContentView(R.layout.messagebox_yesno);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                    dialog.setCancelable(false);

                                    ((TextView) dialog.findViewById(R.id.title)).setText(R.string.warning_are_you_sure);
                                    ((TextView) dialog.findViewById(R.id.text)).setText(R.string.warning_max_value_place_you_have_not_passed);

                                    dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v3) {
                                            try {
                                                // add product for difference
                                                ObjectNode toAdd = JsonNodeFactory.instance.objectNode();
                                                // The filler entry uses competition_id 0 and -1 for
                                                // zone and position type, and takes the rounded diff
                                                // as its value, so after it is added the entries sum
                                                // to the maximum.
                                                toAdd.put("competition_id", 0);
                                                toAdd.put("competition_name", "-");
                                                toAdd.put("zone_id", -1);
                                                toAdd.put("zone_name", "-");
                                                toAdd.put("position_type_id", -1);
                                                toAdd.put("position_type_name", "-");
                                                toAdd.put("value", diff);
                                                toAdd.put("note", "");
                                                data.add(toAdd);

                                                // Category and uom are read from the spinners at
                                                // save time, not when chosen.
                                                jsonNode.put("category_id", ((SpinnerItem)sp_categories.getSelectedItem()).getId());
                                                jsonNode.put("category_name", ((SpinnerItem)sp_categories.getSelectedItem()).getName());
                                                jsonNode.put("uom_id", ((SpinnerItem) sp_values.getSelectedItem()).getId());
                                                jsonNode.put("uom_name", ((SpinnerItem) sp_values.getSelectedItem()).getName());
                                                jsonNode.put("max", Double.parseDouble(txb_max.getText().toString()));
                                                jsonNode.put("note", txb_note.getText().toString());
                                                ObjectNode location = JsonNodeFactory.instance.objectNode();
                                                // Start location from the fields captured when the
                                                // view was created.
                                                location.put("dt", dt);
                                                location.put("latitude", latitude);
                                                location.put("longitude", longitude);
                                                location.put("accuracy", accuracy);
                                                location.put("provider", provider);
                                                jsonNode.put("start_location", location);

                                                location = JsonNodeFactory.instance.objectNode();
                                                // End location is taken now, at save time, in the
                                                // same units as the start location.
                                                location.put("dt", System.currentTimeMillis());
                                                // Example: latitude 43.8563 times 1E7 is 438563000,
                                                // stored as a long with any further decimals cut
                                                // off.
                                                location.put("latitude", (long)(optimus.get_current_location().getLatitude() * 1E7));
                                                location.put("longitude", (long)(optimus.get_current_location().getLongitude() * 1E7));
                                                location.put("accuracy", optimus.get_current_location().getAccuracy());
                                                location.put("provider", optimus.get_current_location().getProvider());
                                                jsonNode.put("end_location", location);

                                                // The entries array is put into the payload as the
                                                // same node, so the filler entry added above is
                                                // included.
                                                jsonNode.put("data", data);

                                                Form form = new Form();
                                                form.account_id = optimus.getUser_2().account_id;
                                                form.user_id = optimus.getUser_2().id;
                                                form.data = jsonNode;
                                                form.documents = documents;
                                                // Reads the delivery place from the current visit;
                                                // bindTimers creates a visit when there is none.
                                                form.for_item_id = optimus.getVisit().delivery_place.DeliveryPlaceID;
                                                form.for_option_id = 18; // DeliveryPlaces
                                                form.option_id = 49; // DeliveryPlacePlacement
                                                form.doe = System.currentTimeMillis();
                                                // Every photo gets the form's timestamp as its name,
                                                // so all documents of one save share the same name.
                                                for (int i = 0; i < form.documents.size(); i++) {
                                                    form.documents.get(i).Name = java.lang.Long.toString(form.doe);
                                                }

                                                // A positive result counts as saved: the visit is
                                                // locked and stored again, data is emptied and the
                                                // fragment pops itself off the back stack.
                                                if (DL_Forms.AddOrUpdate(form) > 0) {
                                                    Notifications.showNotification(getActivity(), "", getString(R.string.info_your_form_successfully_saved), 0);
                                                    optimus.getVisit().Locked = true;
                                                    optimus.setVisit(optimus.getVisit());
                                                    // Emptying data before popping means onDestroy sees
                                                    // no entries and skips the close check.
                                                    data.removeAll();
                                                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                                                } else {
                                                    Notifications.hideLoading(getActivity());
                                                    Notifications.showNotification(getActivity(), "", getString(R.string.error_your_form_saving_error), 1);
                                                }
                                                dialog.dismiss();
                                            } catch (Exception e) {
                                                optimus.AddError("DeliveryPlacePlacementAddFragment", e.getMessage(), e);
                                            }
                                        }
                                    });
                                    dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show(); //showing dialog
                                }
                                // if it is equal to max, save directly
                                else {

                                    // Diff of exactly zero after rounding: saves with the same
                                    // steps as the confirmed path, but without a filler entry.
                                    jsonNode.put("category_id", ((SpinnerItem)sp_categories.getSelectedItem()).getId());
                                    jsonNode.put("category_name", ((SpinnerItem)sp_categories.getSelectedItem()).getName());
                                    jsonNode.put("uom_id", ((SpinnerItem) sp_values.getSelectedItem()).getId());
                                    jsonNode.put("uom_name", ((SpinnerItem) sp_values.getSelectedItem()).getName());
                                    jsonNode.put("max", Double.parseDouble(txb_max.getText().toString()));
                                    jsonNode.put("note", txb_note.getText().toString());
                                    ObjectNode location = JsonNodeFactory.instance.objectNode();
                                    location.put("dt", dt);
                                    location.put("latitude", latitude);
                                    location.put("longitude", longitude);
                                    location.put("accuracy", accuracy);
                                    location.put("provider", provider);
                                    jsonNode.put("start_location", location);

                                    location = JsonNodeFactory.instance.objectNode();
                                    location.put("dt", System.currentTimeMillis());
                                    location.put("latitude", (long)(optimus.get_current_location().getLatitude() * 1E7));
                                    location.put("longitude", (long)(optimus.get_current_location().getLongitude() * 1E7));
                                    location.put("accuracy", optimus.get_current_location().getAccuracy());
                                    location.put("provider", optimus.get_current_location().getProvider());
                                    jsonNode.put("end_location", location);

                                    jsonNode.put("data", data);

                                    Form form = new Form();
                                    form.account_id = optimus.getUser_2().account_id;
                                    form.user_id = optimus.getUser_2().id;
                                    form.data = jsonNode;
                                    form.documents = documents;
                                    form.for_item_id = optimus.getVisit().delivery_place.DeliveryPlaceID;
                                    form.for_option_id = 18; // DeliveryPlaces
                                    form.option_id = 49; // DeliveryPlacePlacement
                                    form.doe = System.currentTimeMillis();
                                    for (int i = 0; i < form.documents.size(); i++) {
                                        form.documents.get(i).Name = java.lang.Long.toString(form.doe);
                                    }

                                    if (DL_Forms.AddOrUpdate(form) > 0) {
                                        Notifications.showNotification(getActivity(), "", getString(R.string.info_your_form_successfully_saved), 0);
                                        optimus.getVisit().Locked = true;
                                        optimus.setVisit(optimus.getVisit());
                                        data.removeAll();
                                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                                    } else {
                                        Notifications.hideLoading(getActivity());
                                        Notifications.showNotification(getActivity(), "", getString(R.string.error_your_form_saving_error), 1);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        optimus.AddError("DeliveryPlacePlacementAddFragment btn_ok", e.getMessage(), e);
                    }
                }
            });

            // Restores the inputs only when jsonNode already has keys; the fresh object from the
            // constructor is empty, so a new form skips this.
            if(jsonNode!=null && jsonNode.size() > 0){
                txb_max.setText(jsonNode.get("max").asText());
                txb_note.setText(jsonNode.get("note").asText());
                // Selects the first uom whose id equals the saved uom_id; with no match the
                // default selection stays.
                for (int i = 0; i < sp_values.getCount(); i++) {
                    if (jsonNode.get("uom_id").asLong() == ((SpinnerItem) sp_values.getItemAtPosition(i)).getId()) {
                        sp_values.setSelection(i);
                        break;
                    }
                }
                // Searches category_items rather than the spinner; both hold the same items in the
                // same order because the adapter was built from this list.
                for (int i = 0; i < category_items.size(); i++) {
                    if (jsonNode.get("category_id").asLong() == category_items.get(i).getId()) {
                        sp_categories.setSelection(i);
                        break;
                    }
                }
            }

            // bindData runs before bindTimers, so the entries are drawn even if bindTimers then
            // opens the visit editor on top.
            bindData();
            bindTimers();

            // Captures the start location last, after the whole view has been set up.
            dt = System.currentTimeMillis();
            latitude = (long)(optimus.get_current_location().getLatitude() * 1E7);
            longitude = (long)(optimus.get_current_location().getLongitude() * 1E7);
            accuracy = optimus.get_current_location().getAccuracy();
            provider = optimus.get_current_location().getProvider();
        } catch (Exception e) {
            optimus.AddError("DeliveryPlacePlacementAddFragment", e.getMessage(), e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Request 100 is the camera result and reads the stored fileUri; a cancelled capture
            // adds nothing.
            if (requestCode == 100) {
                if (resultCode != getActivity().RESULT_OK) {
                    // capture cancelled
                } else {
                    // Without a current visit the second and third arguments are both -1;
                    // otherwise they are 9 and the visit's id.
                    Document document = DL_Documents.create_document_from_media(this.fileUri, optimus.getVisit() == null ? -1 : 9,  optimus.getVisit() == null ? -1 : optimus.getVisit().VisitID, 1, 1, 102, "");
                    documents.add(document);
                    bindPhotos();
                }
            }
            if (requestCode == 200) {
                if (resultCode != getActivity().RESULT_OK) {
                    // choose cancelled
                } else {
                    // Request 200 is the gallery result and takes the picked image URI from the
                    // returned intent.
                    Document document = DL_Documents.create_document_from_media(data.getData(), optimus.getVisit() == null ? -1 : 9, optimus.getVisit() == null ? -1 : optimus.getVisit().VisitID, 2, 1, 102, "");
                    documents.add(document);
                    bindPhotos();
                }
            }
        } catch (Exception e) {
            optimus.AddError("DeliveryPlacePlacementAddFragment onActivityResult", e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Only when entries are still in data, meaning no successful save emptied them, is the
            // fragment passed to Common.check_section_is_for_close.
            if (data.size() > 0) {
                Common.check_section_is_for_close(getActivity(), this);
            }
        } catch (Exception e) {
            optimus.AddError("DeliveryPlacePlacementAddFragment onDestroy", e.getMessage(), e);
        }
    }

    /**
     * Makes sure a visit exists: when none is current, it shows a notice, stores a new Visit and
     * opens VisitEditFragment over this fragment, with this fragment as its mFragment.
     */
    public void bindTimers() {
        try {
            if (optimus.getVisit() == null) {
                Notifications.showNotification(getActivity(), "", getString(R.string.info_your_form_saved_and_your_visit_start), 2);
                optimus.setVisit(new Visit());
                // The new visit gets its delivery place, client, ItemID and OptionID 18 only when
                // this fragment was opened from DeliveryPlacePlacementFragment and the delivery
                // place lookup finds a row.
                if (fragment instanceof DeliveryPlacePlacementFragment) {
                    DeliveryPlace delivery_place = DL_Clients.GetByDeliveryPlaceID(((DeliveryPlacePlacementFragment) fragment).DeliveryPlaceID);
                    if (delivery_place != null) {
                        optimus.getVisit().delivery_place = delivery_place;
                        optimus.getVisit().client = DL_Clients.GetByClientID(optimus.getVisit().delivery_place.ClientID);
                        optimus.getVisit().ItemID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                        optimus.getVisit().OptionID = 18;
                    }
                }

                VisitEditFragment fragment = VisitEditFragment.newInstance();
                fragment.mFragment = this;
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container_modal, fragment, "visitEditFragment").addToBackStack(null).commit();
            }
        }catch (final Exception e) {
            optimus.AddError("DeliveryPlacePlacementAddFragment bindTimers", e.getMessage(), e);
        }
    }

    /**
     * Redraws the photo grid from documents and shows the photos label only while at least one
     * photo exists.
     */
    public void bindPhotos() {
        try {
            // The adapter gets its own list copied from documents, so its item count changes only
            // when bindPhotos runs again.
            ArrayList<Document> adapter_docs = new ArrayList<Document>();
            for (Document doc : documents) {
                adapter_docs.add(doc);
            }
            // The first call creates the adapter; later calls swap its list and notify it, keeping
            // the same adapter on the grid.
            if (grid_images.getAdapter() == null) {
                grid_images.setAdapter(new ImageAdapter(getActivity(), adapter_docs));
            } else {
                ((ImageAdapter) grid_images.getAdapter()).items = adapter_docs;
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            }

            if (documents.size() > 0) {
                getView().findViewById(R.id.lbl_photos).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.lbl_photos).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            optimus.AddError("PlacementAddLogFragment bindPhotos", e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the entry rows from scratch: all child views are removed, then each entry adds a
     * row followed by a divider.
     */
    public void bindData() {

        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Removing the old rows first keeps a repeated call from adding the same entries
            // twice.
            ll_container.removeAllViews();
            for (int i=0; i < data.size(); i++) {
                View view = inflater.inflate(R.layout.fragment_deliveryplacements_item, ll_container, false);
                String title = data.get(i).get("competition_name").asText();

                ((TextView)view.findViewById(R.id.txv_category_name)).setText(title);

                // position_type_name wins when both names are present, and zone_name is shown only
                // when position_type_name is missing.
                if (data.get(i).has("position_type_name"))
                    ((TextView)view.findViewById(R.id.txv_position_type_or_zone_name)).setText(data.get(i).get("position_type_name").asText());
                else if (data.get(i).has("zone_name"))
                    ((TextView)view.findViewById(R.id.txv_position_type_or_zone_name)).setText(data.get(i).get("zone_name").asText());


                view.findViewById(R.id.btn_competitions_note).setVisibility(View.GONE);
                ((TextView)view.findViewById(R.id.lbl_note)).setText(getString(R.string.title_notes));

                view.findViewById(R.id.txv_product_name).setVisibility(View.GONE);
                ((EditText)view.findViewById(R.id.txb_value)).setText(data.get(i).get("value").asText());
                // The value field is tagged with the entry's competition_id; the text watcher uses
                // this tag to find the entry it updates.
                view.findViewById(R.id.txb_value).setTag(data.get(i).get("competition_id").asLong());
                // Two-letter badge from the name: "Acme" gives "Ac", while a one-letter or empty
                // name is shown unchanged.
                if(title.length() > 1) title = title.substring(0,2);
                ((TextView)view.findViewById(R.id.txv_competition_for_logo)).setText(title);

                // The row is tagged with the entry node itself, so a click hands the same object
                // in data to the editor, not a copy.
                view.setTag(data.get(i));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            DeliveryPlacePlacementAddClientFragment fragment = DeliveryPlacePlacementAddClientFragment.newInstance();
                            fragment.fragment = DeliveryPlacePlacementAddFragment.this;
                            // Unlike the add button, this path passes the existing entry and sets
                            // no CategoryID.
                            fragment.item = (ObjectNode) v.getTag();
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.container_modal, fragment, "deliveryPlacePlacementAddClientFragment").addToBackStack(null).commit();
                        } catch (Exception e) {
                            optimus.AddError("DeliveryPlacePlacementAddFragment setOnClickListener", e.getMessage(), e);
                        }
                    }
                });

                ((EditText)view.findViewById(R.id.txb_value)).addTextChangedListener(new CustomTextWatcher((EditText) view.findViewById(R.id.txb_value), 1));

                // Each row is followed by a divider, so the container holds two views per entry.
                ll_container.addView(view);
                ll_container.addView(inflater.inflate(R.layout.listview_divider, ll_container, false));
            }
        } catch (Exception e) {
            optimus.AddError("DeliveryPlacePlacementAddFragment bindData", e.getMessage(), e);
        }
    }

    /**
     * Grid adapter for photo thumbnails; a long press on a thumbnail asks for confirmation and
     * removes that photo from the fragment's documents.
     */
    private class ImageAdapter extends BaseAdapter {

        Context context;

        private ArrayList<Document> items;
        private LayoutInflater mInflater;

        public ImageAdapter(Context context, ArrayList<Document> items) {
            this.context = context;
            this.items = items;
            mInflater = LayoutInflater.from(this.context);
        }

        /**
         * Count comes from the adapter's own list, set by bindPhotos.
         */
        public int getCount() {
            return items.size();
        }

        /**
         * Returns the position as the item; callers get no Document from here.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new view on each call and ignores convertView, so each cell is built fresh.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = mInflater.inflate(R.layout.listview_item_file, parent, false);

            try {
                // Loads a thumbnail only when the image bytes are present and not empty, resized
                // with Glide to fit 240 by 240.
                if (items.get(position).image != null) {
                    if (items.get(position).image.length > 0) {
                        Glide.with(context)
                                .load(documents.get(position).image)
                                .apply(new RequestOptions().override(240, 240).fitCenter())
                                .into(((ImageView) convertView.findViewById(R.id.imv_document_file)));
                    }
                }

                // The position is stored on the image view so the long-click handler knows which
                // photo to remove.
                convertView.findViewById(R.id.imv_document_file).setTag(position);
                convertView.findViewById(R.id.imv_document_file).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            // The position is read from the tag when the press happens and
                            // captured as final for the dialog's buttons.
                            final int documentPosition = (int) v.getTag();
                            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen); //creating dialog
                            dialog.setContentView(R.layout.messagebox_yesno);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            dialog.setCancelable(false);

                            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.confirm_are_you_sure);

                            dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    // Removes the photo from the fragment's list by position, then
                                    // bindPhotos rebuilds the adapter's copy and the label.
                                    documents.remove(documentPosition);
                                    bindPhotos();
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show(); //showing dialog
                        } catch (Exception e) {
                            optimus.AddError("PlacementAddLogFragment getView setOnLongClickListener", e.getMessage(), e);
                        }
                        // Returning false leaves the long click unconsumed.
                        return false;
                    }
                });
            } catch (Exception e) {
                optimus.AddError("PlacementAddLogFragment getView", e.getMessage(), e);
            }
            return convertView;
        }
    }

    /**
     * Writes edits of an entry row's value field back into the matching entry in data; type 1 is
     * the only mode that writes.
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

        /**
         * All work happens after the text has changed; the other two callbacks do nothing.
         */
        public void afterTextChanged(Editable s) {
            try {
                // The tag is the competition_id set in bindData and is unboxed for the comparison
                // below.
                Long tag = (Long) mEditText.getTag();
                for (int i=0; i < data.size(); i++) {
                    // Only the first entry with a matching competition_id is updated, because the
                    // loop breaks on the first match even when mType is not 1.
                    if (data.get(i).get("competition_id").asLong() == tag) {
                        // Text that does not parse as a double, such as an empty field, throws;
                        // the error is logged and the stored value stays as it was.
                        if (mType == 1) {
                            ((ObjectNode)data.get(i)).put("value", Double.parseDouble(mEditText.getText().toString()));
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                optimus.AddError("DeliveryPlacePlacementAddFragment afterTextChanged", e.getMessage(), e);
            }
        }
    }
}
