/*
 * Builds a full-screen dialog that creates or edits either a location (option 31) or a distributor
 * (option 39), then stores it as a local form. onViewCreated reads ObjectID, ID and OptionID from
 * the arguments and wires the pager, map, autocomplete fields, type spinner and add buttons. Its
 * last step, bindData, starts the Load task, which fetches an existing record off the main thread
 * and fills the fields, the attribute and distributor rows, the photo grid and the map marker. The
 * attributes, distributors and documents collections are shared state: the add dialogs receive a
 * reference to this fragment, camera and gallery results append photos, long presses remove
 * entries, and save serializes all three into the form JSON. save validates against OptionID,
 * writes through DL_Forms.AddOrUpdate and pops the back stack on success.
 */
package ba.optimus.fragments.locations;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Distributors;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Locations;
import ba.optimus.fragments.attributes.Attributes_Add_Fragment;
import ba.optimus.fragments.distributors.Distributors_Add_Fragment;
import ba.optimus.fragments.documents.ImageDialogFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.Distributor;
import ba.optimus.models.Document;
import ba.optimus.models.Form;
import ba.optimus.models.Location;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class LocationEditFragment extends BaseDialogFragment {
    /**
     * Its pages are not created by an adapter; they are the ViewPager's own child views from the
     * layout (see viewPagerAdapter).
     */
    ViewPager viewPager;
    SpinnerAdapter adapter_type;
    SpinnerItem[] type_items;
    MapView mapView;
    /**
     * Stays null until setMap has run; save then falls back to 0 for latitude and longitude.
     */
    Marker marker;
    AutoCompleteTextView txb_name;
    EditText txb_description;
    EditText txb_code;
    EditText txb_address;
    EditText txb_city;
    EditText txb_state;
    EditText txb_country;
    EditText txb_telephone;
    EditText txb_mobile;
    EditText txb_emailaddress;
    EditText txb_website;
    EditText txb_id_number;
    /**
     * Its tag carries the chosen ClientID as a Long, or 0L after the text is cleared, and save
     * reads it for distributors.
     */
    AutoCompleteTextView txb_clients;
    SimpleCursorAdapter mAdapterClients;
    SimpleCursorAdapter mAdapterName;
    /**
     * Never assigned here; after a successful location save, a LocationViewFragment held here has
     * its bindData called so its screen shows the new values.
     */
    Fragment fragment;
    GridView grid_images;
    Switch chk_active;
    LinearLayout ll_attributes;
    LinearLayout ll_distributors;
    Spinner sp_type;

    public static LocationEditFragment newInstance() {
        return new LocationEditFragment();
    }

    /**
     * Form id sent as both "id" and form_id; stays 0 unless a positive ID argument is given.
     */
    Long ID = 0L;
    /**
     * 31 means location and 39 means distributor; it drives validation, loading, the JSON branch
     * and the document option passed to create_document_from_media.
     */
    Long OptionID = 31L;
    /**
     * Record to load and update; 0 means a new entry, for which Load returns null and the form
     * stays blank.
     */
    Long ObjectID = 0L;
    /**
     * Fallback marker position used when there is neither a GPS fix with positive accuracy nor
     * stored coordinates.
     */
    GeoPoint location = new GeoPoint(44.5, 17.5);
    /**
     * Target file for the camera capture; it is kept in the instance state so it survives the
     * fragment being recreated while the camera app is in front.
     */
    Uri fileUri;
    /**
     * Photos shown in the grid and sent on save; Load replaces the whole list with the record's
     * own list, and ImageAdapter always reads this field, so it sees the new list.
     */
    ArrayList<Document> documents = new ArrayList<>();
    /**
     * Each element is read for attribute_id, attribute_name and value_name; public so that code
     * outside this class, such as the add dialogs, can reach it.
     */
    public ArrayNode attributes = JsonNodeFactory.instance.arrayNode();
    /**
     * Each element is read for distributor_id and distributor_name; it is serialized only when
     * OptionID is 31.
     */
    public ArrayNode distributors = JsonNodeFactory.instance.arrayNode();
    /**
     * Set to true only after DL_Forms.AddOrUpdate reports success; onDestroy uses it to skip its
     * close check.
     */
    Boolean is_updated=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_Fullscreen);
        // Restores the camera target after recreation so a capture result that arrives afterwards
        // can still find the file.
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_edit, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Common.check_section_is_for_close runs only when the screen is left without a
            // successful save; failures are logged, not thrown.
            if(!is_updated) {
                Common.check_section_is_for_close(getActivity(), this);
            }
        } catch (Exception ex) {
            optimus.AddError("LocationEditFragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // An argument overrides a default only when it is positive, so a missing or zero value
            // keeps 0 for ObjectID and ID and 31 for OptionID.
            if(getArguments()!=null&&getArguments().getLong("ObjectID",0)>0){
                ObjectID=getArguments().getLong("ObjectID",0);
            }
            if(getArguments()!=null&&getArguments().getLong("ID",0)>0){
                ID=getArguments().getLong("ID",0);
            }
            if(getArguments()!=null&&getArguments().getLong("OptionID",0)>0){
                OptionID=getArguments().getLong("OptionID",0);
            }
            ((TextView)getView().findViewById(R.id.txt_toolbar_heading)).setText(R.string.label_location);
            getView().findViewById(R.id.btn_toolbar_options).setVisibility(View.GONE);

            viewPagerAdapter adapter =  new viewPagerAdapter();
            this.viewPager = getView().findViewById(R.id.view_pager);
            // viewPagerAdapter has no destroyItem, and PagerAdapter's default version throws. A
            // limit of 7 keeps every page of a layout with up to 8 pages alive, so the pager never
            // needs to destroy one; lowering it below the page count minus one would break paging.
            this.viewPager.setOffscreenPageLimit(7);
            this.viewPager.setAdapter(adapter);

            WormDotsIndicator wormDotsIndicator=getView().findViewById(R.id.worm_dots_indicator);
            wormDotsIndicator.setViewPager(this.viewPager);

            mapView =getView().findViewById(R.id.mapView);
            Common.setMapParameters(mapView);

            // Accuracy above 0 is taken as a real fix. Otherwise the 44.5/17.5 default stays, and
            // Load may replace it with stored coordinates before the final setMap.
            if(optimus.get_current_location().getAccuracy()>0){
                location=new GeoPoint(optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude());
            }

            txb_name = getView().findViewById(R.id.txb_name);
            txb_description = getView().findViewById(R.id.txb_description);
            txb_code = getView().findViewById(R.id.txb_code);
            txb_address = getView().findViewById(R.id.txb_address);
            txb_city = getView().findViewById(R.id.txb_city);
            txb_state = getView().findViewById(R.id.txb_state);
            txb_country= getView().findViewById(R.id.txb_country);
            txb_telephone= getView().findViewById(R.id.txb_telephone);
            txb_mobile= getView().findViewById(R.id.txb_mobile);
            txb_emailaddress= getView().findViewById(R.id.txb_emailaddress);
            txb_website= getView().findViewById(R.id.txb_website);
            txb_id_number= getView().findViewById(R.id.txb_id_number);
            txb_clients= getView().findViewById(R.id.txb_clients);
            ll_attributes= getView().findViewById(R.id.ll_attributes);
            ll_distributors= getView().findViewById(R.id.ll_distributors);
            chk_active = getView().findViewById(R.id.chk_active);

            grid_images = getView().findViewById(R.id.grid_images);

            sp_type = getView().findViewById(R.id.sp_placement_categories);

            mAdapterClients = new SimpleCursorAdapter(getActivity(), R.layout.rc_autocomplete_row, null, new String[]{"name", "code"}, new int[]{R.id.txt_name, R.id.txt_identifier}, 0);
            mAdapterClients.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Filters on the field's current trimmed text rather than the constraint
                        // argument; on an exception it logs and returns null, so the list gets no
                        // rows.
                        return DL_Clients.GET(txb_clients.getText().toString().trim());
                    } catch (Exception ex) {
                        optimus.AddError("LocationEditFragment mAdapterClients", ex.getMessage(), ex);
                        return null;
                    }
                }
            });
            mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        // Puts the name column into the field when a suggestion is picked; if the
                        // column is missing it puts an empty string instead of failing.
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                        return "";
                    }
                }
            });
            txb_clients.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.dropdown_background1));
            txb_clients.setAdapter(mAdapterClients);
            txb_clients.setThreshold(0);
            txb_clients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View view, int index, long id)
                {
                    try {
                        // id is the row id the cursor adapter reports for the picked suggestion;
                        // the client found by it supplies the ClientID kept in the tag for save.
                        Client client=DL_Clients.GET(id);
                        if(client!=null){
                            txb_clients.setTag(client.ClientID);
                        }
                    } catch (Exception ex) {
                        optimus.AddError("LocationEditFragment txb_client", ex.getMessage(), ex);
                    }
                }
            });
            txb_clients.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                }
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Clearing the field resets the tag to 0L, so save sends client_id 0 instead
                    // of a stale client; editing to other non-empty text keeps the old tag.
                    if (TextUtils.isEmpty(txb_clients.getText().toString())) {
                        txb_clients.setTag(0L);
                    }
                }
            });
            mAdapterName = new SimpleCursorAdapter(getActivity(), R.layout.rc_autocomplete_row, null, new String[]{"name", "code"}, new int[]{R.id.txt_name, R.id.txt_identifier}, 0);
            mAdapterName.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Suggests existing location names as the user types; there is no
                        // item-click handler, so picking one only copies the name text.
                        return DL_Clients.GET_Locations(txb_name.getText().toString().trim(),0L);
                    } catch (Exception ex) {
                        optimus.AddError("LocationEditFragment mAdapterName", ex.getMessage(), ex);
                        return null;
                    }
                }
            });
            mAdapterName.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                        return "";
                    }
                }
            });
            txb_name.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.dropdown_background1));
            txb_name.setAdapter(mAdapterName);
            txb_name.setThreshold(0);

            // The item ids match the OptionID values. save reads OptionID, not the selected
            // item, as option_id.
            type_items = new SpinnerItem[2];
            type_items[0] = new SpinnerItem(31L, getString(R.string.label_location));
            type_items[1] = new SpinnerItem(39L, getString(R.string.label_distributor));
            adapter_type = new SpinnerAdapter(getActivity(), R.layout.sp_item, type_items);
            sp_type.setAdapter(adapter_type);
            // The user cannot change the type. Only Load's setSelection moves it, and the listener
            // below then syncs OptionID and the client widgets to that position.
            sp_type.setEnabled(false);
            // The listener is attached in a Runnable posted to the main thread, so it is installed
            // only after the current setup work has finished.
            sp_type.post(new Runnable() {
                public void run() {
                    sp_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Position 0 (location) shows the ll_clients container and hides the
                            // client field, and position 1 (distributor) does the opposite. Each
                            // case also overwrites OptionID, so a selection decides which branch
                            // save takes.
                            switch (position) {
                                case 0:
                                    try {
                                        OptionID = 31L;
                                        txb_clients.setVisibility(View.INVISIBLE);
                                        getView().findViewById(R.id.ll_clients).setVisibility(View.VISIBLE);
                                    } catch (Exception ex) {
                                        optimus.AddError("LocationEditFragment sp_placement_categories", ex.getMessage(), ex);
                                    }
                                    break;
                                case 1:
                                    try {
                                        OptionID = 39L;
                                        txb_clients.setVisibility(View.VISIBLE);
                                        getView().findViewById(R.id.ll_clients).setVisibility(View.INVISIBLE);
                                    } catch (Exception ex) {
                                        optimus.AddError("LocationEditFragment sp_placement_categories", ex.getMessage(), ex);
                                    }
                                    break;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            });

            getView().findViewById(R.id.btn_distributor).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Moves to page 1 before opening the add dialog; the pages are the pager's
                        // layout children, in their layout order.
                        viewPager.setCurrentItem(1, true);

                        Distributors_Add_Fragment addFragment= Distributors_Add_Fragment.newInstance();
                        // The dialog gets a reference back to this fragment and is shown through
                        // the activity's fragment manager, not the child fragment manager.
                        addFragment.fragment=LocationEditFragment.this;
                        ObjectNode jsonObject = JsonNodeFactory.instance.objectNode();
                        addFragment.show(getActivity().getSupportFragmentManager(), "distributors_add_fragment");

                    } catch (Exception ex) {
                        optimus.AddError("LocationEditFragment btn_distributor", ex.getMessage(), ex);
                    }
                }
            });
            getView().findViewById(R.id.btn_distributors_list).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        viewPager.setCurrentItem(4, true);
                    } catch (Exception ex) {
                        optimus.AddError("LocationEditFragment btn_distributor", ex.getMessage(), ex);
                    }
                }
            });
            getView().findViewById(R.id.btn_attribute).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        viewPager.setCurrentItem(2, true);

                        Attributes_Add_Fragment addFragment= Attributes_Add_Fragment.newInstance();
                        addFragment.fragment=LocationEditFragment.this;
                        // Each open starts from a new empty item, so nothing from an earlier add
                        // carries over.
                        addFragment.item = JsonNodeFactory.instance.objectNode();
                        addFragment.option_id=31L;
                        addFragment.show(getActivity().getSupportFragmentManager(), "attributes_add_fragment");

                    } catch (Exception ex) {
                        optimus.AddError("LocationEditFragment btn_attribute", ex.getMessage(), ex);
                    }
                }
            });
            getView().findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        viewPager.setCurrentItem(3, true);

                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_select_picture_type);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // setting the background color

                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                        dialog.setCancelable(true);

                        // The gallery button is hidden for users with this flag; the camera button
                        // always stays available.
                        if(optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN){
                            dialog.findViewById(R.id.btn_gallery).setVisibility(View.GONE);
                        }

                        dialog.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // Request code 200 marks a gallery pick; onActivityResult reads
                                // the chosen image URI from the returned intent.
                                startActivityForResult(intent, 200);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // fileUri is set before launching so that the request-code-100
                                // branch of onActivityResult can read the file the camera wrote
                                // to.
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(takePictureIntent, 100);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception ex) {
                        optimus.AddError("LocationEditFragment btn_photo", ex.getMessage(), ex);
                    }
                }
            });
            getView().findViewById(R.id.btn_toolbar_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_toolbar_save).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    save();
                }
            });

            // Runs last so every view field is already looked up before Load's onPreExecute and
            // onPostExecute touch them.
            bindData();
        } catch (Exception ex) {
            optimus.AddError("LocationEditFragment onViewCreated", ex.getMessage(), ex);
        }
    }
    private void bindData() {
        try {
            // The thread-pool executor lets the load run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            new Load().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            optimus.AddError("LocationEditFragment bindData", ex.getMessage(), ex);
        }
    }
    public void bindAttributes(){
        try {
            LayoutInflater l = LayoutInflater.from(getActivity());

            // Rebuilds from scratch on each call, so calling again after an add or a removal does
            // not duplicate rows.
            ll_attributes.removeAllViews();

            for (JsonNode item : attributes) {
                View view = l.inflate(R.layout.rc_attribute, ll_attributes, false);
                // JsonNode.get returns null for a missing key, so an element without
                // attribute_name or value_name throws here; the outer catch logs it and the
                // remaining rows are not drawn.
                String attribute_name=item.get("attribute_name").asText();
                ((TextView) view.findViewById(R.id.lbl_name)).setText(attribute_name);
                ((TextView) view.findViewById(R.id.lbl_value)).setText(item.get("value_name").asText());
                // Initials are the first two characters, for example "Color" gives "Co"; a name of
                // one character or none is shown unchanged.
                if(attribute_name.length()>1){
                    attribute_name=attribute_name.substring(0,2);
                }
                ((TextView) view.findViewById(R.id.txt_initials)).setText(attribute_name);

                view.setTag(item);

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try{
                            // The tag holds the element itself. The first element with the same
                            // attribute_id is removed, so with duplicate ids each long press
                            // removes one of them, and the list is redrawn.
                            ObjectNode rc_item=(ObjectNode)v.getTag();

                            for(int i=0;i<attributes.size();i++){
                                if(attributes.get(i).get("attribute_id").asLong()==rc_item.get("attribute_id").asLong()){
                                    attributes.remove(i);
                                    break;
                                }
                            }
                            bindAttributes();
                        }
                        catch (Exception ex){
                            optimus.AddError("LocationEditFragment", ex.getMessage(), ex);
                        }
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });

                ll_attributes.addView(view);
                // A divider follows every row, including the last one.
                View div = l.inflate(R.layout.rc_divider, ll_attributes, false);
                ll_attributes.addView(div);
            }
        } catch (Exception ex) {
            optimus.AddError("LocationEditFragment", ex.getMessage(), ex);
        }
    }
    public void bindDistributors(){
        try {
            LayoutInflater l = LayoutInflater.from(getActivity());

            ll_distributors.removeAllViews();

            for (JsonNode item : distributors) {
                // Reuses the attribute row layout; lbl_value is not filled for distributors.
                View view = l.inflate(R.layout.rc_attribute, ll_distributors, false);
                String distributor_name=item.get("distributor_name").asText();
                ((TextView) view.findViewById(R.id.lbl_name)).setText(distributor_name);
                if(distributor_name.length()>1){
                    distributor_name=distributor_name.substring(0,2);
                }
                ((TextView) view.findViewById(R.id.txt_initials)).setText(distributor_name);

                view.setTag(item);

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try{
                            ObjectNode rc_item=(ObjectNode)v.getTag();

                            for(int i=0;i<distributors.size();i++){
                                // Matches on distributor_id and removes only the first match, then
                                // rebuilds the rows from the remaining array.
                                if(distributors.get(i).get("distributor_id").asLong()==rc_item.get("distributor_id").asLong()){
                                    distributors.remove(i);
                                    break;
                                }
                            }
                            bindDistributors();
                        }
                        catch (Exception ex){
                            optimus.AddError("LocationEditFragment", ex.getMessage(), ex);
                        }
                        return true;
                    }
                });

                ll_distributors.addView(view);
                View div = l.inflate(R.layout.rc_divider, ll_distributors, false);
                ll_distributors.addView(div);
            }
        } catch (Exception ex) {
            optimus.AddError("LocationEditFragment", ex.getMessage(), ex);
        }
    }
    public void bindPhotos() {
        try {
            // The adapter is created once; later calls only notify it, and because getCount reads
            // the documents field each time, both appended photos and a list replaced by Load
            // appear.
            if (grid_images.getAdapter() == null) {
                ImageAdapter adapter = new ImageAdapter(getActivity());
                grid_images.setAdapter(adapter);
            } else {
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            }
        } catch (Exception ex) {
            optimus.AddError("LocationEditFragment bindPhotos", ex.getMessage(), ex);
        }
    }
    private void setMap() {
        try {
            // Removes every overlay, including any earlier marker, so repeated calls from
            // onPreExecute and onPostExecute leave one marker.
            mapView.getOverlays().clear();

            marker=new Marker(mapView);
            marker.setPosition(location);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setIcon(getResources().getDrawable(R.drawable.ic_map_marker));
            // Dragging ends with the new point written to location; save reads the marker's own
            // position, so both agree after a drag.
            marker.setDraggable(true);
            marker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                @Override
                public void onMarkerDrag(Marker marker) {

                }
                @Override
                public void onMarkerDragEnd(Marker marker) {
                    location=new GeoPoint(marker.getPosition().getLatitude(),marker.getPosition().getLongitude());
                }
                @Override
                public void onMarkerDragStart(Marker marker) {

                }
            });

            mapView.getOverlays().add(marker);
            mapView.getController().setCenter(marker.getPosition());
            // Zoom 11 is applied on every call, also resetting any zoom the user set earlier.
            mapView.getController().setZoom(11);
            mapView.invalidate();
        } catch (Exception ex) {
            optimus.AddError("LocationEditFragment setMap", ex.getMessage(), ex);
        }
    }
    private int attributeCount(Long optionId) throws Exception {
        // Counts the attributes defined for the option; the finally block closes the cursor even
        // when getCount throws, and a null cursor throws into save's catch.
        Cursor cursor = DL_Additional.GET_Attributes(optionId);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
    private void save() {
        try {
            // Checks run in order and only the first failure is shown, with type 2. Apart from the
            // name, each rule applies only to locations (OptionID 31).
            if (TextUtils.isEmpty(txb_name.getText())) {
                Notifications.showNotification(getActivity(), "",getString(R.string.message_name_required), 2);
            }
            else if(OptionID==31L&&distributors.size()==0){
                Notifications.showNotification(getActivity(), "",getString(R.string.message_location_distributors_required), 2);
            }
            else if (OptionID==31L&&TextUtils.isEmpty(txb_id_number.getText())) {
                Notifications.showNotification(getActivity(), "",getString(R.string.message_location_id_number_required), 2);
            }
            else if (OptionID==31L&&documents.size()==0) {
                Notifications.showNotification(getActivity(), "",getString(R.string.message_location_photo_required), 2);
            }
            else if(OptionID==31L&&attributes.size()<attributeCount(OptionID)){
                Notifications.showNotification(getActivity(), "",getString(R.string.message_attributes_required), 2);
            }
            else{
                JsonNodeFactory jsonNodeFactory = JsonNodeFactory.instance;
                ObjectNode objectNode = jsonNodeFactory.objectNode();
                objectNode.put("id", ID);
                objectNode.put("object_id", ObjectID);
                objectNode.put("name", txb_name.getText().toString());
                objectNode.put("description", txb_description.getText().toString());
                objectNode.put("code", txb_code.getText().toString());
                objectNode.put("address", txb_address.getText().toString());
                objectNode.put("city", txb_city.getText().toString());
                objectNode.put("state", txb_state.getText().toString());
                objectNode.put("country", txb_country.getText().toString());
                objectNode.put("telephone", txb_telephone.getText().toString());
                objectNode.put("mobile", txb_mobile.getText().toString());
                objectNode.put("email_address", txb_emailaddress.getText().toString());
                objectNode.put("id_number", txb_id_number.getText().toString());
                objectNode.put("website", txb_website.getText().toString());
                objectNode.put("active", chk_active.isChecked());
                objectNode.put("option_id", OptionID);

                // The marker is the source of the stored position; without it both coordinates go
                // out as 0.
                objectNode.put("latitude", marker!=null?marker.getPosition().getLatitude():0);
                objectNode.put("longitude", marker!=null?marker.getPosition().getLongitude():0);

                // The form_* keys record the device's position at save time, separate from the
                // chosen marker position.
                objectNode.put("form_latitude", optimus.get_current_location().getLatitude());
                objectNode.put("form_longitude", optimus.get_current_location().getLongitude());
                objectNode.put("form_accuracy", optimus.get_current_location().getAccuracy());

                ArrayNode documentNode = jsonNodeFactory.arrayNode();
                for (Document d : documents) {
                    // Each document Name must parse as a long; otherwise NumberFormatException
                    // reaches the catch, it is logged and nothing is saved.
                    documentNode.add(Long.parseLong(d.Name));
                }
                objectNode.put("documents", documentNode);

                // Attributes are sent for both types, while distributors go only with locations
                // and the client pair only with distributors.
                objectNode.put("attributes", attributes);

                if(OptionID==31L) {
                    objectNode.put("distributors", distributors);
                }
                else if(OptionID==39L) {
                    // A tag, when present, must hold a numeric ClientID. It is set when a client is
                    // picked or loaded, and reset to 0L when the text is cleared. No tag sends 0.
                    objectNode.put("client_id", txb_clients.getTag()!=null?Long.parseLong(txb_clients.getTag().toString()):0L);
                    objectNode.put("client_name", txb_clients.getText().toString());
                }

                Form form=new Form();
                form.account_id=optimus.getUser_2().account_id;
                form.active=true;
                form.data=objectNode;
                // The entry time is the save moment in milliseconds, and the location branch
                // copies it into the local record's DOE.
                form.doe=System.currentTimeMillis();
                form.form_id=ID;
                form.option_id=OptionID.intValue();
                form.user_id=optimus.getUser_2().id;
                // sync false leaves the form marked as not yet sent.
                form.sync=false;
                form.documents=documents;

                // A result above 0 counts as saved. Only the location branch updates the local
                // record and refreshes the caller; both branches confirm and close.
                if(DL_Forms.AddOrUpdate(form)>0){
                    if(OptionID==31L) {

                        is_updated=true;
                        // This local variable shadows the location field; the field keeps the
                        // marker point, while this one is the stored record that gets updated.
                        Location location=DL_Clients.GET_Location_ByID(ObjectID);
                        if(location!=null){
                            location.data=objectNode;
                            location.Name=txb_name.getText().toString();
                            location.Code=txb_code.getText().toString();
                            location.Description=txb_description.getText().toString();
                            // Degrees are stored as a long scaled by 1e7, for example 44.5 becomes
                            // 445000000; Load divides by 1e7 to reverse this.
                            location.Latitude=(long) (objectNode.get("latitude").asDouble()*1e7);
                            location.Longitude=(long) (objectNode.get("longitude").asDouble()*1e7);
                            location.DOE=form.doe;
                            DL_Locations.AddOrUpdate(location);
                        }

                        Notifications.showNotification(getActivity(),"",getString(R.string.message_location_successfully_updated), 0);

                        // Refreshes the opening screen only when it is a LocationViewFragment, so
                        // a location screen shows the saved values on return.
                        if (fragment!=null&&fragment instanceof LocationViewFragment) {
                            ((LocationViewFragment)fragment).bindData();
                        }

                        // Pops the back stack at once to leave the screen after the success
                        // message.
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    } else {
                        is_updated=true;
                        Notifications.showNotification(getActivity(),"",getString(R.string.success_item_added), 0);
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    }
                } else {
                    Notifications.showNotification(getActivity(), "",getString(R.string.message_unsuccessfully_operation), 1);
                }
            }
        } catch (Exception ex) {
            optimus.AddError("LocationEditFragment save", ex.getMessage(), ex);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 100) {
                if (resultCode == Activity.RESULT_OK) {
                    // Request 100 is the camera: the file at fileUri becomes a document whose
                    // option argument is OptionID plus 100, for example 31 gives 131.
                    Document document = DL_Documents.create_document_from_media(fileUri, -1, ID, 1, 1, OptionID.intValue() + 100, "");
                    // Only documents with non-empty image bytes are kept; the grid is refreshed
                    // either way.
                    if (document.image!=null && document.image.length >0) {
                        documents.add(document);
                    }
                    bindPhotos();
                }
            }

            if (requestCode == 200) {
                if (resultCode == Activity.RESULT_OK) {
                    // Request 200 is the gallery: the picked image's URI arrives in the result
                    // intent and goes through the same conversion.
                    Uri selectedImage = data.getData();
                    Document document = DL_Documents.create_document_from_media(selectedImage, -1, ID, 2, 1, OptionID.intValue() + 100, "");
                    if (document.image!=null && document.image.length >0) {
                        documents.add(document);
                    }
                    bindPhotos();
                }
            }
        } catch (Exception ex) {
            optimus.AddError("LocationEditFragment onActivityResult", ex.getMessage(), ex);
        }
    }
    private class Load extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... params) {
            try {
                // ObjectID must be positive and OptionID picks the table, so any other combination
                // yields null and a blank new-entry form.
                if (ObjectID > 0 && OptionID==39L) {
                    return DL_Distributors.GET_BY_DistributorID(ObjectID);
                } else if (ObjectID > 0 && OptionID==31L) {
                    return DL_Clients.GET_Location_ByID(ObjectID);
                } else{
                    return null;
                }

            } catch (Exception ex) {
                optimus.AddError("LocationEditFragment doInBackground", ex.getMessage(), ex);
                return null;
            }
        }
        @Override
        protected void onPreExecute() {
            try {
                // Places the marker at the current or default point right away, before the record
                // has loaded; onPostExecute places it again afterwards.
                if(mapView!=null) {
                    setMap();
                }
            } catch (Exception ex) {
                optimus.AddError("LocationEditFragment onPreExecute", ex.getMessage(), ex);
            }
        }
        @Override
        protected void onPostExecute(Object result) {
            try {
                // instanceof is false for null, so a null result skips both branches and only
                // binds the empty lists and the map.
                if (result instanceof Distributor) {
                    sp_type.setSelection(1);
                    sp_type.setEnabled(false);
                    // For an existing record the code field is locked and the spinner is set to
                    // the loaded type.
                    txb_code.setEnabled(false);

                    txb_clients.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.ll_clients).setVisibility(View.INVISIBLE);

                    Distributor distributor = (Distributor) result;
                    txb_name.setText(distributor.Name);
                    txb_description.setText(distributor.Description);
                    txb_code.setText(distributor.Code);
                    // Each field is copied only when its key exists, so missing keys keep whatever
                    // the field already shows.
                    if(distributor.data.get("address")!=null){
                        txb_address.setText(distributor.data.get("address").asText());
                    }
                    if(distributor.data.get("city")!=null){
                        txb_city.setText(distributor.data.get("city").asText());
                    }
                    if(distributor.data.get("state")!=null){
                        txb_state.setText(distributor.data.get("state").asText());
                    }
                    if(distributor.data.get("country")!=null){
                        txb_country.setText(distributor.data.get("country").asText());
                    }
                    if(distributor.data.get("id_number")!=null){
                        txb_id_number.setText(distributor.data.get("id_number").asText());
                    }
                    if(distributor.data.get("telephone")!=null){
                        txb_telephone.setText(distributor.data.get("telephone").asText());
                    }
                    if(distributor.data.get("mobile")!=null){
                        txb_mobile.setText(distributor.data.get("mobile").asText());
                    }
                    if(distributor.data.get("email_address")!=null){
                        txb_emailaddress.setText(distributor.data.get("email_address").asText());
                    }
                    if(distributor.data.get("website")!=null){
                        txb_website.setText(distributor.data.get("website").asText());
                    }
                    if(distributor.data.get("attributes")!=null){
                        // Replaces the whole array with the stored one; the cast requires the
                        // stored value to be a JSON array.
                        attributes=(ArrayNode)distributor.data.get("attributes");
                    }
                    // The grid picks up this list because ImageAdapter reads the field on each
                    // call.
                    documents =distributor.documents;

                    // The owning client's name is shown, its ClientID goes into the tag for save,
                    // and the field is locked.
                    Client client = DL_Clients.GetByClientID(distributor.ClientID);
                    if(client!=null){
                        txb_clients.setText(client.Name);
                        txb_clients.setTag(client.ClientID);
                        txb_clients.setEnabled(false);
                    }

                    chk_active.setChecked(distributor.Active == 1);

                    // Both coordinates must be non-zero; a record with a zero coordinate keeps the
                    // current or default point.
                    if(distributor.Latitude!=0&&distributor.Longitude!=0){
                        // Reverses the 1e7 scaling used on save, for example 445000000 gives 44.5.
                        location=new GeoPoint(distributor.Latitude / 1e7,distributor.Longitude / 1e7);
                    }
                }
                if (result instanceof Location) {
                    sp_type.setSelection(0);
                    sp_type.setEnabled(false);
                    txb_code.setEnabled(false);

                    txb_clients.setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.ll_clients).setVisibility(View.VISIBLE);

                    Location location = (Location) result;
                    if (location != null) {
                        txb_name.setText(location.Name);
                        txb_description.setText(location.Description);
                        txb_code.setText(location.Code);
                        if(location.data.get("address")!=null){
                            txb_address.setText(location.data.get("address").asText());
                        }
                        if(location.data.get("city")!=null){
                            txb_city.setText(location.data.get("city").asText());
                        }
                        if(location.data.get("state")!=null){
                            txb_state.setText(location.data.get("state").asText());
                        }
                        if(location.data.get("country")!=null){
                            txb_country.setText(location.data.get("country").asText());
                        }
                        if(location.data.get("id_number")!=null){
                            txb_id_number.setText(location.data.get("id_number").asText());
                        }
                        if(location.data.get("telephone")!=null){
                            txb_telephone.setText(location.data.get("telephone").asText());
                        }
                        if(location.data.get("mobile")!=null){
                            txb_mobile.setText(location.data.get("mobile").asText());
                        }
                        if(location.data.get("email_address")!=null){
                            txb_emailaddress.setText(location.data.get("email_address").asText());
                        }
                        if(location.data.get("website")!=null){
                            txb_website.setText(location.data.get("website").asText());
                        }
                        if(location.data.get("attributes")!=null){
                            attributes=(ArrayNode)location.data.get("attributes");
                        }
                        // Only locations carry a distributors array, and save sends it back only
                        // for OptionID 31.
                        if(location.data.get("distributors")!=null){
                            distributors=(ArrayNode)location.data.get("distributors");
                        }
                        documents =location.documents;
                        chk_active.setChecked(location.Active == 1);

                        if(location.Latitude!=0&&location.Longitude!=0){
                            LocationEditFragment.this.location=new GeoPoint(location.Latitude / 1e7,location.Longitude / 1e7);
                        }
                    }
                }

                // Runs after the fields are set so the rows and grid show the loaded arrays, or
                // empty lists for a new entry.
                bindDistributors();
                bindAttributes();
                bindPhotos();

                if(mapView!=null) {
                    // Places the marker again using the coordinates that may have just been
                    // loaded.
                    setMap();
                }

                if(getDialog()!=null) {
                    // Asks the dialog window to keep the soft keyboard hidden, and the next lines
                    // close any keyboard already open on the name field.
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txb_name.getWindowToken(), 0);

                // setText on txb_name starts its filter, which can open the suggestion list; the
                // posted Runnable dismisses it after the current work on the main thread.
                txb_name.post(new Runnable() {
                    @Override
                    public void run() {
                        txb_name.dismissDropDown();
                    }
                });

            } catch (Exception ex) {
                optimus.AddError("LocationEditFragment onPostExecute", ex.getMessage(), ex);
            }
        }
    }
    /**
     * Treats the ViewPager's existing layout children as its pages. instantiateItem hands back the
     * child at that position instead of adding a view, and the page count equals the child count.
     */
    class viewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return viewPager.getChildAt(position);
        }
        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }
        @Override
        public boolean isViewFromObject(View view, Object o) {
            // A page matches its object only when it is the very same view returned by
            // instantiateItem.
            return view == o;
        }
    }
    /**
     * Has no list of its own: every call indexes the documents field of the enclosing fragment.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        public ImageAdapter(Context c) {
            this.context = c;
            mInflater = LayoutInflater.from(c);
        }
        public int getCount() {
            return documents.size();
        }
        public Object getItem(int position) {
            // The item is simply its position; click handlers find the document through the
            // position stored in the view tag.
            return position;
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View photoView = mInflater.inflate(R.layout.rc_photo, parent, false);
            try {
                // Bytes held in memory are drawn by Glide scaled to fit 240 by 240; otherwise the
                // image is fetched from the server by DocumentID and ItemID at height 128.
                if(documents.get(position).image !=null && documents.get(position).image.length >0) {
                    Glide.with(context)
                            .load(documents.get(position).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into((ImageView) photoView.findViewById(R.id.img));
                }
                else{
                    data_fetcher.load_from_response(context, photoView.findViewById(R.id.img), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                }

                // The position in the tag lets the click and long-press handlers find the matching
                // entry in documents.
                photoView.findViewById(R.id.img).setTag(position);
                photoView.findViewById(R.id.img).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Bundle arguments = new Bundle();
                            // Both the in-memory bytes, which may be null for server photos, and a
                            // server URL built from account, item and file name go to the viewer.
                            arguments.putByteArray("data", documents.get((Integer) v.getTag()).image);
                            arguments.putString("url", optimus.URL_Image+optimus.getUser_2().account_id+"/Files/"+documents.get((Integer) v.getTag()).ItemID+"/Documents/"+ documents.get((Integer) v.getTag()).fileName);

                            ImageDialogFragment imageFragment= ImageDialogFragment.newInstance();
                            imageFragment.setArguments(arguments);
                            imageFragment.show(getFragmentManager(), "imageDialogFragment");

                        } catch(Exception ex){
                            optimus.AddError("LocationEditFragment getView", ex.getMessage(), ex);
                        }
                    }
                });
                photoView.findViewById(R.id.img).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The cast to int selects List.remove by index rather than by object, so
                        // the photo at that grid position is removed and the grid is refreshed.
                        documents.remove((int)view.getTag());
                        bindPhotos();

                        return true;
                    }
                });
            } catch (Exception ex) {
                optimus.AddError("LocationEditFragment getView", ex.getMessage(), ex);
            }
            return photoView;
        }
    }
}
