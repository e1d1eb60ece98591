/*
 * Provides a full-screen dialog for creating or editing a client, delivery place or location, and
 * queues the result as an unsynced Form through DL_Forms. onViewCreated reads the ID, ObjectID and
 * OptionID arguments, finds the views and wires the parent-client autocomplete, the type spinner,
 * photo capture and attribute adding. It then calls bindData, which loads an existing record when
 * ObjectID and OptionID select one. onResume draws a draggable marker on the osmdroid map at the
 * shared location field. The documents list and the attributes array are shared by the photo grid,
 * the attribute rows and save, which validates the name and parent tag and writes everything into
 * the form's JSON data.
 */
package ba.optimus.fragments.clients;

import android.app.Activity;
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;

import ba.optimus.data.DL_Clients;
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
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.models.Document;
import ba.optimus.models.Form;
import ba.optimus.models.Location;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ClientEditFragment extends BaseDialogFragment {
    AutoCompleteTextView txb_client;
    LinearLayout ll_attributes;
    EditText txb_name;
    EditText txb_description;
    EditText txb_code;
    EditText txb_address;
    EditText txb_telephone;
    EditText txb_mobile;
    EditText txb_emailaddress;
    EditText txb_website;

    Spinner sp_type;
    Switch chk_active;

    SpinnerAdapter adapter_type;
    SpinnerItem[] type_items;

    GridView grid_images;

    /**
     * ID goes into the saved JSON "id", the form's form_id and each captured photo's document.
     * ObjectID is the record being edited and OptionID picks its kind. Each stays 0 unless a
     * positive argument replaces it.
     */
    Long ID = 0L;
    Integer OptionID = 0;
    Long ObjectID = 0L;
    Marker marker;
    MapView mapView;
    /**
     * Starting map position, used when neither the device location nor a stored location position
     * replaces it. setMap puts the marker here, and a finished drag writes the new position back.
     */
    GeoPoint location = new GeoPoint(44.5, 17.5);
    /**
     * Camera output target chosen before the capture intent starts. It is saved and restored
     * through the instance state so onActivityResult can still find the photo after the fragment
     * is recreated.
     */
    Uri fileUri;

    /**
     * Attached photos. The grid adapter reads this field directly, a long press on a photo removes
     * it, and save sends its names in the JSON as well as the list itself on the form.
     */
    ArrayList<Document> documents = new ArrayList<>();
    /**
     * Each element must carry attribute_name, value_name and attribute_id, which bindAttributes
     * reads. It starts empty and is replaced by the stored array when a location is loaded.
     */
    public ArrayNode attributes = JsonNodeFactory.instance.arrayNode();
    /**
     * Cursor adapter that feeds client suggestions to the parent field. It starts with no cursor,
     * and the filter supplies one on each query.
     */
    SimpleCursorAdapter mAdapterClients;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen style must be set here, before the dialog is created. The restore below
        // brings back a camera target chosen before recreation.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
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
        return inflater.inflate(R.layout.clients_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Each argument is taken only when it is positive, so a missing, zero or negative
            // value keeps the default of 0.
            if (getArguments() != null && getArguments().getLong("ObjectID", 0L) > 0)
                ObjectID = getArguments().getLong("ObjectID", 0L);

            if (getArguments() != null && getArguments().getLong("ID", 0L) > 0)
                ID = getArguments().getLong("ID", 0L);

            if (getArguments() != null && getArguments().getInt("OptionID", 0) > 0)
                OptionID = getArguments().getInt("OptionID", 0);

            mapView = getView().findViewById(R.id.mapView);
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setMultiTouchControls(true);

            // A device location is used only when its accuracy is above 0. bindData runs later and
            // can still overwrite this with a location's stored position.
            if (optimus.get_current_location().getAccuracy() > 0)
                location = new GeoPoint(optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude());

            txb_name = getView().findViewById(R.id.txb_name);
            txb_description = getView().findViewById(R.id.txb_description);
            txb_code = getView().findViewById(R.id.txb_code);
            txb_address = getView().findViewById(R.id.txb_address);
            txb_telephone = getView().findViewById(R.id.txb_telephone);
            txb_mobile = getView().findViewById(R.id.txb_mobile);
            txb_emailaddress = getView().findViewById(R.id.txb_emailaddress);
            txb_website = getView().findViewById(R.id.txb_website);
            txb_client = getView().findViewById(R.id.txb_client);
            ll_attributes = getView().findViewById(R.id.ll_attributes);
            chk_active = getView().findViewById(R.id.chk_active);
            grid_images = getView().findViewById(R.id.grid_images);
            sp_type = getView().findViewById(R.id.sp_type);

            // Columns name, code and address fill the name, description and subtitle views of each
            // suggestion row.
            mAdapterClients = new SimpleCursorAdapter(getActivity(), R.layout.clients_list_item, null, new String[]{"name", "code", "address"}, new int[]{R.id.name, R.id.description, R.id.subtitle}, 0);
            mAdapterClients.setFilterQueryProvider(new FilterQueryProvider() {
                // The query uses the field's current trimmed text rather than the str argument. If
                // DL_Clients.GET throws, the error is logged and null is returned, which leaves
                // the suggestion list empty.
                public Cursor runQuery(CharSequence str) {
                    try {
                        return DL_Clients.GET(txb_client.getText().toString().trim());
                    } catch (Exception e) {
                        optimus.AddError("ClientEditFragment mAdapterClients", e.getMessage(), e);
                        return null;
                    }
                }
            });
            mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                // The text written into the field after a pick is the row's name column. If that
                // column cannot be read, the field receives an empty string.
                public CharSequence convertToString(Cursor cur) {
                    String columnValue = "";
                    try {
                        int index = cur.getColumnIndexOrThrow("name");
                        columnValue = cur.getString(index);
                    } catch (Exception e) {
                    }
                    return (CharSequence) columnValue;
                }
            });

            txb_client.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.dialog_white));
            txb_client.setAdapter(mAdapterClients);
            // AutoCompleteTextView raises a threshold below 1 to 1, so suggestions appear from the
            // first typed character.
            txb_client.setThreshold(0);

            // When a suggestion is picked, the field first replaces its text, which fires the
            // watcher below and resets the tag to 0 while the field is focused. The item click is
            // delivered after that, so the picked id set here is the value that remains.
            txb_client.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The tag holds the picked client's id. save() reads it as the parent id and
                        // rejects it when it is null or 0.
                        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                        txb_client.setTag(cursor.getLong(cursor.getColumnIndexOrThrow("client_id")));
                    } catch (Exception e) {
                        optimus.AddError("ClientEditFragment txb_client", e.getMessage(), e);
                    }
                }
            });

            txb_client.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Clearing the text resets the parent to 0L so save() refuses it. Editing the
                    // text in the focused field also resets it until a client is picked again.
                    if (TextUtils.isEmpty(txb_client.getText().toString()) || txb_client.hasFocus()) {
                        txb_client.setTag(0L);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // The ids 31, 38 and 18 are the OptionID values bindData tests, and positions 0, 1 and
            // 2 are the ones it selects for them. The selected item's id becomes option_id when
            // saving.
            type_items = new SpinnerItem[3];
            type_items[0] = new SpinnerItem(31L, getString(R.string.LocationType));
            type_items[1] = new SpinnerItem(38L, getString(R.string.ClientType));
            type_items[2] = new SpinnerItem(18L, getString(R.string.DeliveryPlace));
            adapter_type = new SpinnerAdapter(getActivity(), R.layout.custom_spinner_item, type_items);
            sp_type.setAdapter(adapter_type);

            getView().findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The target URI is stored in the field before launching, because the
                        // camera writes to it and onActivityResult reads it under the same request
                        // code 100.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(intent, 100);
                    } catch (Exception e) {
                        optimus.AddError("ClientEditFragment btn_photo", e.getMessage(), e);
                    }
                }
            });

            getView().findViewById(R.id.btn_attribute).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The attribute dialog gets this fragment, an empty item and option id 38,
                        // whatever type the spinner shows.
                        Attributes_Add_Fragment f = Attributes_Add_Fragment.newInstance();
                        f.fragment = ClientEditFragment.this;
                        f.item = JsonNodeFactory.instance.objectNode();
                        f.option_id = 38L;
                        f.show(getActivity().getSupportFragmentManager(), "attributes_add_fragment");
                    } catch (Exception e) {
                        optimus.AddError("ClientEditFragment btn_attribute", e.getMessage(), e);
                    }
                }
            });

            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });

            // Runs last because it writes into the views and adapters set up above.
            bindData();
        } catch (Exception e) {
            optimus.AddError("ClientEditFragment onViewCreated", e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // mapView stays null if onViewCreated failed before finding it. setMap rebuilds the
            // marker on every resume from location, so a dragged position survives because the
            // drag handler saved it there.
            if (mapView != null) {
                setMap();
            }
        } catch (Exception ex) {
            optimus.AddError("ClientEditFragment onResume", ex.getMessage(), ex);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back does not close the form directly. It opens a confirmation: OK dismisses both the
        // confirmation and this fragment's dialog, and Cancel dismisses only the confirmation.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                try {
                    final Dialog mDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    mDialog.setContentView(R.layout.dialog_ok);
                    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    // Because the confirmation cannot be cancelled, back or a touch outside leaves
                    // it open, and only its two buttons close it.
                    mDialog.setCancelable(false);
                    ((TextView) mDialog.findViewById(R.id.title)).setText(R.string.Message);
                    ((TextView) mDialog.findViewById(R.id.text)).setText(R.string.leave_form);
                    mDialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                mDialog.dismiss();
                                ClientEditFragment.this.getDialog().dismiss();
                            } catch (Exception ex) {
                                optimus.AddError("ClientEditFragment onCreateDialog", ex.getMessage(), ex);
                            }
                        }
                    });
                    mDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mDialog.dismiss();
                        }
                    });
                    mDialog.show();

                } catch (Exception e) {
                    optimus.AddError("ClientEditFragment onCreateDialog", e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Loads at most one record, picked by OptionID 38, 18 or 31, when ObjectID is positive. For
     * any other OptionID, or ObjectID 0, the form stays blank and the type spinner stays enabled
     * at position 0. In all three branches the type is locked. Clients and delivery places hide
     * the parent field, while locations show their parent client's name.
     */
    private void bindData() {
        try {
            if (ObjectID > 0 && OptionID == 38) {
                sp_type.setSelection(1);
                sp_type.setEnabled(false);
                Client client = DL_Clients.GetByClientID(ObjectID);
                if (client != null) {
                    txb_name.setText(client.Name);
                    txb_address.setText(client.Address);
                    txb_telephone.setText(client.Telephone);
                    txb_mobile.setText(client.Mobile);
                    txb_emailaddress.setText(client.EmailAddress);
                    txb_website.setText(client.WebSite);
                    txb_code.setText(client.code);
                    txb_description.setText(client.Description);
                    // The client is its own parent here. The tag gets its ClientID so save's
                    // parent check passes while the field is hidden and disabled.
                    txb_client.setTag(client.ClientID);
                    txb_client.setEnabled(false);
                    txb_client.setVisibility(View.GONE);
                }
            }

            if (ObjectID > 0 && OptionID == 18) {
                sp_type.setSelection(2);
                sp_type.setEnabled(false);
                DeliveryPlace place = DL_Clients.GetByDeliveryPlaceID(ObjectID);
                if (place != null) {
                    txb_name.setText(place.Name);
                    txb_address.setText(place.Address);
                    txb_telephone.setText(place.Telephone);
                    txb_mobile.setText(place.Mobile);
                    txb_emailaddress.setText(place.EmailAddress);
                    txb_website.setText(place.WebSite);
                    txb_code.setText(place.code);
                    txb_description.setText(place.Description);
                    // A delivery place's parent is its ClientID, stored in the tag of the hidden
                    // field.
                    txb_client.setTag(place.ClientID);
                    txb_client.setEnabled(false);
                    txb_client.setVisibility(View.GONE);
                }
            }

            if (ObjectID > 0 && OptionID == 31) {
                sp_type.setSelection(0);
                sp_type.setEnabled(false);
                Location location = DL_Clients.GET_Location_ByID(ObjectID);
                if (location != null) {
                    txb_name.setText(location.Name);
                    txb_description.setText(location.Description);
                    txb_code.setText(location.Code);
                    // The contact fields live as optional keys in the location's JSON data, and
                    // any missing key leaves its field empty.
                    if (location.data.get("address") != null) txb_address.setText(location.data.get("address").asText());
                    if (location.data.get("telephone") != null) txb_telephone.setText(location.data.get("telephone").asText());
                    if (location.data.get("mobile") != null) txb_mobile.setText(location.data.get("mobile").asText());
                    if (location.data.get("emailaddress") != null) txb_emailaddress.setText(location.data.get("emailaddress").asText());
                    if (location.data.get("website") != null) txb_website.setText(location.data.get("website").asText());

                    if (location.data.get("attributes") != null) {
                        // After this, attributes refers to the node taken from the location's
                        // data. Adds and long-press removals then act on that node.
                        attributes = (ArrayNode) location.data.get("attributes");
                    }

                    // The grid adapter reads the documents field each time, so pointing it at the
                    // location's list is enough for bindPhotos to show those photos.
                    documents = location.documents;

                    // If no client is found, the tag stays unset and save refuses until a client
                    // is picked. The text is set before the tag, so the watcher's reset cannot
                    // clear the id set right after.
                    Client client = DL_Clients.GetByClientID(location.ParentID);
                    if (client != null) {
                        txb_client.setText(client.Name);
                        txb_client.setTag(client.ClientID);
                        txb_client.setEnabled(false);
                    }

                    // Active is stored as a number, and only 1 turns the switch on.
                    chk_active.setChecked(location.Active == 1);

                    // stored coordinates are degrees scaled by 1e7
                    if (location.Latitude != 0 && location.Longitude != 0)
                        this.location = new GeoPoint(location.Latitude / 10000000.0, location.Longitude / 10000000.0);
                }
            }

            // Both run on every path, so a new form shows an empty attribute list and an empty
            // photo grid.
            bindAttributes();
            bindPhotos();

            // Keeps the soft keyboard hidden when the dialog opens.
            if (getDialog() != null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ex) {
            optimus.AddError("ClientEditFragment bindData", ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the whole list from attributes on each call: it clears the container, then adds one
     * row and one divider per element. A long press on a row removes the entry and calls this
     * method again to redraw.
     */
    public void bindAttributes() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ll_attributes.removeAllViews();
            for (JsonNode attribute : attributes) {
                View view = inflater.inflate(R.layout.properties_list_item, ll_attributes, false);
                String name = attribute.get("attribute_name").asText();
                ((TextView) view.findViewById(R.id.txbTitle)).setText(name);
                ((TextView) view.findViewById(R.id.txbValue)).setText(attribute.get("value_name").asText());
                // Short title is the first two characters, so "Color" becomes "Co", while a
                // one-character or empty name is kept as it is.
                if (name.length() > 1) name = name.substring(0, 2);
                ((TextView) view.findViewById(R.id.txbShortTitle)).setText(name);
                view.setTag(attribute);
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            // The tag is the row's own JSON element. The loop removes only the
                            // first entry with the same attribute_id, so duplicate ids are removed
                            // one per long press.
                            ObjectNode item = (ObjectNode) v.getTag();
                            for (int i = 0; i < attributes.size(); i++) {
                                if (attributes.get(i).get("attribute_id").asLong() == item.get("attribute_id").asLong()) {
                                    attributes.remove(i);
                                    break;
                                }
                            }
                            bindAttributes();
                            return true;
                        } catch (Exception e) {
                            optimus.AddError("ClientEditFragment", e.getMessage(), e);
                        }
                        return true;
                    }
                });
                ll_attributes.addView(view);
                View div = inflater.inflate(R.layout.divider, ll_attributes, false);
                ll_attributes.addView(div);
            }
        } catch (Exception e) {
            optimus.AddError("ClientEditFragment", e.getMessage(), e);
        }
    }

    /**
     * The first call creates the adapter. Later calls only notify it, which is enough because the
     * adapter reads the documents field directly instead of keeping a copy.
     */
    public void bindPhotos() {
        try {
            if (grid_images.getAdapter() == null) {
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            } else {
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            }
        } catch (Exception e) {
            optimus.AddError("ClientEditFragment bindPhotos", e.getMessage(), e);
        }
    }

    /**
     * Grid adapter with no list of its own: the count and each row come from the enclosing
     * fragment's documents, and getItem and getItemId just return the position.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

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

        public View getView(final int position, View view, ViewGroup parent) {
            // A fresh row is inflated for every position, so no listener or tag from a recycled
            // view carries over.
            View v = mInflater.inflate(R.layout.documents_list_item_small, parent, false);
            try {

                // Photos with image bytes in memory are drawn by Glide, scaled to fit 240 by 240.
                // Photos without bytes are fetched from the image service with a request naming
                // the document id, item id and a height of 128.
                if ((documents.get(position).image != null && documents.get(position).image.length > 0)) {
                    Glide.with(context).load(documents.get(position).image).apply(new RequestOptions().override(240, 240).fitCenter()).into((ImageView) v.findViewById(R.id.imageview));
                } else {
                    data_fetcher.load_from_response(context, v.findViewById(R.id.imageview), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0,\"h\":" + 128 + ",\"w\":0,\"transparent\":true}");
                }

                ((ImageView) v.findViewById(R.id.imageview)).setTag(position);
                ((ImageView) v.findViewById(R.id.imageview)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position comes from the view's tag. The viewer gets both the
                        // in-memory bytes and a URL built from the account id, the document's
                        // ItemID and its file name.
                        try {
                            Bundle args = new Bundle();
                            args.putByteArray("data", documents.get((int) view.getTag()).image);
                            args.putString("url", optimus.URL_Image + optimus.getUser_2().account_id + "/Files/" + documents.get((int) view.getTag()).ItemID + "/Documents/" + documents.get((int) view.getTag()).fileName);
                            ImageDialogFragment dialog = ImageDialogFragment.newInstance();
                            dialog.setArguments(args);
                            dialog.show(getFragmentManager(), "imageDialogFragment");
                        } catch (Exception ex) {
                            optimus.AddError("ClientEditFragment getView", ex.getMessage(), ex);
                        }
                    }
                });

                ((ImageView) v.findViewById(R.id.imageview)).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Removes by the tagged position, then refreshes the grid. Later photos
                        // shift down one place, and their rows are rebuilt with new position tags.
                        documents.remove((int) view.getTag());
                        bindPhotos();
                        return true;
                    }
                });

            } catch (Exception e) {
                optimus.AddError("ClientEditFragment getView", e.getMessage(), e);
            }
            return v;
        }
    }

    /**
     * Clearing all overlays first means repeated calls, one per onResume, leave exactly one
     * marker. The map is then centred on the marker at zoom 11.
     */
    private void setMap() {
        try {
            mapView.getOverlays().clear();
            marker = new Marker(mapView);
            marker.setPosition(location);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setIcon(getResources().getDrawable(R.drawable.ic_location));
            marker.setDraggable(true);
            marker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                }

                @Override
                public void onMarkerDrag(Marker marker) {
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    // Copies the dropped position into location, so the next setMap, for example
                    // after a resume, puts the marker back where it was dragged.
                    location = new GeoPoint(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
                }
            });
            mapView.getOverlays().add(marker);
            mapView.getController().setCenter(marker.getPosition());
            mapView.getController().setZoom(11);
            mapView.invalidate();
        } catch (Exception e) {
            optimus.AddError("ClientEditFragment setMap", e.getMessage(), e);
        }
    }

    /**
     * Refuses to save without a name, then without a parent tag other than null or 0, showing a
     * notification and keeping the dialog open. Otherwise it builds the JSON data and stores the
     * form.
     */
    private void save() {
        try {
            if (TextUtils.isEmpty(txb_name.getText())) {
                Notifications.showNotification(getActivity(), "", getString(R.string.add_name), 2);
                return;
            }
            // The tag is unboxed as a long, so 0 means no parent has been picked since the last
            // reset by the text watcher.
            if (txb_client.getTag() == null || ((long) txb_client.getTag()) == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.add_parent), 2);
                return;
            }
            ObjectNode data = JsonNodeFactory.instance.objectNode();
            data.put("id", ID);
            data.put("object_id", ObjectID);
            data.put("parent_id", Long.parseLong(txb_client.getTag().toString()));
            data.put("parent_name", txb_client.getText().toString());
            data.put("name", txb_name.getText().toString());
            data.put("description", txb_description.getText().toString());
            data.put("code", txb_code.getText().toString());
            data.put("address", txb_address.getText().toString());
            data.put("telephone", txb_telephone.getText().toString());
            data.put("mobile", txb_mobile.getText().toString());
            data.put("email_address", txb_emailaddress.getText().toString());
            data.put("website", txb_website.getText().toString());
            data.put("active", chk_active.isChecked());
            // For a new record this is the type the user chose. When editing, bindData has already
            // locked the spinner to the record's type.
            data.put("option_id", ((SpinnerItem) sp_type.getSelectedItem()).getId());
            // Both coordinates fall back to 0.0 when setMap has never created a marker.
            data.put("latitude", marker != null ? marker.getPosition().getLatitude() : 0.0);
            data.put("longitude", marker != null ? marker.getPosition().getLongitude() : 0.0);
            // form_latitude and form_longitude are the device location in degrees at the moment of
            // saving, separate from the marker's position above.
            data.put("form_latitude",optimus.get_current_location().getLatitude());
            data.put("form_longitude",optimus.get_current_location().getLongitude());

            // The JSON carries only each document's Name, while the full Document objects are
            // attached separately as form.documents.
            ArrayNode docs = JsonNodeFactory.instance.arrayNode();
            for (Document doc : documents) {
                docs.add(doc.Name);
            }
            data.put("documents", docs);
            data.put("attributes", attributes);

            Form form = new Form();
            form.account_id = optimus.getUser_2().account_id;
            form.active = true;
            form.data = data;
            form.doe = System.currentTimeMillis();
            form.form_id = ID;
            form.option_id = ((SpinnerItem) sp_type.getSelectedItem()).getId().intValue();
            form.user_id = optimus.getUser_2().id;
            form.sync = false;
            form.documents = documents;
            // The device location is stored as degrees scaled by 1e7, truncated by the cast. For
            // example, 44.5 becomes 445000000 and -0.00000005 becomes 0.
            form.latitude=(long)(optimus.get_current_location().getLatitude()*10000000);
            form.longitude=(long)(optimus.get_current_location().getLongitude()*10000000);

            // A result above 0 counts as success, which closes the dialog. Any other result keeps
            // the form open so the user can try again.
            if (DL_Forms.AddOrUpdate(form) > 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.success_save), 0);
                dismiss();
            } else {
                Notifications.showNotification(getActivity(), "", getString(R.string.error_save), 1);
            }
        } catch (Exception ex) {
            optimus.AddError("ClientEditFragment save", ex.getMessage(), ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 100 is the camera request code used by btn_photo, and other results are ignored. The
        // photo is read from fileUri, tied to the form ID, and kept only if it yields image bytes.
        // The grid is refreshed after any OK result, even when nothing was added.
        if (requestCode == 100) {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    Document document = DL_Documents.create_document_from_media(fileUri, -1, ID, 1, 1, 136, "");
                    if (document.image != null && (document.image.length > 0)) {
                        documents.add(document);
                    }
                    bindPhotos();
                }
            } catch (Exception e) {
                optimus.AddError("ClientEditFragment onActivityResult", e.getMessage(), e);
            }
        }
    }
}
