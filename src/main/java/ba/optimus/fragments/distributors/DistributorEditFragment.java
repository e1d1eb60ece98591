/*
 * Shows a full-screen dialog for creating or editing a distributor and saves the result as a Form
 * through DL_Forms. onViewCreated reads ObjectID, ID and OptionID from the arguments and wires
 * text fields, a client spinner, an attribute list, a photo grid and a draggable map marker, which
 * sit on pages of a ViewPager. It then starts the Load task, which may fetch an existing record
 * and copy it into the views. The documents list and attributes array are shared state: photo
 * results and long-clicks change them, and save reads them. The OK button runs save, which checks
 * the required fields, builds one JSON object from every view, stores it and pops the back stack
 * on success.
 */
package ba.optimus.fragments.distributors;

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
import android.text.TextUtils;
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Distributors;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.attributes.Attributes_Add_Fragment;
import ba.optimus.fragments.documents.ImageDialogFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Client;
import ba.optimus.models.Distributor;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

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

public class DistributorEditFragment extends BaseDialogFragment{
    /**
     * Camera output Uri, set just before the capture intent starts and read in onActivityResult;
     * it is kept in the instance state so it survives if the activity is recreated while the
     * camera app is in front.
     */
    Uri fileUri;
    /**
     * Returns a bare instance; callers pass ObjectID, ID and OptionID through setArguments,
     * otherwise the field defaults below stay in effect.
     */
    public static DistributorEditFragment newInstance() {
        return new DistributorEditFragment();
    }

    /**
     * Index 0 is always the "-" placeholder with id 0; save treats id 0 as no client chosen, and
     * onPostExecute finds a client's position by scanning this list.
     */
    ArrayList<SpinnerItem> client_items=new ArrayList<>();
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
    EditText txb_id_number;
    EditText txb_website;
    Switch chk_active;
    Spinner sp_type;
    SearchableSpinner sp_clients;
    SearchableSpinnerAdapter adapter_clients;
    SimpleCursorAdapter mAdapterName;
    LinearLayout ll_attributes;
    GridView grid_images;
    /**
     * Form id, written to both "id" and form_id on save and passed to document creation; 0 unless
     * a positive ID argument is supplied.
     */
    Long ID=0L;
    /**
     * Default 39 matches the id of type_items[1], the item preselected in sp_type; it picks which
     * lookup Load runs and is offset by 100 for captured documents.
     */
    Long OptionID=39L;
    /**
     * Id of the record to load; while it stays 0, Load returns null and no fields are filled.
     */
    Long ObjectID=0L;
    SpinnerItem[] type_items;
    SpinnerAdapter adapter_type;

    ViewPager viewPager;
    MapView mapView;
    /**
     * Fallback map position, used only when there is no current fix (accuracy not above 0) and no
     * stored coordinates; marker drags replace it.
     */
    GeoPoint location=new GeoPoint(44.5, 17.5);
    ArrayList<Document> documents=new ArrayList<>();
    /**
     * Read by bindAttributes and save; onPostExecute can replace it with the loaded record's own
     * array, and later removals then change that node.
     */
    public ArrayNode attributes= JsonNodeFactory.instance.arrayNode();
    /**
     * If this is a DistributorViewFragment, save asks it to rebind after a successful store.
     */
    Fragment fragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
        // Restores the camera Uri saved by onSaveInstanceState so a capture result that arrives
        // after recreation can still be read.
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_location, container, false);
    }

    /**
     * Set to true only after DL_Forms.AddOrUpdate succeeds; while it is false, onDestroy calls
     * Common.check_section_is_for_close.
     */
    Boolean is_updated=false;
    public void onDestroy() {
        super.onDestroy();
        try {
            if(!is_updated)
                Common.check_section_is_for_close(getActivity(),this);
        }catch (Exception ex){ optimus.AddError("DistributorEditFragment onDestroy", ex.getMessage(), ex); }
    }
    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{
            // Each argument replaces its default only when positive, so a missing, zero or
            // negative value keeps the default; for example, no OptionID argument leaves 39.
            if(getArguments() != null && getArguments().getLong("ObjectID", 0) > 0)
                ObjectID=getArguments().getLong("ObjectID", 0);
            if(getArguments() != null && getArguments().getLong("ID", 0) > 0)
                ID=getArguments().getLong("ID", 0);
            if(getArguments() != null && getArguments().getLong("OptionID", 0) > 0)
                OptionID=getArguments().getLong("OptionID", 0);

            ((TextView) getView().findViewById(R.id.tb_text)).setText(R.string.text_label_distributor_locationadd);
            getView().findViewById(R.id.ll_tb_arrow_back).setVisibility(View.GONE);

            data_viewPagerAdapter data_viewPagerAdapter = new data_viewPagerAdapter();
            viewPager = getView().findViewById(R.id.view_pager_main_act);
            // Pages are the pager's existing child views, and the adapter does not override
            // destroyItem, whose PagerAdapter base version throws; a high offscreen limit keeps
            // every page from being destroyed.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(data_viewPagerAdapter);
            WormDotsIndicator wormDotsIndicator= getView().findViewById(R.id.dots_indicator);
            wormDotsIndicator.setViewPager(viewPager);

            mapView = getView().findViewById(R.id.mapView);
            ba.optimus.helpers.Common.setMapParameters(mapView);

            // A positive accuracy marks a usable fix; otherwise location keeps the 44.5, 17.5
            // default.
            if(optimus.get_current_location().getAccuracy()>0)
                location=new GeoPoint(optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude());

            txb_name=getView().findViewById(R.id.txb_name);
            txb_description=getView().findViewById(R.id.txb_description);
            txb_code=getView().findViewById(R.id.txb_code);
            txb_address=getView().findViewById(R.id.txb_address);
            txb_city=getView().findViewById(R.id.txb_city);
            txb_state=getView().findViewById(R.id.txb_state);
            txb_country=getView().findViewById(R.id.txb_country);
            txb_telephone=getView().findViewById(R.id.txb_telephone);
            txb_mobile=getView().findViewById(R.id.txb_mobile);
            txb_emailaddress=getView().findViewById(R.id.txb_emailaddress);
            txb_website=getView().findViewById(R.id.txb_website);
            txb_id_number=getView().findViewById(R.id.txb_id_number);

            sp_clients=getView().findViewById(R.id.sp_clients);
            sp_clients.setTitle(getString(R.string.text_label_clients_client));
            client_items=new ArrayList<>();
            client_items.add(new SpinnerItem(0L, "-","" )); //first blank
            // Each row's client_id, name and code are copied into SpinnerItems, and the cursor is
            // closed once they are copied.
            Cursor cursor=DL_Clients.GET("");
            while (cursor.moveToNext())
                client_items.add(new SpinnerItem(cursor.getLong(cursor.getColumnIndex("client_id")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("code"))));
            cursor.close();
            adapter_clients =new SearchableSpinnerAdapter(getActivity(), client_items);
            sp_clients.setAdapter(adapter_clients);

            ll_attributes=getView().findViewById(R.id.ll_attributes);
            grid_images=getView().findViewById(R.id.grid_images);
            chk_active=getView().findViewById(R.id.chk_active);
            sp_type=getView().findViewById(R.id.sp_type);
            mAdapterName = new SimpleCursorAdapter(
                    getActivity(),
                    R.layout.item_dropdown_name,
                    null,
                    new String[]{"name", "code"},
                    new int[]{R.id.tb_name, R.id.tb_code},
                    0);

            // Suggestions are re-queried from DL_Distributors using the trimmed text currently in
            // txb_name, not the constraint argument; on an exception the error is logged and null
            // is returned.
            mAdapterName.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        String filter = txb_name.getText().toString().trim();
                        return DL_Distributors.GET(filter, 0L);
                    }
                    catch (Exception ex){
                        optimus.AddError("LocationEditFragment mAdapterName", ex.getMessage(), ex);
                        return null;
                    }
                }
            });
            // When a suggestion is picked, the field is filled with that row's name column; if the
            // column is missing, an empty string is used.
            mAdapterName.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cur) {
                    String str = "";
                    try{
                        int col = cur.getColumnIndexOrThrow("name");
                        str = cur.getString(col);
                    }
                    catch (Exception ex){}
                    return str;
                }
            });
            txb_name.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.popup_drowdown_background));
            txb_name.setAdapter(mAdapterName);
            // AutoCompleteTextView treats a threshold at or below zero as 1, so suggestions appear
            // from the first typed character.
            txb_name.setThreshold(0);

            // The ids 31 and 39 are the values that OptionID and option_id take; index 1 (39) is
            // preselected and the spinner is locked.
            type_items=new SpinnerItem[2];
            type_items[0]=new SpinnerItem(31L, getString(R.string.text_distributor_copy_from_client));
            type_items[1]=new SpinnerItem(39L, getString(R.string.text_label_distributor_locationadd));

            adapter_type =new SpinnerAdapter(getActivity(), R.layout.item_spinner, type_items);
            sp_type.setAdapter(adapter_type);
            sp_type.setSelection(1);
            sp_type.setEnabled(false);

            // Listener is attached after the initial selection has been applied
            sp_type.post(new Runnable() {
                public void run() {
                    sp_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Position 0 sets OptionID to 31, hides the client spinner and shows
                            // ll_name; position 1 sets 39 and does the reverse. INVISIBLE keeps
                            // the hidden view's space in the layout.
                            switch (position) {
                                case 0:
                                    try{
                                        OptionID=31L;
                                        sp_clients.setVisibility(View.INVISIBLE);
                                        getView().findViewById(R.id.ll_name).setVisibility(View.VISIBLE);
                                    }
                                    catch (Exception ex){ optimus.AddError("DistributorEditFragment sp_placement_categories", ex.getMessage(), ex); }
                                    break;

                                case 1:
                                    try{
                                        OptionID=39L;
                                        sp_clients.setVisibility(View.VISIBLE);
                                        getView().findViewById(R.id.ll_name).setVisibility(View.INVISIBLE);
                                    }
                                    catch (Exception ex){ optimus.AddError("DistributorEditFragment sp_placement_categories", ex.getMessage(), ex); }
                                    break;
                            }
                        }
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                }
            });

            getView().findViewById(R.id.btn_attributes).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                try{
                    // Moves to page 1 first, then opens the attribute picker with an empty item,
                    // option id 39 and this fragment as its owner.
                    viewPager.setCurrentItem(1, true);
                    Attributes_Add_Fragment article_narrative_add_fragment= Attributes_Add_Fragment.newInstance();
                    article_narrative_add_fragment.fragment=DistributorEditFragment.this;
                    article_narrative_add_fragment.item=JsonNodeFactory.instance.objectNode();
                    article_narrative_add_fragment.option_id=39L;
                    article_narrative_add_fragment.show(getActivity().getSupportFragmentManager(), "attributes_add_fragment");
                    }
                    catch (Exception ex){ optimus.AddError("DistributorEditFragment btn_attribute", ex.getMessage(), ex); }
                }});
            getView().findViewById(R.id.ll_photos).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                try{
                    // Moves to page 2 and offers camera or gallery; the request codes 200
                    // (gallery) and 100 (camera) must match the checks in onActivityResult.
                    viewPager.setCurrentItem(2, true);
                    final Dialog dialog = new Dialog(getActivity(),android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.setContentView(R.layout.camera_gallery_choose);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.setCancelable(true);
                    // When the user flag forbids gallery photos, only the camera choice is shown.
                    if(optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN)
                        dialog.findViewById(R.id.ll_gallery).setVisibility(View.GONE);
                    dialog.findViewById(R.id.ll_gallery).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, 200);
                        dialog.dismiss();
                    }});
                    dialog.findViewById(R.id.ll_camera).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The Uri is created before launch so the camera writes the full image
                        // there; the result intent is not read for capture.
                        fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                        i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(i, 100);
                        dialog.dismiss();
                    }});
                    dialog.show();
                }
                catch (Exception ex){ optimus.AddError("DistributorEditFragment btn_photo", ex.getMessage(), ex); }
            }});
            getView().findViewById(R.id.ll_google_maps).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Page 3 holds the map.
                viewPager.setCurrentItem(3, true);
            }});
            getView().findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { save(); }});

            // Runs last because onPostExecute writes into every view and adapter wired above.
            bindData();
        }
        catch (Exception ex){ optimus.AddError("DistributorEditFragment onViewCreated", ex.getMessage(), ex); }
    }
    private void bindData(){
        try{
            Load load=new Load();
            load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception ex){ optimus.AddError("DistributorEditFragment bindData", ex.getMessage(), ex); }
    }
    /**
     * Background loader. onPreExecute draws the marker at the current location, doInBackground
     * picks a lookup, and onPostExecute binds a Distributor result. Any other result, including
     * null, still rebinds attributes and photos and hides the keyboard.
     */
    private class Load extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... voids) {
            try{
                // Example: ObjectID 5 with OptionID 39 reads
                // DL_Distributors.GET_BY_DistributorID(5); with OptionID 31 it reads the client
                // location; ObjectID 0 returns null.
                if(ObjectID>0 && OptionID==39L)
                    return DL_Distributors.GET_BY_DistributorID(ObjectID);
                else  if(ObjectID>0 && OptionID==31L)
                    return DL_Clients.GET_Location_ByID(ObjectID);
                else
                    return null;
            }
            catch (Exception ex){ optimus.AddError("DistributorEditFragment doInBackground", ex.getMessage(), ex); return null;}
        }
        protected void onPreExecute() {
            try{
                if(mapView!=null)
                    setMap();
            }
            catch (Exception ex){ optimus.AddError("DistributorEditFragment onPreExecute", ex.getMessage(), ex); }
        }
        protected void onPostExecute(Object result) {
            try {
                // Only a Distributor fills the form; editing locks the type spinner and the code
                // field so they keep the loaded values.
                if(result instanceof Distributor){
                    sp_type.setSelection(1);
                    sp_type.setEnabled(false);
                    txb_code.setEnabled(false);
                    sp_clients.setVisibility(View.VISIBLE);
                    Distributor item=(Distributor) result;
                    txb_name.setText(item.Name);
                    txb_description.setText(item.Description);
                    txb_code.setText(item.Code);
                    // Each data key is optional; a missing key leaves that field as it was.
                    if(item.data.get("address")!=null) txb_address.setText(item.data.get("address").asText());
                    if(item.data.get("city")!=null) txb_city.setText(item.data.get("city").asText());
                    if(item.data.get("state")!=null) txb_state.setText(item.data.get("state").asText());
                    if(item.data.get("country")!=null) txb_country.setText(item.data.get("country").asText());
                    if(item.data.get("id_number")!=null) txb_id_number.setText(item.data.get("id_number").asText());
                    if(item.data.get("telephone")!=null) txb_telephone.setText(item.data.get("telephone").asText());
                    if(item.data.get("mobile")!=null) txb_mobile.setText(item.data.get("mobile").asText());
                    if(item.data.get("email_address")!=null) txb_emailaddress.setText(item.data.get("email_address").asText());
                    if(item.data.get("website")!=null) txb_website.setText(item.data.get("website").asText());
                    if(item.data.get("attributes")!=null) attributes =(ArrayNode) item.data.get("attributes");
                    // The list is replaced, not copied into; the grid adapter and save both read
                    // this field, so they see the loaded documents.
                    documents=item.documents;
                    // This lookup runs on the UI thread. If the client is not in client_items,
                    // position stays 0 (the placeholder); the spinner is locked only when a client
                    // is found.
                    Client client= DL_Clients.GetByClientID(item.ClientID);
                    if(client!=null) {
                        int position=0;
                        for (int j = 0; j < client_items.size(); j++)
                            if (client_items.get(j).getId().longValue() == client.ClientID) { position = j; break; }
                        sp_clients.setSelection(position);
                        sp_clients.setEnabled(false);
                    }

                    chk_active.setChecked(item.Active==1);
                    // Stored coordinates are integers scaled by 10^7, for example 445000000 / 1E07
                    // = 44.5. They are used only when both are non-zero, and the marker is redrawn
                    // at the new point.
                    if(item.Latitude!=0 && item.Longitude!=0) location=new GeoPoint(item.Latitude/1E07, item.Longitude/1E07);
                    if(mapView!=null) setMap();
                }
                bindAttributes();
                bindPhotos();

                // setText on the name field starts filtering, which can open the suggestion list;
                // the dismiss is posted so it runs after that, and the keyboard is hidden
                // explicitly.
                if(getDialog() != null) getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txb_name.getWindowToken(), 0);
                txb_name.post(new Runnable() { public void run() { txb_name.dismissDropDown(); }});
            }
            catch (Exception ex){ optimus.AddError("DistributorEditFragment onPostExecute", ex.getMessage(), ex); }
        }
    }
    /**
     * Rebuilds the whole list from attributes on every call. Each entry needs attribute_name,
     * value_name and attribute_id; a missing key throws, and the outer catch then stops the
     * remaining rows.
     */
    public void bindAttributes(){
        try{
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            ll_attributes.removeAllViews();
            for (JsonNode i : attributes) {
                View item_attribute = layoutInflater.inflate(R.layout.layout_checkbox_custom, ll_attributes, false);
                String attr_name=i.get("attribute_name").asText();
                ((TextView) item_attribute.findViewById(R.id.tb_attribute_name)).setText(attr_name);
                ((TextView) item_attribute.findViewById(R.id.tb_value)).setText(i.get("value_name").asText());
                // The badge shows the first two characters, for example "Color" gives "Co"; names
                // of one character or empty names are shown unchanged.
                if (attr_name.length() > 1)  attr_name = attr_name.substring( 0, 2);
                ((TextView) item_attribute.findViewById(R.id.tb_letter)).setText(attr_name);
                item_attribute.setTag(i);
                // A long-press removes the first entry whose attribute_id matches the tagged node,
                // then rebuilds the list, so duplicates go one per press.
                item_attribute.setOnLongClickListener(new View.OnLongClickListener(){ public boolean onLongClick(View view){
                    try {
                        ObjectNode attribute = (ObjectNode)view.getTag();
                        for(int i=0;i<attributes.size();i++)
                            if(attributes.get(i).get("attribute_id").asLong()==attribute.get("attribute_id").asLong()) {
                                attributes.remove(i);
                                break;
                            }
                        bindAttributes();
                    }
                    catch (Exception e) { optimus.AddError("DistributorEditFragment", e.getMessage(), e); }
                    return true;
                }});
                ll_attributes.addView(item_attribute);
                // A divider line is added after each attribute row.
                ll_attributes.addView(layoutInflater.inflate(R.layout.layout_line, ll_attributes, false));
            }
        }
        catch (Exception ex){ optimus.AddError("DistributorEditFragment", ex.getMessage(), ex); }
    }
    /**
     * The adapter is created once; later calls only notify it, which is enough because it reads
     * the documents field on every call, even after that list is replaced.
     */
    public void bindPhotos(){
        try{
            if(grid_images.getAdapter()==null)
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            else
                ((ImageAdapter)grid_images.getAdapter()).notifyDataSetChanged();
        }
        catch (Exception ex){ optimus.AddError("DistributorEditFragment bindPhotos", ex.getMessage(), ex); }
    }
    Marker marker;
    /**
     * Clearing all overlays keeps a single marker. The drag-end listener updates location, while
     * save reads the marker's own position. Each call also recenters the map at zoom 11.
     */
    private void setMap() {
        try {
            mapView.getOverlays().clear();
            marker=new Marker(mapView);
            marker.setPosition(location);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setIcon(getResources().getDrawable(R.drawable.ic_place_black_50dp));
            marker.setDraggable(true);
            marker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                @Override
                public void onMarkerDrag(Marker arg0) {}
                @Override
                public void onMarkerDragEnd(Marker draggedMarker) { location=new GeoPoint(draggedMarker.getPosition().getLatitude(), draggedMarker.getPosition().getLongitude());
                }
                @Override
                public void onMarkerDragStart(Marker arg0) {}
            });
            mapView.getOverlays().add(marker);
            mapView.getController().setCenter(marker.getPosition());
            mapView.getController().setZoom(11);
            mapView.invalidate();
        }
        catch (Exception ex){ optimus.AddError("DistributorEditFragment setMap", ex.getMessage(), ex); }
    }
    /**
     * Checks run in order (name, id number, client); the first failure shows its message and
     * nothing is stored.
     */
    private void save(){
        try{
            if(TextUtils.isEmpty(txb_name.getText()))
                Notifications.showNotification(getActivity(), "", getString(R.string.error_distributor_missing_name), 2);
            else if(TextUtils.isEmpty(txb_id_number.getText()))
                Notifications.showNotification(getActivity(), "", getString(R.string.error_distributor_missing_id_number), 2);
            else if(((SpinnerItem)sp_clients.getSelectedItem()).getId()==0)
                Notifications.showNotification(getActivity(), "", getString(R.string.error_distributor_missing_client), 2);
            else{
                JsonNodeFactory factory = JsonNodeFactory.instance;
                ObjectNode data = factory.objectNode();

                data.put("id", ID);
                data.put("object_id", ObjectID);
                data.put("name", txb_name.getText().toString());
                data.put("description", txb_description.getText().toString());
                data.put("code", txb_code.getText().toString());
                data.put("address", txb_address.getText().toString());
                data.put("city", txb_city.getText().toString());
                data.put("state", txb_state.getText().toString());
                data.put("country", txb_country.getText().toString());
                data.put("telephone", txb_telephone.getText().toString());
                data.put("mobile", txb_mobile.getText().toString());
                data.put("email_address", txb_emailaddress.getText().toString());
                data.put("id_number", txb_id_number.getText().toString());
                data.put("website", txb_website.getText().toString());
                data.put("active", chk_active.isChecked());

                // option_id comes from the selected type item, so it is 31 or 39.
                data.put("option_id", ((SpinnerItem) sp_type.getSelectedItem()).getId());
                // A null marker sends 0, 0; the marker exists once setMap has run, which
                // onPreExecute does whenever mapView is present.
                data.put("latitude", marker != null ? marker.getPosition().getLatitude() : 0);
                data.put("longitude", marker != null ? marker.getPosition().getLongitude() : 0);
                // These form_* values record the device's position at save time, separately from
                // the marker position.
                data.put("form_latitude", optimus.get_current_location().getLatitude());
                data.put("form_longitude", optimus.get_current_location().getLongitude());
                data.put("form_accuracy", optimus.get_current_location().getAccuracy());

                ArrayNode n_documents = factory.arrayNode();
                for (Document i : documents) {
                    // Each document's Name must parse as a long; a non-numeric Name throws, and
                    // the outer catch logs it without storing the form.
                    n_documents.add(Long.parseLong(i.Name));
                }
                data.put("documents", n_documents);
                // The attributes node is put in as is, so the saved data holds the same node the
                // list shows.
                data.put("attributes", attributes);
                //client props
                data.put("client_id", ((SpinnerItem) sp_clients.getSelectedItem()).getId());
                data.put("client_name", ((SpinnerItem) sp_clients.getSelectedItem()).getName());

                Form form=new Form();
                form.account_id=optimus.getUser_2().account_id;
                form.active=true;
                form.data=data;
                // doe is set to the current epoch time in milliseconds, and sync starts false.
                form.doe=System.currentTimeMillis();
                form.form_id=ID;
                form.option_id=((SpinnerItem)sp_type.getSelectedItem()).getId().intValue();
                form.user_id= optimus.getUser_2().id;
                form.sync=false;
                form.documents=documents;

                // A positive return counts as success. is_updated is set before the back stack is
                // popped, so onDestroy skips its close check; a failure keeps the dialog open.
                if(DL_Forms.AddOrUpdate(form)>0) {
                    is_updated=true;
                    Notifications.showNotification(getActivity(), "", getString(R.string.success_item_added), 0);
                    if(!(fragment==null) && fragment instanceof DistributorViewFragment)
                        ((DistributorViewFragment) fragment).bindData();
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
                else
                    Notifications.showNotification(getActivity(), "", getString(R.string.error_internal), 1);

            }
        }
        catch (Exception ex){ optimus.AddError("DistributorEditFragment save", ex.getMessage(), ex); }
    }

    /**
     * Code 100 reads the saved fileUri and code 200 reads the picked Uri from the intent. The
     * document option is OptionID + 100, for example 39 gives 139. Only a document with non-empty
     * image bytes is added, but the grid is refreshed either way.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            if (requestCode == 100) // Camera capture result
                if (resultCode == Activity.RESULT_OK) {
                    Document n_item=DL_Documents.create_document_from_media(fileUri, -1, ID, 1, 1, OptionID.intValue() + 100,"");
                    if (n_item.image!=null && n_item.image.length > 0) documents.add(n_item);
                    bindPhotos();
                }
           if (requestCode == 200) // Select photo gallery result
               if (resultCode == Activity.RESULT_OK) {
                   Document n_item=DL_Documents.create_document_from_media(data.getData(), -1, ID, 2, 1, OptionID.intValue() + 100,"");
                   if (n_item.image!=null && n_item.image.length > 0) documents.add(n_item);
                   bindPhotos();
               }
        }
        catch(Exception e){ optimus.AddError("DistributorEditFragment onActivityResult", e.getMessage(), e); }
    }
    /**
     * Pages are not inflated: they are the ViewPager's own children from the layout, and
     * instantiateItem hands back the existing child without adding it.
     */
    class data_viewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The count is read live from the pager's child views, so it equals the number of
            // pages declared in the layout.
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page is matched by identity, because instantiateItem returns the view itself as
            // the key object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return viewPager.getChildAt(position);
        }
    }
    /**
     * Grid adapter over the outer documents list; getItem and getItemId both return the position.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;
        public ImageAdapter(Context ctx) {
            context = ctx;
            mInflater = LayoutInflater.from(ctx);
        }
        public int getCount() { return documents.size(); }
        public Object getItem(int position) { return position; }
        public long getItemId(int position) { return position; }
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated each time and convertView is not reused.
            View item_grid_image_row = mInflater.inflate(R.layout.item_grid_image_row, parent, false);
            try {
                // Documents with local image bytes load through Glide at up to 240x240, fitted
                // inside that size. Others load from the image service by DocumentID and ItemID at
                // a height of 128.
                if(documents.get(position).image!=null && documents.get(position).image.length>0){
                    RequestOptions simpleOptions = new RequestOptions().override(240, 240);
                    Glide.with(context).load(documents.get(position).image).apply(simpleOptions.fitCenter()).into(((ImageView) item_grid_image_row.findViewById(R.id.img_photo_item)));
                }
                else {
                    data_fetcher.load_from_response(context, item_grid_image_row.findViewById(R.id.img_photo_item),
                            optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":"+ documents.get(position).ItemID+ ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                }
                // The position tag lets both click handlers find their document.
                item_grid_image_row.findViewById(R.id.img_photo_item).setTag(position);
                item_grid_image_row.findViewById(R.id.img_photo_item).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    try{
                        Bundle pictureBundle = new Bundle();
                        // The viewer gets both the local bytes and a file URL built from the
                        // account id, ItemID and fileName.
                        pictureBundle.putByteArray("data", documents.get((int) v.getTag()).image);
                        pictureBundle.putString("url", optimus.URL_Image + optimus.getUser_2().account_id + "/Files/" + documents.get((int) v.getTag()).ItemID + "/Documents/" + documents.get((int) v.getTag()).fileName);
                        ImageDialogFragment imageDialogFragment = ImageDialogFragment.newInstance();
                        imageDialogFragment.setArguments(pictureBundle);
                        imageDialogFragment.show(getFragmentManager(), "imageDialogFragment");
                    }
                    catch (Exception ex){ optimus.AddError("DistributorEditFragment getView", ex.getMessage(), ex); }
                }});
                item_grid_image_row.findViewById(R.id.img_photo_item).setOnLongClickListener(new View.OnLongClickListener(){ public boolean onLongClick(View v) {
                    // The (int) cast unboxes the Integer tag, so List.remove(int index) runs
                    // rather than remove(Object); the grid is then rebound from the shortened
                    // list.
                    documents.remove((int) v.getTag());
                    bindPhotos();
                    return true;
                }});
            }catch (Exception ex){ optimus.AddError("DistributorEditFragment getView", ex.getMessage(), ex); }
            return item_grid_image_row;
        }
    }
}
