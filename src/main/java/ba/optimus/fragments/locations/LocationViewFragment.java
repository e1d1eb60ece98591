/*
 * Shows one client or distributor location on a full-screen dialog. The ID and OptionID arguments
 * choose the record: OptionID 31 loads it through DL_Clients and 39 through DL_Distributors.
 * onViewCreated reads the arguments, wires the action buttons and then calls bindData. bindData
 * fills the text fields, stores map_location, attributes, distributors and documents in fields,
 * and counts related rows in the local database. The button hiding and setMap that follow read
 * what bindData wrote, so that order must hold, and bindAttributes, bindDistributors and
 * ImageAdapter draw the stored fields into the layout. Each action button opens another fragment
 * on R.id.main_container for the same ObjectID, and closing the dialog makes a parent
 * LocationsFragment restart its loader.
 */
package ba.optimus.fragments.locations;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Distributors;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.documents.ImageDialogFragment;
import ba.optimus.fragments.events.EventsFragment;
import ba.optimus.fragments.marketing.materials.MaterialsFragment;
import ba.optimus.fragments.products.Product_Free_Action_Fragment;
import ba.optimus.fragments.products.distribution.ProductDistributionFragment;
import ba.optimus.fragments.proposals.ProposalsFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.Distributor;
import ba.optimus.models.Document;
import ba.optimus.models.Location;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class LocationViewFragment extends BaseDialogFragment {
    /**
     * Key of the shown record; it stays 0 unless the arguments carry a positive ID, and bindData
     * loads nothing while it is 0.
     */
    Long ID = 0L;
    /**
     * Selects the kind of record: bindData handles only 31 and 39, so any other value leaves every
     * field at its layout default. The edit button is kept only for 31.
     */
    Long OptionID = 0L;
    /**
     * Set by whoever opens this dialog; when it is a LocationsFragment, dismissing or cancelling
     * restarts its loader so its list reloads after edits.
     */
    public Fragment fragment;
    MapView mapView;
    Marker marker;
    /**
     * Stays null when the record has no coordinates, which makes setMap fall back to the device
     * position or to a fixed centre.
     */
    GeoPoint map_location;
    LinearLayout ll_attributes;
    LinearLayout ll_distributors;
    GridView grid_images;
    /**
     * ImageAdapter reads this field on every getCount and getView call, so replacing the reference
     * and then calling bindPhotos shows the new list.
     */
    ArrayList<Document> documents = new ArrayList<>();
    /**
     * Both start as empty arrays, so the bind methods draw no rows instead of failing when the
     * record's data has no attributes or distributors key.
     */
    public ArrayNode attributes = JsonNodeFactory.instance.arrayNode();
    public ArrayNode distributors = JsonNodeFactory.instance.arrayNode();

    /**
     * The caller sets the ID and OptionID arguments with setArguments after this; they are read
     * only later, in onViewCreated.
     */
    public static LocationViewFragment newInstance() {
        return new LocationViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL with the full app theme makes the dialog take over the screen like a normal
        // page rather than a small floating box.
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_view, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A failed refresh is only logged, so the dialog still closes; onCancel repeats the same
        // refresh for a cancelled dialog.
        try {
            if (fragment != null) {
                if (fragment instanceof LocationsFragment) {
                    ((LocationsFragment)fragment).restartLoader();
                }
            }
        } catch (Exception ex) {
            optimus.AddError("LocationViewFragment onDismiss", ex.getMessage(), ex);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Same parent refresh as onDismiss, run when the dialog is cancelled.
        try {
            if (fragment != null) {
                if (fragment instanceof LocationsFragment) {
                    ((LocationsFragment)fragment).restartLoader();
                }
            }
        } catch (Exception ex) {
            optimus.AddError("LocationViewFragment onCancel", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // A missing, zero or negative ID keeps the default 0. getLong returns the given
            // default both when the key is absent and when it holds another type.
            if (getArguments() != null && getArguments().getLong("ID", 0) > 0) {
                ID = getArguments().getLong("ID", 0);
            }
            if (getArguments() != null && getArguments().getLong("OptionID", 0) > 0) {
                OptionID = getArguments().getLong("OptionID", 0);
            }

            // The views are looked up once here and kept in fields, so that bindData, setMap and
            // the bind methods can use them later.
            mapView = getView().findViewById(R.id.mapview);
            Common.setMapParameters(mapView);
            ll_attributes = getView().findViewById(R.id.ll_attributes);
            ll_distributors = getView().findViewById(R.id.ll_distributors);
            grid_images = getView().findViewById(R.id.grid_images);

            // editing is only offered for client locations
            getView().findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
            if (OptionID != 31) {
                getView().findViewById(R.id.btn_edit).setVisibility(View.GONE);
            }

            // Adds the editor on top of this screen instead of replacing it, so this view stays
            // underneath. It also hands the editor a reference to this fragment through the
            // editor's fragment field.
            getView().findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("ObjectID", ID);
                        bundle.putLong("OptionID", OptionID);
                        Fragment fragment = LocationEditFragment.newInstance();
                        fragment.setArguments(bundle);
                        ((LocationEditFragment)fragment).fragment = LocationViewFragment.this;
                        // addToBackStack lets the back key remove the editor and return to this
                        // screen.
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment, "locationEditFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("LocationViewFragment btn_edit", ex.getMessage(), ex);
                    }
                }
            });

            // Products free and materials pass the current OptionID, so a distributor record sends
            // 39 to them.
            getView().findViewById(R.id.btn_products_free).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("ObjectID", ID);
                        bundle.putLong("OptionID", OptionID);
                        Fragment fragment = Product_Free_Action_Fragment.newInstance();
                        fragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment, "product_free_action_fragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("LocationViewFragment btn_products_free", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.btn_materials).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("ObjectID", ID);
                        bundle.putLong("OptionID", OptionID);
                        Fragment fragment = MaterialsFragment.newInstance();
                        fragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment, "materialsFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("LocationViewFragment btn_materials", ex.getMessage(), ex);
                    }
                }
            });

            // Events, distribution, proposals and comments always pass OptionID 31, whatever kind
            // of record is shown here.
            getView().findViewById(R.id.btn_events).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("ObjectID", ID);
                        bundle.putLong("OptionID", 31);
                        Fragment fragment = EventsFragment.newInstance();
                        fragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment, "eventsFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("LocationViewFragment btn_events", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.btn_distribution).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("ObjectID", ID);
                        bundle.putLong("OptionID", 31);
                        Fragment fragment = ProductDistributionFragment.newInstance();
                        fragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment, "productDistributionFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("LocationViewFragment btn_events", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.btn_proposals).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("ObjectID", ID);
                        bundle.putLong("OptionID", 31);
                        Fragment fragment = ProposalsFragment.newInstance();
                        fragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment, "proposalsFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("LocationViewFragment btn_events", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.btn_comments).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("ObjectID", ID);
                        bundle.putLong("OptionID", 31);
                        Fragment fragment = LocationCommentsFragment.newInstance();
                        fragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment, "commentsFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("LocationViewFragment btn_comments", ex.getMessage(), ex);
                    }
                }
            });

            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed. An empty field makes the tap do nothing.
            getView().findViewById(R.id.btn_mobile_call).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(((TextView)getView().findViewById(R.id.e_mobile)).getText().toString())) {
                        Uri number = Uri.parse("tel:" + ((TextView)getView().findViewById(R.id.e_mobile)).getText().toString());
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                        startActivity(callIntent);
                    }
                }
            });

            // Same dial flow as the mobile button, using the telephone field.
            getView().findViewById(R.id.btn_telephone_call).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(((TextView)getView().findViewById(R.id.e_telephone)).getText().toString())) {
                        Uri number = Uri.parse("tel:" + ((TextView)getView().findViewById(R.id.e_telephone)).getText().toString());
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                        startActivity(callIntent);
                    }
                }
            });

            getView().findViewById(R.id.btn_address_navigate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(((TextView)getView().findViewById(R.id.e_address)).getText().toString())) {
                        // Builds a navigation query from the address and city, turning each space
                        // in the address into a plus sign. Address "Main St 5" and city "Town"
                        // give google.navigation:q=Main+St+5,+Town.
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + ((TextView)getView().findViewById(R.id.e_address)).getText().toString().replace(" ", "+") + ",+" + ((TextView)getView().findViewById(R.id.e_city)).getText().toString());
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // The intent is first pinned to the Google Maps activity. If that app is
                        // absent, the catch retries with an unpinned intent that any map app may
                        // take, and shows the toast only when none exists.
                        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        try {
                            startActivity(mapIntent);
                        } catch (ActivityNotFoundException ex) {
                            try {
                                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                startActivity(unrestrictedIntent);
                            } catch (ActivityNotFoundException innerEx) {
                                Toast.makeText(getActivity(), "Please install a maps application", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });

            // Must run before the emptiness checks below and before setMap, since it fills the
            // text fields and map_location that they read.
            bindData();

            // Buttons whose field is still empty after binding are hidden, so every visible call
            // or navigate button has a value to act on.
            if (TextUtils.isEmpty(((TextView)getView().findViewById(R.id.e_address)).getText().toString())) {
                getView().findViewById(R.id.btn_address_navigate).setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(((TextView)getView().findViewById(R.id.e_mobile)).getText().toString())) {
                getView().findViewById(R.id.btn_mobile_call).setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(((TextView)getView().findViewById(R.id.e_telephone)).getText().toString())) {
                getView().findViewById(R.id.btn_telephone_call).setVisibility(View.GONE);
            }

            // Any exception in the steps above skips setMap as well, because all of them share the
            // one try block.
            if (mapView != null) {
                setMap();
            }
        } catch (Exception ex) {
            optimus.AddError("LocationViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    /**
     * Loads the record for the current ID and OptionID and writes it into the views and fields;
     * with ID 0 or any OptionID other than 31 or 39 it changes nothing. Any exception jumps to the
     * single catch and skips the rest of the binding, including the bind calls. A non-array
     * attributes value failing the ArrayNode cast is one such case.
     */
    public void bindData() {
        try {
            if (ID > 0 && OptionID == 31) { // CLIENT LOCATION
                Location location = DL_Clients.GET_Location_ByID(ID);
                if (location != null) {
                    ((TextView)getView().findViewById(R.id.e_name)).setText(location.Name);
                    ((TextView)getView().findViewById(R.id.e_code)).setText(location.Code);
                    // Coordinates are stored as whole numbers of degrees times ten million, so
                    // 438567890 becomes 43.856789. Both values being zero counts as having no
                    // position and leaves map_location null.
                    if (location.Latitude != 0 || location.Longitude != 0) {
                        map_location = new GeoPoint((double) location.Latitude / 10000000, (double) location.Longitude / 10000000);
                    }
                    // Each optional key in the data object is copied only when present; a missing
                    // key leaves that view with its layout default.
                    if (location.data.get("address") != null) {
                        ((TextView)getView().findViewById(R.id.e_address)).setText(location.data.get("address").asText());
                    }
                    if (location.data.get("city") != null) {
                        ((TextView)getView().findViewById(R.id.e_city)).setText(location.data.get("city").asText());
                    }
                    if (location.data.get("state") != null) {
                        ((TextView)getView().findViewById(R.id.e_state)).setText(location.data.get("state").asText());
                    }
                    if (location.data.get("country") != null) {
                        ((TextView)getView().findViewById(R.id.e_country)).setText(location.data.get("country").asText());
                    }
                    if (location.data.get("telephone") != null) {
                        ((TextView)getView().findViewById(R.id.e_telephone)).setText(location.data.get("telephone").asText());
                    }
                    if (location.data.get("mobile") != null) {
                        ((TextView)getView().findViewById(R.id.e_mobile)).setText(location.data.get("mobile").asText());
                    }
                    if (location.data.get("email_address") != null) {
                        ((TextView)getView().findViewById(R.id.e_email_address)).setText(location.data.get("email_address").asText());
                    }
                    if (location.data.get("website") != null) {
                        ((TextView)getView().findViewById(R.id.e_website)).setText(location.data.get("website").asText());
                    }
                    if (location.data.get("description") != null) {
                        ((TextView)getView().findViewById(R.id.e_description)).setText(location.data.get("description").asText());
                    }
                    // These assignments replace the default empty arrays; bindAttributes and
                    // bindDistributors iterate the references stored here.
                    if (location.data.get("attributes") != null) {
                        attributes = (ArrayNode)(location.data.get("attributes"));
                    }
                    if (location.data.get("distributors") != null) {
                        distributors = (ArrayNode)(location.data.get("distributors"));
                    }
                    // ImageAdapter reads the reassigned list through the field, so bindPhotos
                    // below shows these documents.
                    documents = location.documents;
                    double total;

                    // MARKETING MATERIALS
                    String sql_query = "SELECT product_free_action.data FROM product_free_action WHERE option_id = 31 AND object_id = " + ID;
                    // Adds up the value of every products_free entry in each product_free_action
                    // row for this client location. Two rows holding entries 10, 5 and 2.5 give
                    // 17.5 beside the materials title. Rows whose JSON fails to parse are logged
                    // and skipped, but an entry without a value key throws outside that catch and
                    // ends the whole binding.
                    Cursor locations_cursor = optimus.dbHelper.get_db_readonly().rawQuery(sql_query, null);
                    total = 0;
                    while (locations_cursor.moveToNext()) {
                        try {
                            JsonNode item_data =  new ObjectMapper().readTree(locations_cursor.getString(locations_cursor.getColumnIndex("data")));
                            if (item_data != null) {
                                if (item_data.get("products_free") != null) {
                                    for (JsonNode item : item_data.get("products_free")) {
                                        total += item.get("value").asDouble();
                                    }
                                }
                            }
                        } catch (IOException e) {
                            optimus.AddError("LocationViewFragment lit_total_marketing_materials", e.getMessage(), e);
                        }
                    }
                    locations_cursor.close();
                    ((TextView)getView().findViewById(R.id.lit_materials)).setText(getString(R.string.Materials) + " (" + Common.GenerateFormat(total) + ")");

                    // PRODUCTS FREE
                    sql_query = "SELECT form.data FROM form ";
                    // Form rows are matched on the text of their JSON. Spaces are stripped first,
                    // and the data must then contain "object_id": followed by this ID and a comma,
                    // and "option_id":31 followed by a comma. The comma stops ID 12 from matching
                    // object_id 123, and a key written last in its object, with no comma after it,
                    // does not match.
                    sql_query += "WHERE option_id = 37 AND REPLACE(form.data, ' ', '') LIKE '%\"object_id\":" + ID + ",%' AND REPLACE(form.data, ' ', '') LIKE '%\"option_id\":31,%' ";
                    locations_cursor = optimus.dbHelper.get_db_readonly().rawQuery(sql_query, null);
                    total = 0;
                    while (locations_cursor.moveToNext()) {
                        try {
                            JsonNode item_data =  new ObjectMapper().readTree(locations_cursor.getString(locations_cursor.getColumnIndex("data")));
                            if (item_data != null) {
                                if (item_data.get("products") != null) {
                                    for (JsonNode item : item_data.get("products")) {
                                        // The products entries are summed the same way as the
                                        // materials above and shown beside the products free
                                        // title.
                                        total += item.get("value").asDouble();
                                    }
                                }
                            }
                        } catch (IOException e) {
                            optimus.AddError("LocationViewFragment lit_total_marketing_materials", e.getMessage(), e);
                        }
                    }
                    locations_cursor.close();
                    ((TextView)getView().findViewById(R.id.lit_product_free)).setText(getString(R.string.addProductsFree) + " (" + Common.GenerateFormat(total) + ")");

                    // EVENTS
                    sql_query = "SELECT form.data FROM form ";
                    // Same text matching as above on form rows with option_id 32; only the number
                    // of rows is used, for the events label.
                    sql_query += "WHERE option_id = 32 AND REPLACE(form.data, ' ', '') LIKE '%\"object_id\":" + ID + ",%' AND REPLACE(form.data, ' ', '') LIKE '%\"option_id\":31,%' ";
                    locations_cursor = optimus.dbHelper.get_db_readonly().rawQuery(sql_query, null);
                    // counter is a double so that it can go through the same GenerateFormat call
                    // as the totals.
                    double counter = 0;
                    while (locations_cursor.moveToNext()) {
                        counter++;
                    }
                    locations_cursor.close();
                    ((TextView)getView().findViewById(R.id.lit_events)).setText(getString(R.string.Events) + " (" + Common.GenerateFormat(counter) + ")");

                    // DISTRIBUTION
                    sql_query = "SELECT form.data FROM form ";
                    // Same matching for form rows with option_id 41, counted for the distribution
                    // label.
                    sql_query += "WHERE option_id = 41 AND REPLACE(form.data, ' ', '') LIKE '%\"object_id\":" + ID + ",%' AND REPLACE(form.data, ' ', '') LIKE '%\"option_id\":31,%' ";
                    locations_cursor = optimus.dbHelper.get_db_readonly().rawQuery(sql_query, null);
                    counter = 0;
                    while (locations_cursor.moveToNext()) {
                        counter++;
                    }
                    locations_cursor.close();
                    ((TextView)getView().findViewById(R.id.lit_distribution)).setText(getString(R.string.Distribution) + " (" + Common.GenerateFormat(counter) + ")");

                    // PROPOSALS
                    sql_query = "SELECT form.data FROM form ";
                    // Same matching for form rows with option_id 34, counted for the proposals
                    // label.
                    sql_query += "WHERE option_id = 34 AND REPLACE(form.data, ' ', '') LIKE '%\"object_id\":" + ID + ",%' AND REPLACE(form.data, ' ', '') LIKE '%\"option_id\":31,%' ";
                    locations_cursor = optimus.dbHelper.get_db_readonly().rawQuery(sql_query, null);
                    counter = 0;
                    while (locations_cursor.moveToNext()) {
                        counter++;
                    }
                    locations_cursor.close();
                    ((TextView)getView().findViewById(R.id.lit_proposals)).setText(getString(R.string.Proposal) + " (" + Common.GenerateFormat(counter) + ")");

                    // COMMENTS
                    locations_cursor = DL_Messages.GET_Comments("", ID, 31);
                    // Comments come from DL_Messages with an empty first argument, and their
                    // number is read straight from the cursor's row count.
                    counter = locations_cursor.getCount();
                    ((TextView)getView().findViewById(R.id.lit_comments)).setText(getString(R.string.Comments) + " (" + Common.GenerateFormat(counter) + ")");
                    locations_cursor.close();
                }

                // BIND ATTRIBUTES, DISTRIBUTORS AND PHOTOS
                bindAttributes();
                bindDistributors();
                bindPhotos();
            }

            // Distributor records are looked up by the same ID and fill the same views. The owning
            // client's name goes into e_client, while description and a distributors list are not
            // read here.
            if (ID > 0 && OptionID == 39) { // DISTRIBUTOR LOCATION
                Distributor distributor = DL_Distributors.GET_BY_DistributorID(ID);
                if (distributor != null) {
                    ((TextView)getView().findViewById(R.id.e_name)).setText(distributor.Name);
                    ((TextView)getView().findViewById(R.id.e_code)).setText(distributor.Code);
                    if (distributor.Latitude != 0 || distributor.Longitude != 0) {
                        // Same scaling as in the client branch: the stored integers divided by ten
                        // million give degrees.
                        map_location = new GeoPoint((double)distributor.Latitude / 10000000, (double)distributor.Longitude / 10000000);
                    }
                    if (distributor.data.get("address") != null) {
                        ((TextView)getView().findViewById(R.id.e_address)).setText(distributor.data.get("address").asText());
                    }
                    if (distributor.data.get("city") != null) {
                        ((TextView)getView().findViewById(R.id.e_city)).setText(distributor.data.get("city").asText());
                    }
                    if (distributor.data.get("state") != null) {
                        ((TextView)getView().findViewById(R.id.e_state)).setText(distributor.data.get("state").asText());
                    }
                    if (distributor.data.get("country") != null) {
                        ((TextView)getView().findViewById(R.id.e_country)).setText(distributor.data.get("country").asText());
                    }
                    if (distributor.data.get("telephone") != null) {
                        ((TextView)getView().findViewById(R.id.e_telephone)).setText(distributor.data.get("telephone").asText());
                    }
                    if (distributor.data.get("mobile") != null) {
                        ((TextView)getView().findViewById(R.id.e_mobile)).setText(distributor.data.get("mobile").asText());
                    }
                    if (distributor.data.get("email_address") != null) {
                        ((TextView)getView().findViewById(R.id.e_email_address)).setText(distributor.data.get("email_address").asText());
                    }
                    if (distributor.data.get("website") != null) {
                        ((TextView)getView().findViewById(R.id.e_website)).setText(distributor.data.get("website").asText());
                    }
                    if (distributor.data.get("attributes") != null) {
                        attributes = (ArrayNode)(distributor.data.get("attributes"));
                    }
                    documents = distributor.documents;
                    // Looks up the owning client by the distributor's ClientID; when none is
                    // found, e_client keeps its layout text.
                    Client client = DL_Clients.GetByClientID(distributor.ClientID);
                    if (client != null) {
                        ((TextView)getView().findViewById(R.id.e_client)).setText(client.Name);
                    }
                    String sql_query;
                    Cursor locations_cursor;
                    double counter;
                    double total = 0;

                    // MARKETING MATERIALS
                    sql_query = "SELECT product_free_action.data FROM product_free_action WHERE option_id = 39 AND object_id = " + ID;
                    locations_cursor = optimus.dbHelper.get_db_readonly().rawQuery(sql_query, null);
                    total = 0;
                    while (locations_cursor.moveToNext()) {
                        try {
                            JsonNode item_data =  new ObjectMapper().readTree(locations_cursor.getString(locations_cursor.getColumnIndex("data")));
                            if (item_data != null) {
                                if (item_data.get("products_free") != null) {
                                    for (JsonNode item : item_data.get("products_free")) {
                                        total += item.get("value").asDouble();
                                    }
                                }
                            }
                        } catch (IOException e) {
                            optimus.AddError("LocationViewFragment lit_total_marketing_materials", e.getMessage(), e);
                        }
                    }
                    locations_cursor.close();
                    ((TextView)getView().findViewById(R.id.lit_materials)).setText(Common.GenerateFormat(total));

                    // PRODUCTS FREE
                    sql_query = "SELECT form.data FROM form ";
                    // Products free and events below use the same text matching, with option_id 39
                    // in the JSON pattern. Distribution, proposals and comments are not counted
                    // for distributors.
                    sql_query += "WHERE option_id = 37 AND REPLACE(form.data, ' ', '') LIKE '%\"object_id\":" + ID + ",%' AND REPLACE(form.data, ' ', '') LIKE '%\"option_id\":39,%' ";
                    locations_cursor = optimus.dbHelper.get_db_readonly().rawQuery(sql_query, null);
                    total = 0;
                    while (locations_cursor.moveToNext()) {
                        try {
                            JsonNode item_data =  new ObjectMapper().readTree(locations_cursor.getString(locations_cursor.getColumnIndex("data")));
                            if (item_data != null) {
                                if (item_data.get("products") != null) {
                                    for (JsonNode item : item_data.get("products")) {
                                        total += item.get("value").asDouble();
                                    }
                                }
                            }
                        } catch (IOException e) {
                            optimus.AddError("LocationViewFragment lit_total_marketing_materials", e.getMessage(), e);
                        }
                    }
                    locations_cursor.close();
                    ((TextView)getView().findViewById(R.id.lit_product_free)).setText(Common.GenerateFormat(total));

                    // EVENTS
                    sql_query = "SELECT form.data FROM form ";
                    sql_query += "WHERE option_id = 32 AND REPLACE(form.data, ' ', '') LIKE '%\"object_id\":" + ID + ",%' AND REPLACE(form.data, ' ', '') LIKE '%\"option_id\":39,%' ";
                    locations_cursor = optimus.dbHelper.get_db_readonly().rawQuery(sql_query, null);
                    counter = 0;
                    while (locations_cursor.moveToNext()) {
                        counter++;
                    }
                    locations_cursor.close();
                    ((TextView)getView().findViewById(R.id.lit_events)).setText(Common.GenerateFormat(counter));
                }

                // BIND ATTRIBUTES AND PHOTOS
                bindAttributes();
                bindPhotos();
            }
        } catch (Exception ex) {
            optimus.AddError("LocationViewFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Shows the record's position with one fixed marker at zoom 11 when map_location is set.
     * Otherwise it centres on the device's current location at zoom 11, and it uses a fixed centre
     * at zoom 8 when there is no usable fix.
     */
    private void setMap() {
        try {
            // Clearing the overlays first keeps repeated calls from stacking markers on top of
            // each other.
            mapView.getOverlays().clear();
            if (map_location != null) {
                marker = new Marker(mapView);
                marker.setPosition(map_location);
                // The bottom-centre anchor puts the tip of the pin icon on the coordinate instead
                // of its middle.
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                marker.setIcon(getResources().getDrawable(R.drawable.ic_marker_editable));
                // The marker stays put because this screen only displays the position.
                marker.setDraggable(false);
                mapView.getOverlays().add(marker);
                mapView.getController().setCenter(marker.getPosition());
                mapView.getController().setZoom(11);
            } else if (optimus.get_current_location().getAccuracy() > 0) {
                mapView.getController().setCenter(new GeoPoint(optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude()));
                mapView.getController().setZoom(11);
            } else {
                mapView.getController().setCenter(new GeoPoint(44, 17));
                mapView.getController().setZoom(8);
            }
            // invalidate makes the map redraw with the new overlays, centre and zoom.
            mapView.invalidate();
        } catch (Exception ex) {
            optimus.AddError("LocationViewFragment setMap", ex.getMessage(), ex);
        }
    }

    /**
     * Creates the adapter on the first call and only notifies it on later calls. Because the
     * adapter reads the documents field, a list reassigned by bindData shows after the notify.
     */
    public void bindPhotos() {
        try {
            if (grid_images.getAdapter() == null) {
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            } else {
                ((ImageAdapter)grid_images.getAdapter()).notifyDataSetChanged();
            }
        } catch (Exception ex) {
            optimus.AddError("LocationViewFragment bindPhotos", ex.getMessage(), ex);
        }
    }

    /**
     * Grid adapter with one image cell per document in the fragment's documents field; it keeps no
     * list of its own.
     */
    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;

        public ImageAdapter (Context c) {
            context = c;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Follows the current documents reference, so a null list would throw here.
         */
        public int getCount() {
            return documents.size();
        }

        /**
         * Returns the position itself rather than the document; code that needs the document
         * indexes documents directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new cell on every call instead of reusing convertView.
            View item = mInflater.inflate(R.layout.item_image, parent, false);
            try {
                // A document with image bytes in memory is loaded from those bytes through Glide,
                // scaled to fit within 240 by 240. An empty or null array goes to the server fetch
                // instead.
                if (documents.get(position).image != null && documents.get(position).image.length > 0) {
                    Glide.with(context)
                            .load(documents.get(position).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into(((ImageView)item.findViewById(R.id.i_image)));
                } else {
                    // The request parameter is inline JSON built from the document: DocumentID 7
                    // and ItemID 3 give
                    // {"id":7,"item_id":3,"option_id":0,"h":128,"w":0,"transparent":true}.
                    String URL = optimus.URL_Image + "GET?param={" + "\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}";
                    data_fetcher.load_from_response(context, item.findViewById(R.id.i_image), URL);
                }
                // Tagging the image with its position lets the click handler look up the tapped
                // document when the click happens.
                item.findViewById(R.id.i_image).setTag(position);
                item.findViewById(R.id.i_image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            final Bundle bundle = new Bundle();
                            // Passes both the in-memory bytes, which may be null, and a file URL
                            // built from the account id, the ItemID and the fileName to the image
                            // dialog.
                            bundle.putByteArray("data", documents.get((Integer)view.getTag()).image);
                            bundle.putString("url", optimus.URL_Image + optimus.getUser_2().account_id + "/Files" + "/" + documents.get((Integer)view.getTag()).ItemID + "/Documents/" + documents.get((Integer)view.getTag()).fileName);
                            ImageDialogFragment fragment = ImageDialogFragment.newInstance();
                            fragment.setArguments(bundle);
                            fragment.show(getFragmentManager() , "imageDialogFragment");
                        } catch (Exception ex) {
                            optimus.AddError("LocationViewFragment getView", ex.getMessage(), ex);
                        }
                    }
                });
            } catch (Exception ex) {
                optimus.AddError("LocationViewFragment getView", ex.getMessage(), ex);
            }
            return item;
        }
    }

    /**
     * Rebuilds the attribute rows from scratch in array order. Each entry shows attribute_name as
     * the title, value_name as the subtitle and a two-character badge, followed by a divider. An
     * entry missing either key throws, and the catch stops the loop, keeping the rows already
     * added.
     */
    public void bindAttributes() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Removing the old rows first keeps a repeated call from doubling the list.
            ll_attributes.removeAllViews();
            for (JsonNode item : attributes) {
                View item_layout = inflater.inflate(R.layout.item_title_row, ll_attributes, false);
                String content = item.get("attribute_name").asText();
                ((TextView)item_layout.findViewById(R.id.e_title)).setText(content);
                content = item.get("value_name").asText();
                ((TextView)item_layout.findViewById(R.id.e_subtitle)).setText(content);
                content = item.get("attribute_name").asText();
                // Names of one character, or empty names, are kept whole: "Size" gives "Si" and
                // "A" gives "A".
                if (content.length() > 1) {
                    content = content.substring(0, 2);
                }
                ((TextView)item_layout.findViewById(R.id.e_short)).setText(content);
                ll_attributes.addView(item_layout);
                ll_attributes.addView(inflater.inflate(R.layout.list_divider, ll_attributes, false));
            }
        } catch (Exception ex) {
            optimus.AddError("LocationViewFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Same row layout as bindAttributes, with distributor_name as both the title and the badge
     * source and no subtitle. Each row can be removed with a long press.
     */
    public void bindDistributors() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ll_distributors.removeAllViews();
            for (JsonNode item : distributors) {
                View item_layout = inflater.inflate(R.layout.item_title_row, ll_distributors, false);
                String content = item.get("distributor_name").asText();
                ((TextView)item_layout.findViewById(R.id.e_title)).setText(content);
                if (content.length() > 1) {
                    content = content.substring(0, 2);
                }
                ((TextView)item_layout.findViewById(R.id.e_short)).setText(content);
                // The row keeps its JSON entry as its tag, so the long-press handler knows which
                // distributor the row shows.
                item_layout.setTag(item);
                item_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            // The cast needs each entry to be a JSON object; anything else throws
                            // and is only logged.
                            ObjectNode row = (ObjectNode) view.getTag();
                            for (int i = 0; i < distributors.size(); i++) {
                                // Matches on distributor_id rather than on the same node, and the
                                // break removes only the first entry with that id. This changes
                                // only the distributors array held by this fragment.
                                if (distributors.get(i).get("distributor_id").asLong() == row.get("distributor_id").asLong()) {
                                    distributors.remove(i);
                                    break;
                                }
                            }
                            // Redraws every row from the shortened array, which also attaches
                            // fresh tags and listeners.
                            bindDistributors();
                        } catch (Exception ex) {
                            optimus.AddError("LocationEditFragment", ex.getMessage(), ex);
                        }
                        // Returning true consumes the long press, so no ordinary click is also
                        // delivered to the row.
                        return true;
                    }
                });
                ll_distributors.addView(item_layout);
                ll_distributors.addView(inflater.inflate(R.layout.list_divider, ll_distributors, false));
            }
        } catch (Exception ex) {
            optimus.AddError("LocationEditFragment", ex.getMessage(), ex);
        }
    }
}
