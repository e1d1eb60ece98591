/*
 * Shows one distributor record from the local database as a full-screen, read-only dialog, along
 * with buttons that open the related editing, free-product, event and material screens.
 * onViewCreated reads ID and OptionID from the arguments, wires the buttons and contact rows, and
 * then calls bindData. bindData fills the text views and the shared fields map_location,
 * attributes and documents, and it also computes three totals with raw SQL. bindAttributes,
 * bindPhotos, the ImageAdapter and setMap then read those shared fields. The order matters: the
 * empty-field row hiding and setMap both depend on values that bindData sets, so they must run
 * after it.
 */
package ba.optimus.fragments.distributors;

import android.content.ActivityNotFoundException;
import android.content.Context;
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
import ba.optimus.fragments.documents.ImageDialogFragment;
import ba.optimus.fragments.events.EventsFragment;
import ba.optimus.fragments.marketing.materials.MaterialsFragment;
import ba.optimus.fragments.products.Product_Free_Action_Fragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.Distributor;
import ba.optimus.models.Document;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class DistributorViewFragment extends BaseDialogFragment {

    /**
     * Stays null unless the distributor has nonzero coordinates, and setMap then falls back to
     * another center.
     */
    GeoPoint map_location;
    LinearLayout ll_attributes;
    GridView grid_images;
    Long ID = 0L, OptionID = 0L;
    /**
     * Starts as an empty array, so bindAttributes draws no rows until bindData replaces it with
     * the record's "attributes" array.
     */
    public ArrayNode attributes = JsonNodeFactory.instance.arrayNode();
    /**
     * Read live by ImageAdapter.getCount, so when bindData reassigns this field the grid picks up
     * the new list on its next refresh.
     */
    ArrayList<Document> documents = new ArrayList<Document>();

    MapView mapView;
    Marker marker;

    /**
     * Returns a bare instance, and the caller is expected to attach a Bundle with "ID" and
     * "OptionID" before showing it.
     */
    public static DistributorViewFragment newInstance() {
        return new DistributorViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen dialog style must be set here, before the dialog and its view are
        // created, for it to take effect.
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_distributor_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            // A value is copied only when it is positive, so a missing, zero or negative argument
            // keeps the default 0, and bindData then shows nothing.
            if (getArguments() != null && getArguments().getLong("ID", 0) > 0)
                ID = getArguments().getLong("ID", 0);
            if (getArguments() != null && getArguments().getLong("OptionID", 0) > 0)
                OptionID = getArguments().getLong("OptionID", 0);


            // Common.setMapParameters configures the map before anything is drawn on it; setMap
            // later places the marker and center.
            mapView = (MapView) getView().findViewById(R.id.mapView);
            Common.setMapParameters(mapView);
            ll_attributes = (LinearLayout) getView().findViewById(R.id.ll_attributes);
            grid_images = (GridView) getView().findViewById(R.id.grid_images);


            // The edit button is first made visible and then hidden unless OptionID is exactly 39,
            // so only that option can open the editor.
            getView().findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
            if (OptionID != 39)
                getView().findViewById(R.id.btn_edit).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("ObjectID", ID);
                        bundle.putLong("OptionID", OptionID);
                        DistributorEditFragment editFragment = DistributorEditFragment.newInstance();
                        editFragment.setArguments(bundle);
                        // Hands the editor a reference to this view fragment, so the editor can
                        // reach back to it.
                        editFragment.fragment = DistributorViewFragment.this;
                        // add() keeps this fragment alive underneath the editor instead of
                        // replacing it, and addToBackStack makes Back return here.
                        DistributorViewFragment.this.getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, editFragment, "distributorEditFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("DistributorViewFragment btn_edit", ex.getMessage(), ex);
                    }
                }
            });

            // This button and the events and materials buttons below all pass the same ObjectID
            // and OptionID pair, so each child screen filters by this distributor.
            getView().findViewById(R.id.btn_products_free).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("ObjectID", ID);
                        bundle.putLong("OptionID", OptionID);
                        Fragment fragment = Product_Free_Action_Fragment.newInstance();
                        fragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "product_free_action_fragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("DistributorViewFragment btn_products_free", ex.getMessage(), ex);
                    }
                }
            });
            getView().findViewById(R.id.btn_events).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("ObjectID", ID);
                        bundle.putLong("OptionID", OptionID);
                        Fragment eventsFragment = EventsFragment.newInstance();
                        eventsFragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, eventsFragment, "eventsFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("DistributorViewFragment btn_events", ex.getMessage(), ex);
                    }
                }
            });
            getView().findViewById(R.id.btn_materials).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("ObjectID", ID);
                        bundle.putLong("OptionID", OptionID);
                        Fragment materialsFragment = MaterialsFragment.newInstance();
                        materialsFragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, materialsFragment, "materialsFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("DistributorViewFragment btn_materials", ex.getMessage(), ex);
                    }
                }
            });

            // The number is read from the label when tapped, not when bound; ACTION_DIAL only
            // opens the dialer with the number filled in, and nothing happens while the label is
            // empty.
            getView().findViewById(R.id.ll_call_mobile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(((TextView) getView().findViewById(R.id.lit_mobile)).getText().toString())) {
                        Uri uri = Uri.parse("tel:" + ((TextView) getView().findViewById(R.id.lit_mobile)).getText().toString());
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(intent);
                    }
                }
            });

            getView().findViewById(R.id.ll_call_phone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(((TextView) getView().findViewById(R.id.lit_phone)).getText().toString())) {
                        Uri uri = Uri.parse("tel:" + ((TextView) getView().findViewById(R.id.lit_phone)).getText().toString());
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(intent);
                    }
                }
            });

            getView().findViewById(R.id.ll_navigate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(((TextView) getView().findViewById(R.id.lit_address)).getText().toString())) {
                        // Spaces in the address become '+', and the city is appended after ",+";
                        // for example, address "Main St 5" and city "Town" give
                        // google.navigation:q=Main+St+5,+Town.
                        Uri uri = Uri.parse("google.navigation:q=" + ((TextView) getView().findViewById(R.id.lit_address)).getText().toString().replace(" ", "+") + ",+" + ((TextView) getView().findViewById(R.id.lit_city)).getText().toString());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Targets the Google Maps activity directly, and if it is absent the catch
                        // below retries with an intent any app may handle.
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            try {
                                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(unrestrictedIntent);
                            } catch (ActivityNotFoundException innerEx) {
                                // Reached only when no installed app can handle the navigation URI
                                // at all.
                                Toast.makeText(getActivity(), "Please install a maps application", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });

            // Must run before the visibility checks below, because the address, mobile and phone
            // labels are filled only inside bindData.
            bindData();

            // Each contact row is hidden when its label is still empty after binding, so a
            // distributor without an address gets no navigate action.
            if (TextUtils.isEmpty(((TextView) getView().findViewById(R.id.lit_address)).getText().toString()))
                getView().findViewById(R.id.ll_navigate).setVisibility(View.GONE);
            if (TextUtils.isEmpty(((TextView) getView().findViewById(R.id.lit_mobile)).getText().toString()))
                getView().findViewById(R.id.ll_call_mobile).setVisibility(View.GONE);
            if (TextUtils.isEmpty(((TextView) getView().findViewById(R.id.lit_phone)).getText().toString()))
                getView().findViewById(R.id.ll_call_phone).setVisibility(View.GONE);

            // Runs after bindData so that map_location is already known when the marker is placed.
            if (mapView != null)
                setMap();

        } catch (Exception ex) {
            // Any failure during setup is logged, and the steps after it are skipped for this
            // view.
            optimus.AddError("DistributorViewFragment onViewCreated", ex.getMessage(), ex);
        }

    }

    /**
     * Public and safe to call again: it overwrites the labels and totals, and the two calls at its
     * end rebuild the attribute rows and refresh the grid. It does not redraw the map.
     */
    public void bindData() {
        try {
            // Works only for OptionID 39 with a positive ID; any other combination leaves the view
            // as the layout defines it.
            if (ID > 0 && OptionID == 39) {
                Distributor distributor = DL_Distributors.GET_BY_DistributorID(ID);
                // If the lookup returns null, the labels stay unset, but bindAttributes and
                // bindPhotos still run with whatever attributes and documents already hold.
                if (distributor != null) {
                    ((TextView) getView().findViewById(R.id.lit_name)).setText(distributor.Name);
                    // The code label is hidden, and the distributor's Code is shown in the
                    // lit_distributor label instead.
                    getView().findViewById(R.id.lit_code).setVisibility(View.GONE);

                    ((TextView) getView().findViewById(R.id.lit_distributor)).setText(distributor.Code);

                    // coordinates are stored as integers scaled by 10^7
                    if (distributor.Latitude != 0 && distributor.Longitude != 0)
                        map_location = new GeoPoint(distributor.Latitude / 10000000.0, distributor.Longitude / 10000000.0);

                    // Every JSON key is optional; when a key is missing, its label keeps its
                    // layout text, which later decides whether the contact row is hidden.
                    if (distributor.data.get("address") != null)
                        ((TextView) getView().findViewById(R.id.lit_address)).setText(distributor.data.get("address").asText());
                    if (distributor.data.get("city") != null)
                        ((TextView) getView().findViewById(R.id.lit_city)).setText(distributor.data.get("city").asText());
                    if (distributor.data.get("state") != null)
                        ((TextView) getView().findViewById(R.id.lit_state)).setText(distributor.data.get("state").asText());
                    if (distributor.data.get("country") != null)
                        ((TextView) getView().findViewById(R.id.lit_country)).setText(distributor.data.get("country").asText());

                    if (distributor.data.get("telephone") != null)
                        ((TextView) getView().findViewById(R.id.lit_phone)).setText(distributor.data.get("telephone").asText());
                    if (distributor.data.get("mobile") != null)
                        ((TextView) getView().findViewById(R.id.lit_mobile)).setText(distributor.data.get("mobile").asText());
                    if (distributor.data.get("email_address") != null)
                        ((TextView) getView().findViewById(R.id.lit_email)).setText(distributor.data.get("email_address").asText());
                    if (distributor.data.get("website") != null)
                        ((TextView) getView().findViewById(R.id.lit_website)).setText(distributor.data.get("website").asText());

                    // The cast requires "attributes" to be a JSON array, and any other shape
                    // throws, which is logged by the outer catch.
                    if (distributor.data.get("attributes") != null)
                        attributes = (ArrayNode) distributor.data.get("attributes");

                    // The list is shared by reference with the Distributor object and is read by
                    // ImageAdapter.
                    documents = distributor.documents;

                    // The client is looked up separately by ClientID, and its name is shown only
                    // when that lookup finds a record.
                    Client client = DL_Clients.GetByClientID(distributor.ClientID);
                    if (client != null)
                        ((TextView) getView().findViewById(R.id.lit_client)).setText(client.Name);

                    double total = 0;
                    // Adds up the "value" of every entry in each row's "products_free" array; for
                    // example, rows holding [2, 3] and [5] give a total of 10.
                    Cursor cursor = optimus.dbHelper.get_db_readonly().rawQuery("SELECT product_free_action.data FROM product_free_action WHERE option_id = 39 AND object_id = " + ID, null);
                    while (cursor.moveToNext()) {
                        try {
                            // A row whose JSON cannot be parsed is logged and skipped, so the
                            // remaining rows still count toward the total.
                            JsonNode params = new ObjectMapper().readTree(cursor.getString(cursor.getColumnIndex("data")));
                            if (params != null && params.get("products_free") != null)
                                for (JsonNode row : params.get("products_free"))
                                    total += row.get("value").asDouble();
                        } catch (IOException ex) {
                            optimus.AddError("DistributorViewFragment lit_total_marketing_materials", ex.getMessage(), ex);
                        }
                    }
                    // The cursor is closed before it is reassigned, because the same variable is
                    // reused for the next two queries.
                    cursor.close();
                    ((TextView) getView().findViewById(R.id.lit_total_marketing_materials)).setText(getString(R.string.distributor_marketing_materials) + " (" + Common.GenerateFormat(total) + ")");

                    // total is reset to 0 so this sum does not include the previous one.
                    total = 0;
                    // REPLACE removes spaces so the LIKE patterns match whatever the JSON spacing
                    // is; the comma after the ID means 12 does not match 123, and the key must be
                    // followed by a comma.
                    cursor = optimus.dbHelper.get_db_readonly().rawQuery("SELECT form.data FROM form WHERE option_id = 37 AND REPLACE(form.data, ' ', '') LIKE '%\"object_id\":" + ID + ",%' AND REPLACE(form.data, ' ', '') LIKE '%\"option_id\":39,%' ", null);
                    while (cursor.moveToNext()) {
                        try {
                            JsonNode params = new ObjectMapper().readTree(cursor.getString(cursor.getColumnIndex("data")));
                            if (params != null && params.get("products") != null)
                                for (JsonNode row : params.get("products"))
                                    total += row.get("value").asDouble();
                        } catch (IOException ex) {
                            optimus.AddError("DistributorViewFragment lit_total_marketing_materials", ex.getMessage(), ex);
                        }
                    }
                    cursor.close();
                    ((TextView) getView().findViewById(R.id.lit_total_free_products)).setText(getString(R.string.distributor_free_products) + " (" + Common.GenerateFormat(total) + ")");

                    total = 0;
                    // The same JSON text filter is used on form rows with option_id 32, but here
                    // the rows are only counted, not summed.
                    cursor = optimus.dbHelper.get_db_readonly().rawQuery("SELECT form.data FROM form WHERE option_id = 32 AND REPLACE(form.data, ' ', '') LIKE '%\"object_id\":" + ID + ",%' AND REPLACE(form.data, ' ', '') LIKE '%\"option_id\":39,%' ", null);
                    while (cursor.moveToNext()) {
                        // Each matching row adds 1, so this total is a count that is then
                        // formatted like the sums above.
                        total += 1;
                    }
                    cursor.close();
                    ((TextView) getView().findViewById(R.id.lit_total_events)).setText(getString(R.string.distributor_events) + " (" + Common.GenerateFormat(total) + ")");


                }
                // Both calls sit outside the null check, so they run whenever the ID and option
                // test passes.
                bindAttributes();
                bindPhotos();
            }
        } catch (Exception ex) {
            optimus.AddError("DistributorViewFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Chooses between three centers: the distributor's point with a marker at zoom 11, the device
     * location at zoom 11 when its accuracy is above 0, or else a fixed point at zoom 8.
     */
    private void setMap() {
        try {
            // All overlays are cleared first, so calling this again does not stack a second
            // marker.
            mapView.getOverlays().clear();
            if (map_location != null) {

                marker = new Marker(mapView);
                marker.setPosition(map_location);
                // The bottom-center anchor puts the tip of the pin on the coordinate.
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                marker.setIcon(getResources().getDrawable(R.drawable.ic_marker_distributor));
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
            // Forces a redraw so that the new overlay and center appear at once.
            mapView.invalidate();
        } catch (Exception ex) {
            optimus.AddError("DistributorViewFragment setMap", ex.getMessage(), ex);
        }
    }

    /**
     * The first call creates the adapter; later calls keep it and only notify it, and since it
     * reads documents directly, a reassigned list still shows.
     */
    public void bindPhotos() {
        try {
            if (grid_images.getAdapter() == null)
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            else
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
        } catch (Exception ex) {
            optimus.AddError("DistributorViewFragment bindPhotos", ex.getMessage(), ex);
        }
    }

    /**
     * Clears the container first, so repeated calls replace the rows instead of adding to them;
     * each attribute adds a row and then a separator.
     */
    public void bindAttributes() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ll_attributes.removeAllViews();
            for (JsonNode node : attributes) {
                View view = inflater.inflate(R.layout.item_list_row, ll_attributes, false);
                // Each node must have "attribute_name" and "value_name"; if either is missing, the
                // exception is logged and the remaining attributes are not drawn.
                String field_name = node.get("attribute_name").asText();
                ((TextView) view.findViewById(R.id.custom_field_name)).setText(field_name);
                ((TextView) view.findViewById(R.id.custom_field_value)).setText(node.get("value_name").asText());
                // The icon shows the first two characters; for example, "Color" becomes "Co",
                // while a one-character or empty name is shown unchanged.
                if (field_name.length() > 1)
                    field_name = field_name.substring(0, 2);
                ((TextView) view.findViewById(R.id.custom_field_icon)).setText(field_name);
                ll_attributes.addView(view);
                ll_attributes.addView(inflater.inflate(R.layout.row_separator, ll_attributes, false));
            }
        } catch (Exception ex) {
            optimus.AddError("DistributorViewFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Serves the documents list to the grid, showing either the stored image bytes or an image
     * fetched from the server.
     */
    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;

        public ImageAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return documents.size();
        }

        /**
         * Returns the position, not the document, so callers index documents themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new cell on every call and ignores convertView, so cells are never recycled.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final View layout = mInflater.inflate(R.layout.item_image_grid, parent, false);
            try {

                // Local bytes are preferred and scaled to fit inside 240 by 240; an empty or null
                // array falls through to the server request below.
                if (documents.get(position).image != null && documents.get(position).image.length > 0)
                    Glide.with(context).load(documents.get(position).image).apply(new RequestOptions().override(240, 240).fitCenter()).into((ImageView) layout.findViewById(R.id.image_view));
                else {
                    // The request parameters are JSON built into the URL from the DocumentID, the
                    // ItemID and a height of 128, with the width left at 0.
                    data_fetcher.load_from_response(context, layout.findViewById(R.id.image_view), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                }

                // The position is stored in the view's tag so the click handler can find its
                // document without capturing the loop variable.
                layout.findViewById(R.id.image_view).setTag(position);
                layout.findViewById(R.id.image_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Bundle bundle = new Bundle();
                            // The local bytes, which may be null, and a file URL built from the
                            // account id, item id and file name are both passed, so the dialog has
                            // two possible sources.
                            bundle.putByteArray("data", documents.get((int) v.getTag()).image);
                            bundle.putString("url", optimus.URL_Image + optimus.getUser_2().account_id + "/" + "Files" + "/" + documents.get((int) v.getTag()).ItemID + "/" + "Documents" + "/" + documents.get((int) v.getTag()).fileName);

                            ImageDialogFragment imageFragment = ImageDialogFragment.newInstance();
                            imageFragment.setArguments(bundle);
                            imageFragment.show(getFragmentManager(), "imageDialogFragment");
                        } catch (Exception ex) {
                            optimus.AddError("DistributorViewFragment getView", ex.getMessage(), ex);
                        }
                    }
                });

            } catch (Exception ex) {
                optimus.AddError("DistributorViewFragment getView", ex.getMessage(), ex);
            }

            // The cell is returned even when loading fails, so the grid always gets a view for
            // each position.
            return layout;
        }
    }
}
