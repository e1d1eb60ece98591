/*
 * Runs a dialog screen that records a placement check for the open visit: a placement type,
 * category and competition picked from spinners, a note, and "before" and "after" photo sets. The
 * screen keeps its progress in the shared form object reached through optimus.getForm().
 * onViewCreated fills the spinners from DL_Additional, wires the photo buttons and then calls
 * bindData, which either restores a stored form or starts a new one. Camera and gallery results
 * come back through onActivityResult, which adds a Document to the matching list and rewrites its
 * id array in the form. Spinner changes call find_planogram to show a matching planogram, and save
 * checks both photo lists before calling DL_Forms.AddOrUpdate.
 */
package ba.optimus.fragments.deliveryplaces;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Planograms;
import ba.optimus.fragments.planogram.PlanogramFragment;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Document;
import ba.optimus.models.Form;
import ba.optimus.models.Visit;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Date;

/**
 * The dialog style is set in onCreate, and the layout is inflated in onCreateView; all wiring
 * happens in onViewCreated.
 */
public class PlacementStateAddFragment extends BaseDialogFragment {



    /**
     * Adapters are kept as fields so bindData can tell whether a spinner has been filled (a null
     * adapter skips restoring that selection).
     */
    SearchableSpinnerAdapter adapter_placement_category;
    SearchableSpinnerAdapter adapter_type;
    SearchableSpinnerAdapter adapter_competitions;
    EditText txb_note;
    /**
     * Stamped on a new form as option_id and compared in bindData to decide whether the current
     * shared form belongs to this screen.
     */
    long OptionID = 65L;

    /**
     * Target file for the camera capture; it must survive until onActivityResult, so it is written
     * to and read back from the saved instance state.
     */
    Uri fileUri;
    public Fragment fragment;



    SearchableSpinner sp_competitions;
    SearchableSpinner sp_placement_type;
    SearchableSpinner sp_placement_category;

    /**
     * Each list holds the rows behind one spinner, and bindData scans it by id to find the
     * position to reselect.
     */
    ArrayList<SpinnerItem> placement_category_items = new ArrayList<>();
    ArrayList<SpinnerItem> type_items = new ArrayList<>();
    ArrayList<SpinnerItem> competition_items = new ArrayList<>();

    GridView grid_before, grid_after;
    /**
     * Photos taken or picked for each side; save needs at least one in each, and their Name fields
     * are parsed as long ids for the form JSON.
     */
    public ArrayList<Document> documents_before = new ArrayList<Document>();
    public ArrayList<Document> documents_after = new ArrayList<Document>();

    /**
     * Set to true only after a successful save; onDestroy reads it to decide between the close
     * check and clearing the form.
     */
    public Boolean is_updated=false;


    /**
     * Position captured once in onViewCreated with degrees scaled by 10^7, then copied into the
     * new form's start_location.
     */
    Long latitude, longitude;
    float accuracy;
    String provider;

    public static PlacementStateAddFragment newInstance() {
        return new PlacementStateAddFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BaseDialogFragment.STYLE_NORMAL, R.style.OptimusDialogTheme);
        // Restores the camera target after the fragment is recreated, for example when the system
        // tears the screen down while the camera app is open.
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a camera result arriving after recreation would find fileUri null and
        // create_document_from_media would get no file.
        outState.putParcelable("fileUri", fileUri);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cardview_placement_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {


            // The visit-in-progress panel is looked up by tag first, so a restored fragment
            // manager does not get a second copy.
            FragmentManager fm = getChildFragmentManager();
            Fragment fragment = (VisitInProgressFragment) fm.findFragmentByTag("visitInProgressFragment");
            if (fragment == null) {
                fragment = new VisitInProgressFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.detailsContainer, fragment, "visitInProgressFragment");
                ft.commit();
                // Runs the add at once so the child is attached before the rest of this method
                // continues.
                fm.executePendingTransactions();
            }

            ((TextView) getView().findViewById(R.id.header_text_main)).setText(R.string.customer_placement);
            getView().findViewById(R.id.btn_picture_timing).setVisibility(View.GONE);


            txb_note=(EditText)getView().findViewById(R.id.txb_note);

            sp_placement_type = (SearchableSpinner) getView().findViewById(R.id.sp_placement_type);
            sp_placement_type.setTitle(getString(R.string.placement_type));


            sp_placement_category = (SearchableSpinner) getView().findViewById(R.id.sp_placement_category);
            sp_placement_category.setTitle(getString(R.string.placement_category));

            sp_competitions = (SearchableSpinner) getView().findViewById(R.id.sp_placement_delivery_place);
            sp_competitions.setTitle(getString(R.string.placement_competition));

            grid_before = (GridView) getView().findViewById(R.id.grid_before);
            grid_after= (GridView) getView().findViewById(R.id.grid_after);

            // Type list layout: a leading "choose" entry with id 10, the database rows, then fixed
            // entries with ids 5, 6 and 0.
            Cursor c = DL_Additional.Get_Placement_Types();

            type_items = new ArrayList<>();
            type_items.add(new SpinnerItem((long) 10, getString(R.string.choose), ""));

            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex("name"));

                // If the stored name matches a string resource, its translation is shown; when
                // getIdentifier finds nothing it returns 0, getString(0) throws, and the catch
                // leaves the raw name in place.
                try {
                    name = getString(getResources().getIdentifier(c.getString(c.getColumnIndex("name")),
                            "string", getActivity().getPackageName()));
                } catch (Exception ex) {
                }

                type_items.add(new SpinnerItem(c.getLong(c.getColumnIndex("placement_type_id")),
                        name));
            }
            if(c != null)
                c.close();

            type_items.add(new SpinnerItem((long) 5, getString(R.string.other), ""));
            type_items.add(new SpinnerItem((long) 6, getString(R.string.undefined), ""));
            type_items.add(new SpinnerItem((long) 0, getString(R.string.without_placement), ""));

            adapter_type = new SearchableSpinnerAdapter(getActivity(), type_items);
            sp_placement_type.setAdapter(adapter_type);

            // The listener is registered from a posted runnable, which runs only after this method
            // returns, so the setSelection calls made by bindData below happen while no listener
            // is attached.
            sp_placement_type.post(new Runnable() {
                @Override
                public void run() {
                    sp_placement_type.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                            find_planogram();
                        }

                        @Override
                        public void onNothingSelected(android.widget.AdapterView<?> parent) {

                        }
                    });
                }
            });

            // Categories start with a "-" entry of id 0, which is the first selection and the
            // category id used by the first bind_competitions call.
            Cursor categories = DL_Additional.Get_Delivery_Placement_Categories("");
            placement_category_items = new ArrayList<>();
            placement_category_items.add(new SpinnerItem((long) 0, "-", ""));
            while (categories.moveToNext()) {
                placement_category_items.add(new SpinnerItem(categories.getLong(categories.getColumnIndex("category_id")),
                        categories.getString(categories.getColumnIndex("name")),
                        categories.getString(categories.getColumnIndex("code"))));
            }
            if(categories != null)
                categories.close();

            adapter_placement_category = new SearchableSpinnerAdapter(getActivity(), placement_category_items);
            sp_placement_category.setAdapter(adapter_placement_category);

            sp_placement_category.post(new Runnable() {
                @Override
                public void run() {
                    sp_placement_category.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // The competition list is rebuilt for the new category only while
                                // the category spinner is enabled; the planogram is looked up
                                // again either way.
                                if(sp_placement_category.isEnabled())
                                    bind_competitions();
                                find_planogram();
                            } catch (Exception ex) {
                                optimus.AddError("PlacementStateAddFragment sp_placement_category", ex.getMessage(), ex);
                            }
                        }

                        @Override
                        public void onNothingSelected(android.widget.AdapterView<?> parent) {
                        }
                    });
                }
            });


            // Fills the competition spinner for the initially selected category (the id 0 "-"
            // entry) before bindData tries to restore a stored competition.
            bind_competitions();


            // Before photos use request codes 100 (gallery) and 300 (camera); the after button
            // below uses 200 and 400, and onActivityResult routes by these codes.
            getView().findViewById(R.id.btn_before).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try{
                        final Dialog tempDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        tempDialog.setContentView(R.layout.dialog_call_camera);
                        tempDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        tempDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        tempDialog.setCancelable(true);


                        // When the user setting forbids gallery photos, only the camera button
                        // stays visible in the chooser.
                        if(optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN) tempDialog.findViewById(R.id.btn_gallery).setVisibility(View.GONE);

                        tempDialog.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // The picked image comes back as data.getData() in
                                // onActivityResult; no file uri is prepared for this path.
                                startActivityForResult(photoPickerIntent, 100);
                                tempDialog.dismiss();
                            }
                        });

                        tempDialog.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // A new output file is created before each capture and kept in
                                // fileUri, because the camera returns no uri of its own for
                                // EXTRA_OUTPUT captures.
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(intent, 300);
                                tempDialog.dismiss();
                            }
                        });

                        tempDialog.show();
                    }catch(Exception ex){
                        optimus.AddError("PlacementStateAddFragment btn_before", ex.getMessage(), ex);
                    }
                }
            });


            // Same chooser as the before button, differing only in the request codes, so results
            // land in documents_after.
            getView().findViewById(R.id.btn_after).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try{
                        final Dialog tempDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        tempDialog.setContentView(R.layout.dialog_call_camera);
                        tempDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        tempDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        tempDialog.setCancelable(true);


                        if(optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN) tempDialog.findViewById(R.id.btn_gallery).setVisibility(View.GONE);

                        tempDialog.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(photoPickerIntent, 200);
                                tempDialog.dismiss();
                            }
                        });

                        tempDialog.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(intent, 400);
                                tempDialog.dismiss();
                            }
                        });

                        tempDialog.show();
                    }catch(Exception ex){
                        optimus.AddError("PlacementStateAddFragment btn_after", ex.getMessage(), ex);
                    }
                }
            });

            // The first toolbar button is shown here and acts as the save action.
            getView().findViewById(R.id.btn_toolbar_menu_1).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_toolbar_menu_1).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    save();
                }
            });

            Long unix = new Date().getTime();
            // Degrees are stored as whole numbers scaled by 10^7; for example, a latitude of
            // 43.8563 becomes 438563000, and further digits are cut off by the long cast.
            latitude = (long) (optimus.get_current_location().getLatitude() * 10000000);
            longitude = (long) (optimus.get_current_location().getLongitude() * 10000000);
            accuracy = optimus.get_current_location().getAccuracy();
            provider = optimus.get_current_location().getProvider();



            // bindData runs before the photo grids are bound so that photos restored from a stored
            // form show at once; bindTimers comes last and opens the visit editor when no visit
            // exists.
            bindData();
            bindPhotos(1);
            bindPhotos(2);
            bindTimers();


            // When the visit editor opened by bindTimers starts a visit, the VISIT_STARTED event
            // lets bindData run again, now with a visit present, and create or restore the form.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        // Events can arrive after the fragment is detached; the isAdded check
                        // stops bindData from touching views that no longer exist.
                        if (!isAdded()) return;
                        EventData eventData = (EventData) o;
                        if (eventData.message == "VISIT_STARTED") {
                            bindData();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PlacementStateAddFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });




        } catch (Exception ex) {
            optimus.AddError("PlacementStateAddFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Camera results: 300 is a before photo and 400 an after photo, both read from
            // fileUri.
            if (requestCode == 300 || requestCode == 400) {
                if (resultCode == Activity.RESULT_OK) {

                    // The fourth argument is 1 here and 2 for gallery picks; the sixth is 103 for
                    // before photos and 104 for after photos, the same values bindData uses to
                    // load them back with DL_Documents.GET.
                    Document document = DL_Documents.create_document_from_media(fileUri,
                            optimus.getVisit() != null ? 9 : -1,
                            optimus.getVisit() != null ? optimus.getVisit().VisitID : -1,
                            1, 1,requestCode == 300 ? 103 : 104, "");

                    if (requestCode == 300) {
                        documents_before.add(document);
                        // The whole id array is rebuilt from the list on each addition, so the
                        // form always matches the list, including photos removed earlier.
                        ArrayNode ids = JsonNodeFactory.instance.arrayNode();
                        for (Document ds : documents_before)
                            ids.add(Long.parseLong(ds.Name));

                        ((ObjectNode) optimus.getForm().data).put("documents_before", ids);
                        // Passing the same form back to setForm stores the updated data through
                        // the shared holder.
                        optimus.setForm(optimus.getForm());
                    }

                    if (requestCode == 400) {
                        documents_after.add(document);
                        ArrayNode ids = JsonNodeFactory.instance.arrayNode();
                        for (Document ds : documents_after)
                            ids.add(Long.parseLong(ds.Name));

                        ((ObjectNode) optimus.getForm().data).put("documents_after", ids);
                        optimus.setForm(optimus.getForm());
                    }



                    bindPhotos(requestCode == 300 ? 1 : 2);
                }
            }

            // Gallery results: 100 is a before photo and 200 an after photo, taken from the
            // returned intent data.
            if (requestCode == 100 || requestCode == 200) {
                if (resultCode == Activity.RESULT_OK) {
                    Document document = DL_Documents.create_document_from_media(data.getData(),
                            optimus.getVisit() != null ? 9 : -1,
                            optimus.getVisit() != null ? optimus.getVisit().VisitID : -1,
                            2, 1, requestCode == 100 ? 103:104, "");

                    if (requestCode == 100) {
                        documents_before.add(document);
                        ArrayNode ids = JsonNodeFactory.instance.arrayNode();
                        for (Document ds : documents_before)
                            ids.add(Long.parseLong(ds.Name));

                        ((ObjectNode) optimus.getForm().data).put("documents_before", ids);
                        optimus.setForm(optimus.getForm());
                    }

                    if (requestCode == 200) {
                        documents_after.add(document);
                        ArrayNode ids = JsonNodeFactory.instance.arrayNode();
                        for (Document ds : documents_after)
                            ids.add(Long.parseLong(ds.Name));

                        ((ObjectNode) optimus.getForm().data).put("documents_after", ids);
                        optimus.setForm(optimus.getForm());
                    }
                    // Only the grid that changed is rebound; bindPhotos also refreshes the
                    // visibility of the photo area.
                    bindPhotos(requestCode == 100 ? 1:2);
                }
            }
        }
        catch(Exception ex){
            optimus.AddError("PlacementStateAddFragment onActivityResult", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // An unsaved screen that already holds photos goes through
            // Common.check_section_is_for_close; otherwise the shared form is cleared so the next
            // screen starts fresh.
            if(!is_updated &&( documents_before.size()>0 || documents_after.size()>0)){
                Common.check_section_is_for_close(getActivity(),this);
            }
            else
                optimus.setForm(null);
        } catch (Exception ex) {
            optimus.AddError("PlacementStateAddFragment onDestroy", ex.getMessage(), ex);
        }
    }


    /**
     * source 1 binds the before grid and 2 the after grid; any other value only updates the photo
     * area's visibility.
     */
    private void bindPhotos(int source){
        try {
            // A fresh copy without null entries is handed to the adapter, so the adapter never
            // shares the fragment's list.
            ArrayList<Document> before_array = new ArrayList<>();
            if(source==1){
                for (Document doc : documents_before)
                    if (doc != null) before_array.add(doc);
                // The adapter is created on the first call and afterwards only gets its item list
                // replaced and a change notification.
                if(grid_before.getAdapter()==null) {
                    grid_before.setAdapter(new ImageAdapter(getActivity(), before_array, source));
                }
                else{
                    ((ImageAdapter)grid_before.getAdapter()).items=before_array;
                    ((ImageAdapter)grid_before.getAdapter()).notifyDataSetChanged();
                }
            }
            if(source==2){
                for (Document doc : documents_after)
                    if (doc != null) before_array.add(doc);
                if(grid_after.getAdapter()==null) {
                    grid_after.setAdapter(new ImageAdapter(getActivity(), before_array, source));
                }
                else{
                    ((ImageAdapter)grid_after.getAdapter()).items=before_array;
                    ((ImageAdapter)grid_after.getAdapter()).notifyDataSetChanged();
                }
            }

            // The photo area is shown when either list has a photo, so deleting the last photo of
            // both sides hides it.
            if(documents_before.size()>0 || documents_after.size()>0)
                getView().findViewById(R.id.ll_photos).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.ll_photos).setVisibility(View.GONE);


        }
        catch(Exception ex){
            optimus.AddError("PlacementStateAddFragment bindPhotos", ex.getMessage(), ex);
        }
    }


    /**
     * Rebuilds the competition spinner for the selected category, picks the only real option when
     * there is one, and re-attaches the selection listener afterwards.
     */
    private void bind_competitions() {

        try {

            // The old listener is removed first, so swapping the adapter and selecting below
            // cannot call find_planogram through it.
            sp_competitions.setOnItemSelectedListener(null);

            competition_items = new ArrayList<>();
            competition_items.add(new SpinnerItem((long) 0, "-", ""));
            // Requires the category spinner to already have an adapter and a selection; bindData
            // relies on this list being built before it restores competition_id.
            Cursor c = DL_Additional.Get_Competitions("", ((SpinnerItem) sp_placement_category.getSelectedItem()).getId());


            // The list always starts with two fixed entries: id 0 and id -1.
            competition_items.add(new SpinnerItem((long) -1, "-","-"));
            while (c.moveToNext()) {
                competition_items.add(new SpinnerItem(c.getLong(c.getColumnIndex("competition_id")),
                        c.getString(c.getColumnIndex("name")),
                        c.getString(c.getColumnIndex("address"))));
            }
            if(c != null)
                c.close();

            adapter_competitions = new SearchableSpinnerAdapter(getActivity(), competition_items);
            sp_competitions.setAdapter(adapter_competitions);

            // A size of 2 means the query returned no rows; position 1, the id -1 entry, is then
            // selected instead of the id 0 entry.
            if(competition_items.size()==2)
                sp_competitions.setSelection(1);

            // Posted for the same reason as the type and category listeners: the selection made
            // above is not handled as a user change.
            sp_competitions.post(new Runnable() {
                @Override
                public void run() {
                    sp_competitions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            find_planogram();

                            // After a competition is picked, focus moves to the note field.
                            txb_note.requestFocus();

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            });
        } catch (Exception ex) {
            optimus.AddError("PlacementAddFragment bind_competitions", ex.getMessage(), ex);
        }
    }

    /**
     * Shows the planogram that matches the visit's item and option and the current competition,
     * category and type, or hides the planogram area when none has documents; does nothing without
     * an open visit.
     */
    private void find_planogram() {
        try {
            if (optimus.getVisit() != null) {

                // All three spinners must have a selected item; getSelectedItem returning null
                // would throw and end in the catch.
                Cursor item = DL_Planograms.GET(optimus.getVisit().ItemID, optimus.getVisit().OptionID,
                        ((SpinnerItem) sp_competitions.getSelectedItem()).getId(),
                        ((SpinnerItem) sp_placement_category.getSelectedItem()).getId(),
                        ((SpinnerItem)sp_placement_type.getSelectedItem()).getId());
                // Fall back to a planogram not bound to a competition
                if(item == null || !item.moveToFirst() ||
                optimus.mapperTemp.readTree(item.getString(item.getColumnIndex("documents"))).size() == 0) {
                    if (item != null)
                        item.close();
                    // The retry keeps the category and type but passes competition id 0.
                    item = DL_Planograms.GET(optimus.getVisit().ItemID, optimus.getVisit().OptionID, 0L,
                            ((SpinnerItem) sp_placement_category.getSelectedItem()).getId(),
                            ((SpinnerItem) sp_placement_type.getSelectedItem()).getId());
                }


                if (item != null && item.moveToFirst()) {
                    ArrayNode docs = (ArrayNode) optimus.mapperTemp.readTree(item.getString(item.getColumnIndex("documents")));
                    // The documents column is JSON parsed with optimus.mapperTemp; an empty array
                    // counts as no planogram and hides the area.
                    if (docs.size() > 0) {
                        getView().findViewById(R.id.detailsContainer_1).setVisibility(View.VISIBLE);

                        FragmentManager fm = getChildFragmentManager();
                        // A new PlanogramFragment replaces any earlier one in the container on
                        // each call, receiving the document array and the planogram row id.
                        PlanogramFragment fragment = new PlanogramFragment();
                        fragment.documents = docs;
                        fragment.id = item.getLong(item.getColumnIndex("id"));
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.detailsContainer_1, fragment, "planogramFragment");
                        ft.commit();
                        fm.executePendingTransactions();
                    } else
                        getView().findViewById(R.id.detailsContainer_1).setVisibility(View.GONE);
                } else
                    getView().findViewById(R.id.detailsContainer_1).setVisibility(View.GONE);

                item.close();
            }
        } catch (Exception ex) {
            optimus.AddError("PlacementStateAddFragment check_planogram", ex.getMessage(), ex);
        }
    }

    /**
     * When no visit is open, warns the user, places an empty Visit in the shared holder and opens
     * VisitEditFragment on top, with this fragment set as its mFragment.
     */
    private void bindTimers() {
        try {
            if (optimus.getVisit() == null) {
                Notifications.showNotification(getActivity(), "", getString(R.string.notification_no_open_visit), 2);

                optimus.setVisit(new Visit());
                VisitEditFragment fragment = VisitEditFragment.newInstance();
                fragment.mFragment = this;
                // Added to the back stack, so going back from the editor returns to this screen.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, "visitEditFragment").addToBackStack(null).commit();
            }
        }
        catch(Exception ex){
            optimus.AddError("PlacementStateAddFragment bindTimers", ex.getMessage(), ex);
        }
    }

    /**
     * Either restores a form saved by this screen into the views and photo lists, or, when the
     * current form is missing or belongs to another option, builds a new form and stores it with
     * setForm.
     */
    private void bindData() {
        try {
            // Without a visit nothing is bound; the VISIT_STARTED event calls this method again
            // once one exists.
            if (optimus.getVisit() == null) return;



            // A form is reused only when its option_id equals OptionID, so a form left by another
            // screen is replaced.
            if (optimus.getForm() != null && optimus.getForm().option_id == OptionID) {


                if(optimus.getForm().data.has("note")){
                    txb_note.setText(optimus.getForm().data.get("note").asText());
                }

                // Stored ids are loaded with DL_Documents.GET using 103 for before and 104 for
                // after, and ids that no longer resolve to a document are skipped.
                if (optimus.getForm().data.has("documents_before")) {

                    for (JsonNode j_doc : optimus.getForm().data.get("documents_before")) {
                        Document document = DL_Documents.GET(103L, j_doc.asText(), optimus.currentUser.id, optimus.getUser_2().account_id);
                        if (document != null)
                            documents_before.add(document);
                    }
                }

                if (optimus.getForm().data.has("documents_after")) {

                    for (JsonNode j_doc : optimus.getForm().data.get("documents_after")) {
                        Document document = DL_Documents.GET(104L, j_doc.asText(), optimus.currentUser.id, optimus.getUser_2().account_id);
                        if (document != null)
                            documents_after.add(document);
                    }
                }

                if (optimus.getForm().data.has("placement_category_id") && adapter_placement_category != null) {

                    // Finds the position of the stored id by linear scan; for example, with rows
                    // of ids 0, 12 and 15 and a stored id of 15 the index is 2, and an id not in
                    // the list leaves index equal to the size so no selection is made.
                    int index = 0;
                    for (SpinnerItem item : placement_category_items) {
                        if (item.getId() == optimus.getForm().data.get("placement_category_id").asInt())
                            break;
                        index++;
                    }

                    // The same scan is repeated below for type_id and competition_id against their
                    // own lists.
                    if (index < placement_category_items.size())
                        sp_placement_category.setSelection(index);

                }


                if (optimus.getForm().data.has("type_id") && adapter_type != null) {

                    int index = 0;
                    for (SpinnerItem item : type_items) {
                        if (item.getId() == optimus.getForm().data.get("type_id").asInt())
                            break;
                        index++;
                    }

                    if (index < type_items.size())
                        sp_placement_type.setSelection(index);

                }

                if (optimus.getForm().data.has("competition_id") && adapter_competitions != null) {

                    int index = 0;
                    for (SpinnerItem item : competition_items) {
                        if (item.getId() == optimus.getForm().data.get("competition_id").asInt())
                            break;
                        index++;
                    }

                    if (index < competition_items.size())
                        sp_competitions.setSelection(index);

                }

            }
            else{

                // A new form's data carries the visit's delivery place and client, with 0 or an
                // empty string when either is missing.
                ObjectNode data = JsonNodeFactory.instance.objectNode();
                data.put("id", 0);
                data.put("option_id", 18);
                data.put("object_id", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
                data.put("object_name", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : "");
                data.put("client_name", optimus.getVisit().client != null ? optimus.getVisit().client.Name : "");
                data.put("client_id", optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                // form_latitude and form_longitude are stored as raw degrees, while start_location
                // holds the 10^7-scaled values captured in onViewCreated.
                data.put("form_latitude", optimus.get_current_location().getLatitude());
                data.put("form_longitude", optimus.get_current_location().getLongitude());
                data.put("form_accuracy", optimus.get_current_location().getAccuracy());
                data.put("form_provider", optimus.get_current_location().getProvider());

                ObjectNode start_location = JsonNodeFactory.instance.objectNode();
                // The start time is taken now, in milliseconds since the epoch; save adds the
                // matching end_location.
                start_location.put("dt", new Date().getTime());
                start_location.put("latitude", latitude);
                start_location.put("longitude", longitude);
                start_location.put("accuracy", accuracy);
                start_location.put("provider", provider);

                data.put("start_location", start_location);


                // The form starts unsynced with form_id 0 and is tied to the visit's item and
                // option through for_item_id and for_option_id.
                Form form = new Form();
                form.account_id = optimus.getUser_2().account_id;
                form.active = true;
                form.data = data;
                form.doe = new Date().getTime();
                form.form_id = 0L;
                form.option_id = (int) OptionID;
                form.user_id = optimus.getUser_2().id;
                form.sync = false;

                form.for_option_id=optimus.getVisit().OptionID;
                form.for_item_id=optimus.getVisit().ItemID;

                optimus.setForm(form);

            }


        } catch (Exception ex) {
            optimus.AddError("PlacementStateAddFragment bindData", ex.getMessage(), ex);
        }
    }

    /**
     * Validates the photos, copies the screen state into the shared form, and writes it with
     * DL_Forms.AddOrUpdate, closing the screen on success.
     */
    private void save() {
        try {

            // Each side needs at least one photo; the first missing side is reported and nothing
            // is written.
            if (documents_before.size()==0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.placement_before_images_require), 2);
                return;
            }

            if (documents_after.size()==0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.placement_after_images_require), 2);
                return;
            }


            // The end position uses the same 10^7 scaling as start_location, read from the
            // location current at save time.
            ObjectNode end_location = JsonNodeFactory.instance.objectNode();
            end_location.put("dt", new Date().getTime());
            end_location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
            end_location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
            end_location.put("accuracy", optimus.get_current_location().getAccuracy());
            end_location.put("provider", optimus.get_current_location().getProvider());
            ((ObjectNode) optimus.getForm().data).put("end_location", end_location);



            ((ObjectNode) optimus.getForm().data).put("type_id", ((SpinnerItem) sp_placement_type.getSelectedItem()).getId());
            ((ObjectNode) optimus.getForm().data).put("type_name", ((SpinnerItem) sp_placement_type.getSelectedItem()).getName());
            ((ObjectNode) optimus.getForm().data).put("placement_category_id", ((SpinnerItem)  sp_placement_category.getSelectedItem()).getId());
            ((ObjectNode) optimus.getForm().data).put("placement_category_name", ((SpinnerItem) sp_placement_category.getSelectedItem()).getName());
            ((ObjectNode) optimus.getForm().data).put("competition_id", ((SpinnerItem) sp_competitions.getSelectedItem()).getId());
            ((ObjectNode) optimus.getForm().data).put("competition_name", ((SpinnerItem) sp_competitions.getSelectedItem()).getName());
            ((ObjectNode) optimus.getForm().data).put("note", txb_note.getText().toString());

            // The id arrays are rebuilt here as well, so deletions made through the grids are
            // reflected in the saved form.
            ArrayNode ids = JsonNodeFactory.instance.arrayNode();
            for (Document ds : documents_before)
                ids.add(Long.parseLong(ds.Name));

            ((ObjectNode) optimus.getForm().data).put("documents_before", ids);

            ids = JsonNodeFactory.instance.arrayNode();
            for (Document ds : documents_after)
                ids.add(Long.parseLong(ds.Name));

            ((ObjectNode) optimus.getForm().data).put("documents_after", ids);


            // The Document objects are added to the form's own document list, so AddOrUpdate
            // receives the photos along with the JSON.
            optimus.getForm().documents.addAll(documents_before);
            optimus.getForm().documents.addAll(documents_after);


            // A positive result is treated as success; zero or a negative value shows the failure
            // message and leaves the screen open.
            long result = DL_Forms.AddOrUpdate(optimus.getForm());
            if (result > 0) {
                is_updated=true;
                Notifications.showNotification(getActivity(), "",
                        getString(R.string.notification_data_saved),  0);
                // A saved placement locks the visit, and setVisit stores the change through the
                // shared holder.
                optimus.getVisit().Locked=true;
                optimus.setVisit(optimus.getVisit());
                // is_updated was set first, so the onDestroy triggered by leaving the screen
                // clears the form instead of running the close check.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else
                Notifications.showNotification(getActivity(), "",
                        getString(R.string.notification_data_save_failed), 1);


        } catch (Exception ex) {
            optimus.AddError("PlacementStateAddFragment save", ex.getMessage(), ex);
        }
    }


    /**
     * Backs one photo grid: shows each Document's image bytes as a thumbnail and lets a long press
     * delete the photo from the fragment list selected by mSource.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;
        private ArrayList<Document> items;
        private int mSource;

        /**
         * items is replaced directly by bindPhotos on later updates, followed by
         * notifyDataSetChanged.
         */
        public ImageAdapter(Context context, ArrayList<Document> items, int source) {
            this.context = context;
            this.items = items;
            this.mInflater = LayoutInflater.from(context);
            mSource = source;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position rather than the Document; the grid is only used for
            // display and long presses here.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // A new row is inflated for each call and convertView is not reused, so no old image
            // or tag can carry over to another position.
            convertView = mInflater.inflate(R.layout.item_thumbnail, parent, false);
            try {



                // Only documents with non-empty image bytes are loaded; Glide scales them to fit
                // within 240 by 240 pixels.
                if (items.get(position).image != null && items.get(position).image.length > 0) {

                    Glide.with(context)
                            .load(items.get(position).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into((ImageView) convertView.findViewById(R.id.img));
                }

                // Position and source are kept in the view tag so the long-press handler knows
                // which list and index to remove.
                Tag current_item = new Tag();
                current_item.position = position;
                current_item.source = mSource;
                convertView.findViewById(R.id.img).setTag(current_item);


                convertView.findViewById(R.id.img).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try{
                            final Tag sel_item = (Tag) v.getTag();
                            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            dialog.setContentView(R.layout.dialog_delete_question);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            dialog.setCancelable(false);

                            TextView question = (TextView) dialog.findViewById(R.id.title);
                            question.setText(R.string.delete_photo);

                            dialog.findViewById(R.id.btn_delete_item).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The stored position is the index in the adapter's null-free
                                    // copy, which lines up with the fragment list as long as that
                                    // list holds no null entries.
                                    if(sel_item.source==1){
                                        documents_before.remove(sel_item.position);
                                    }
                                    if(sel_item.source==2){
                                        documents_after.remove(sel_item.position);
                                    }

                                    // Rebinding the grid refreshes both the thumbnails and the
                                    // visibility of the photo area.
                                    bindPhotos(sel_item.source);

                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.btn_cancel_item).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();

                        }catch(Exception ex){
                            optimus.AddError("PlacementStateAddFragment getView setOnLongClickListener", ex.getMessage(), ex);
                        }
                        // Returns false, so the long press is not marked as consumed.
                        return false;
                    }
                });

            } catch (Exception ex) {
                optimus.AddError("PlacementStateAddFragment getView", ex.getMessage(), ex);
            }

            return convertView;
        }
    }

    /**
     * Carries a thumbnail's index and its grid source (1 before, 2 after) from getView to the
     * delete dialog.
     */
    private class Tag {
        public int position;

        public int source;
    }
}
