/*
 * Runs a full-screen dialog for entering a pickup: the user picks a client and, where required, a
 * delivery place through auto-complete fields backed by DL_Clients cursors, edits a list of
 * product JSON nodes, and attaches camera photos. The products ArrayNode and the documents list
 * are shared state that product rows, their value watchers and the photo grid read and change in
 * place. The chosen client and place objects live in the text fields' tags. Saving copies
 * everything into a Form for DL_Forms.AddOrUpdate. Photos flow from the camera intent through
 * fileUri to onActivityResult, which turns the file into a Document.
 */
package ba.optimus.fragments.products.pickup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.documents.ImageDialogFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.ArrayList;

/**
 * Handlers here generally wrap their work in try blocks that pass any exception to
 * optimus.AddError, so a failed step leaves the dialog open with whatever state it had reached.
 */
public class PickupAddFragment extends BaseDialogFragment {
    ViewPager viewPager;
    EditText txb_note;
    EditText txb_reference;
    GridView grid_images;
    ImageButton btn_clear_client;
    ImageButton btn_clear_deliveryplace;
    LinearLayout ll_products;
    AutoCompleteTextView txb_client;
    AutoCompleteTextView txb_deliveryplace;
    /**
     * Both adapters start with a null cursor; their filter query providers supply cursors as the
     * user types.
     */
    SimpleCursorAdapter mAdapterClients;
    SimpleCursorAdapter mAdapterDeliveryPlaces;
    /**
     * Output file for the current camera capture; set just before the camera intent starts, read
     * in onActivityResult, and kept in the instance state so it survives a recreation while the
     * camera app is in front.
     */
    Uri fileUri;

    /**
     * Stays 0 in this class; it becomes the data "id", the Form's form_id, and the id passed to
     * create_document_from_media for each photo.
     */
    Long ID = Long.valueOf(0);

    /**
     * Photos taken in this dialog, in grid order; the grid's adapter indexes into this list
     * directly, and saving copies both the list and each Document's Name into the form.
     */
    public ArrayList<Document> documents = new ArrayList<>();


    /**
     * Product nodes being entered; rows from bindProducts hold references to these same nodes, so
     * edits through a row's tag or its value watcher change this array in place.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();
    /**
     * Its pending callbacks are removed and the field is set to null in onDismiss.
     */
    Handler handler = new Handler();

    /**
     * Optional owner; when it is a PickupsFragment, its restartLoader is called after this dialog
     * is dismissed.
     */
    public Fragment fragment;

    /**
     * Takes no arguments; callers set the public fragment field afterwards if they want the
     * dismissal callback.
     */
    public static PickupAddFragment newInstance() {

        return new PickupAddFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getTheme later hands this dialog theme to the Dialog built in onCreateDialog.
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog);
        // Restores the pending capture's file, so a camera result arriving after recreation still
        // has a file to read.
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pickup_add, container, false);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (handler != null) {
                // Passing null removes every pending callback and message, so nothing posted runs
                // after dismissal.
                handler.removeCallbacksAndMessages(null);
            }
            handler = null;
            // Runs on every dismissal, whether it comes after a successful save or after a back
            // press.
            if (fragment != null && fragment instanceof PickupsFragment) {
                ((PickupsFragment) fragment).restartLoader();
            }
        } catch (Exception e) {
            optimus.AddError("PickupAddFragment", e.getMessage(), e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the dialog directly so the back key can be intercepted: with no products it
        // closes at once; otherwise it asks for confirmation first.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (products.size() > 0) {

                    try {
                        // The confirmation is a separate, non-cancelable full-screen dialog, so
                        // the back key cannot close it and only its two buttons do.
                        final Dialog mDialog = new Dialog(getActivity(),
                                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        mDialog.setContentView(ba.optimus.R.layout.fragment_base_master_dialog);
                        // A transparent background and no dimming keep the pickup form visible
                        // behind the prompt.
                        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        mDialog.setCancelable(false);
                        ((TextView) mDialog.findViewById(ba.optimus.R.id.title)).setText(R.string.attention);
                        ((TextView) mDialog.findViewById(ba.optimus.R.id.text)).setText(ba.optimus.R.string.doyouwantexit);

                        // This button confirms leaving: it closes the prompt and then the pickup
                        // dialog, without storing the entered products or photos.
                        mDialog.findViewById(ba.optimus.R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    mDialog.dismiss();
                                    dismiss();
                                } catch (Exception e) {
                                    optimus.AddError("PickupAddFragment", e.getMessage(), e);
                                }
                            }
                        });
                        // Cancel closes only the prompt and keeps the entered data.
                        mDialog.findViewById(ba.optimus.R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                            }
                        });
                        mDialog.show();
                    } catch (Exception e) {
                        optimus.AddError("PickupAddFragment", e.getMessage(), e);
                    }


                } else {
                    dismiss();
                }
            }
        };
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // getView is non-null here because onViewCreated runs after onCreateView returned the
            // inflated layout.
            txb_client = getView().findViewById(R.id.txb_client);
            txb_deliveryplace = getView().findViewById(R.id.txb_deliveryplace);
            txb_client.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.button_border_round));
            txb_deliveryplace.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.button_border_round));
            btn_clear_client = getView().findViewById(R.id.btn_clear_client);
            btn_clear_deliveryplace = getView().findViewById(R.id.btn_clear_deliveryplace);
            ll_products = getView().findViewById(R.id.ll_products);
            txb_note = getView().findViewById(R.id.txb_note);
            txb_reference = getView().findViewById(R.id.txb_reference);

            viewPagerAdapter adapter = new viewPagerAdapter();
            viewPager = getView().findViewById(R.id.viewPager);
            // The adapter hands back the pager's own children and defines no destroyItem, so the
            // offscreen limit of three keeps pages within three positions of the current one in
            // place instead of destroying them.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(adapter);

            WormDotsIndicator dotsIndicator = getView().findViewById(R.id.worm_dots_indicator);
            dotsIndicator.setViewPager(viewPager);

            grid_images = getView().findViewById(R.id.grid_images);

            // Clearing the client also clears the delivery place, because places are looked up by
            // client id; "0" in the content description marks no client, and the null tags make
            // the save checks treat both as unselected.
            btn_clear_client.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_client.setText("");
                        txb_client.setContentDescription("0");
                        txb_client.setTag(null);

                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                        txb_deliveryplace.setTag(null);
                    } catch (Exception e) {
                        optimus.AddError("PickupAddFragment btn_clear_client", e.getMessage(), e);
                    }
                }
            });

            btn_clear_deliveryplace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                        txb_deliveryplace.setTag(null);
                    } catch (Exception e) {
                        optimus.AddError("PickupAddFragment btn_clear_deliveryplace", e.getMessage(), e);
                    }
                }
            });

            // Rows bind the cursor's name, code and address columns to the three text views; flag
            // 0 registers no content observer.
            mAdapterClients = new SimpleCursorAdapter(getActivity(), R.layout.listview_row_auto_search_clients, null,
                    new String[]{"name",
                            "code", "address"},
                    new int[]{R.id.textView_name, R.id.textView_code,
                            R.id.textView_address}, 0);

            // The query ignores its constraint argument and reads the field's trimmed text itself;
            // a failing query returns null, which leaves no suggestions.
            mAdapterClients.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        return DL_Clients.GET(txb_client.getText().toString().trim());
                    } catch (Exception e) {
                        optimus.AddError("PickupAddFragment mAdapterClients", e.getMessage(), e);
                        return null;
                    }

                }
            });


            // Supplies the text put into the field when a suggestion is picked: the row's name, or
            // an empty string if that column is absent.
            mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(android.database.Cursor cur) {
                    try {
                        return cur.getString(cur.getColumnIndexOrThrow("name"));
                    } catch (Exception e) {
                        return "";
                    }
                }
            });

            mAdapterDeliveryPlaces = new SimpleCursorAdapter(getActivity(), R.layout.listview_row_auto_search_clients, null,
                    new String[]{"name",
                            "code", "address"},
                    new int[]{R.id.textView_name, R.id.textView_code,
                            R.id.textView_address}, 0);

            mAdapterDeliveryPlaces.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Suggestions come only for a chosen client: the content description must
                        // parse to an id above 0, so "0" after clearing gives no cursor, and a
                        // non-numeric or absent description throws, is logged, and also gives
                        // none.
                        if (Long.parseLong(txb_client.getContentDescription().toString()) > 0) {
                            // Leading and trailing whitespace is stripped from the typed text
                            // before it is used as the filter.
                            return DL_Clients.Get_DeliveryPlacesByClientID(Long.parseLong(txb_client.getContentDescription().toString()), txb_deliveryplace.getText().toString().replaceAll("^\\s+", "").trim());
                        }
                    } catch (Exception e) {
                        optimus.AddError("PickupAddFragment mAdapterDeliveryPlaces", e.getMessage(), e);
                    }
                    return null;
                }
            });

            mAdapterDeliveryPlaces.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(android.database.Cursor cur) {
                    try {
                        return cur.getString(cur.getColumnIndexOrThrow("name"));
                    } catch (Exception e) {
                        return "";
                    }
                }
            });

            txb_client.setAdapter(mAdapterClients);
            // Android raises a threshold below 1 to 1, so suggestions appear from the first typed
            // character.
            txb_client.setThreshold(0);
            txb_client.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                        long id) {
                    try {
                        // The row id is looked up to get a Client object; the object goes in the
                        // tag for saving, and its ClientID as text goes in the content description
                        // for the delivery-place query.
                        txb_client.setTag(DL_Clients.GET(id));
                        txb_client.setContentDescription(String.valueOf(DL_Clients.GET(id).ClientID));

                        // A previously chosen delivery place belonged to the old client, so it is
                        // cleared.
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setTag(null);

                        // Delivery places are only looked up when the current user has them
                        // enabled; otherwise the keyboard is simply hidden.
                        if (optimus.currentUser.has_delivery_place && txb_client.getTag() != null) {
                            Cursor c = DL_Clients.Get_DeliveryPlacesByClientID(((Client) txb_client.getTag()).ClientID, "");
                            // A single delivery place is selected automatically
                            if (c.getCount() == 1) {
                                if (c.moveToFirst()) {
                                    // Takes the place's _id and name from the first row; the tag
                                    // gets the object from GET_BY_id, as in the delivery-place
                                    // pick handler.
                                    txb_deliveryplace.setTag(DL_Clients.GET_BY_id(c.getLong(c.getColumnIndex("_id"))));
                                    txb_deliveryplace.setText(c.getString(c.getColumnIndex("name")));
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                                }
                            } else {
                                // With zero or several places, focus moves to the delivery-place
                                // field so the user can choose one.
                                txb_deliveryplace.requestFocus();
                            }
                            // The cursor is only used here, so it is closed once read.
                            c.close();
                        }else{
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txb_client.getWindowToken(), 0);
                        }
                    } catch (Exception e) {
                        optimus.AddError("PickupAddFragment txb_client", e.getMessage(), e);
                    }
                }
            });


            txb_deliveryplace.setAdapter(mAdapterDeliveryPlaces);
            txb_deliveryplace.setThreshold(0);
            txb_deliveryplace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                        long id) {
                    try {
                        // The tag holds the object that the save handler casts to DeliveryPlace;
                        // the field text comes from the adapter's name converter.
                        txb_deliveryplace.setTag(DL_Clients.GET_BY_id(id));
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                    } catch (Exception e) {
                        optimus.AddError("PickupAddFragment txb_deliveryplace", e.getMessage(), e);
                    }
                }
            });

            // The reception button is made visible here; its handler validates, assembles and
            // stores the pickup.
            getView().findViewById(R.id.ll_btn_reception).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ll_btn_reception).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Checks run in a fixed order and stop at the first failure with a
                        // notification: products, then client, then delivery place. The place is
                        // required only when the user's HAS_DELIVERY_PLACE is set.
                        if (products == null || products.size() == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.missingproducts), 2);
                            return;
                        }

                        if (txb_client.getTag() == null) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.missingclient), 2);
                            return;
                        }

                        if (txb_deliveryplace.getTag() == null) {
                            if (optimus.getUser_2().HAS_DELIVERY_PLACE) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.missingdeliveryplace), 2);
                                return;
                            }
                        }

                        JsonNodeFactory jnf = JsonNodeFactory.instance;
                        ObjectNode item = jnf.objectNode();

                        item.put("id", ID);
                        item.put("client_id", ((Client) txb_client.getTag()).ClientID);
                        item.put("client_name", ((Client) txb_client.getTag()).Name);
                        // Without a delivery place the keys keep the DeliveryPlace defaults (0 and
                        // ""), as the list and the printout read them.
                        DeliveryPlace deliveryPlace = txb_deliveryplace.getTag() != null ? (DeliveryPlace) txb_deliveryplace.getTag() : new DeliveryPlace();
                        item.put("delivery_place_id", deliveryPlace.DeliveryPlaceID);
                        item.put("delivery_place_name", deliveryPlace.Name);

                        item.put("note", txb_note.getText().toString());
                        item.put("reference", txb_reference.getText().toString());

                        // Each coordinate calls get_current_location again; latitude, longitude
                        // and accuracy are stored with the form.
                        item.put("form_latitude", optimus.get_current_location().getLatitude());
                        item.put("form_longitude", optimus.get_current_location().getLongitude());
                        item.put("form_accuracy", optimus.get_current_location().getAccuracy());

                        // Jackson stores the array by reference, so the form data holds the same
                        // nodes the rows edit.
                        item.put("products", products);

                        // Only document names go into the JSON; the Documents themselves, with
                        // their image bytes, travel in form.documents.
                        ArrayNode documentNames = jnf.arrayNode();
                        for (Document document : documents) {
                            documentNames.add(document.Name);
                        }

                        item.put("documents", documentNames);


                        Form form = new Form();
                        form.account_id = optimus.getUser_2().account_id;
                        form.active = true;
                        form.data = item;
                        // doe is the save time in milliseconds; option_id and sync are the same
                        // for every form stored here.
                        form.doe = System.currentTimeMillis();
                        form.form_id = ID;
                        form.option_id = 53;
                        form.user_id = optimus.getUser_2().id;
                        form.sync = false;
                        form.documents = documents;

                        // A positive returned id counts as success. The user sees the success text
                        // followed by the upper-cased client name, e.g. "Shop 12" shows as "SHOP
                        // 12", and dismissing runs onDismiss; otherwise the dialog stays open for
                        // another attempt.
                        long id = DL_Forms.AddOrUpdate(form);
                        if (id > 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.success) + ((Client) txb_client.getTag()).Name.toUpperCase(), 0);
                            PickupAddFragment.this.dismiss();
                        } else {
                            Notifications.showNotification(getActivity(), "", getString(R.string.failed), 1);
                        }


                    } catch (Exception e) {
                        optimus.AddError("PickupAddFragment", e.getMessage(), e);
                    }

                }
            });


            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Moves to the first page and opens the product editor with a new empty
                        // node and a reference back to this dialog.
                        viewPager.setCurrentItem(0, true);
                        PickupAddProductFragment fragment = PickupAddProductFragment.newInstance();
                        fragment.fragment = PickupAddFragment.this;
                        fragment.item = JsonNodeFactory.instance.objectNode();
                        fragment.show(getFragmentManager(), "receptionAddProductFragment");
                    } catch (Exception e) {
                        optimus.AddError("PickupAddFragment btn_add", e.getMessage(), e);
                    }
                }
            });


            getView().findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Moves to the second page, creates a new output file Uri, and starts the
                        // camera with request code 100, which onActivityResult matches.
                        viewPager.setCurrentItem(1, true);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(intent, 100);
                    } catch (Exception e) {
                        optimus.AddError("PickupAddFragment btn_photo", e.getMessage(), e);
                    }
                }
            });


            // Renders whatever the products array already holds when the view is created.
            bindProducts();


            if (getDialog() != null) {
                // Keeps the keyboard hidden when the dialog opens, even though the form has text
                // fields.
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

        } catch (Exception e) {
            optimus.AddError("PickupAddFragment", e.getMessage(), e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results of the camera request are handled, and a cancelled capture changes nothing.
        if (requestCode == 100) {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    // Builds a Document from the file at fileUri, linked to ID; a photo with no
                    // image bytes is dropped.
                    Document photo = DL_Documents.create_document_from_media(fileUri, -1, ID, 1, 1, 153, "");
                    if (photo.image != null && photo.image.length > 0) {
                        documents.add(photo);
                    }

                    // The grid is refreshed whether or not a photo was added.
                    bindPhotos();
                }
            } catch (Exception e) {
                optimus.AddError("PickupAddFragment", e.getMessage(), e);
            }

        }

    }


    /**
     * Rebuilds the whole product list from the array, so any add, edit or removal is shown by
     * calling it again.
     */
    public void bindProducts() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ll_products.removeAllViews();
            for (final JsonNode item : products) {
                View convertView = inflater.inflate(R.layout.listview_row_form_item, ll_products, false);

                // Each product node must contain product_name, note, value and product_id; a
                // missing key throws, the error is logged, and no later rows are added.
                String text = item.get("product_name").asText();
                ((TextView) convertView.findViewById(R.id.textView_name)).setText(text);
                ((TextView) convertView.findViewById(R.id.textView_note)).setText(item.get("note").asText());
                ((TextView) convertView.findViewById(R.id.textView_tag)).setText(getString(R.string.goods));
                ((EditText) convertView.findViewById(R.id.textView_columnValue)).setText(item.get("value").asText());
                // The product_id, as a Long, tags the value field so that its CustomTextWatcher
                // can find the matching node.
                convertView.findViewById(R.id.textView_columnValue).setTag(item.get("product_id").asLong());
                convertView.findViewById(R.id.ll_columns_2).setVisibility(View.GONE);
                convertView.findViewById(R.id.ll_note).setVisibility(View.GONE);

                // The short label is the first two characters of the name, e.g. "Flour" gives
                // "Fl"; an empty or one-character name is used as is.
                if (text.length() > 1) text = text.substring(0, 2);
                ((TextView) convertView.findViewById(R.id.textView_shortname)).setText(text);
                // The row's tag is the product node itself, so the editor opened on click edits
                // this exact node in the array.
                convertView.setTag(item);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            PickupAddProductFragment fragment = PickupAddProductFragment.newInstance();
                            fragment.fragment = PickupAddFragment.this;
                            fragment.item = (ObjectNode) v.getTag();
                            fragment.show(getFragmentManager(), "receptionAddProductFragment");
                        } catch (Exception e) {
                            optimus.AddError("PickupAddFragment", e.getMessage(), e);
                        }
                    }
                });

                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {

                            ObjectNode selected_item = (ObjectNode) v.getTag();
                            // Removes the first product whose product_id matches, then rebuilds
                            // the list; if two nodes share an id, each long press removes only the
                            // earlier one.
                            for (int i = 0; i < products.size(); i++) {
                                if (products.get(i).get("product_id").asLong() == selected_item.get("product_id").asLong()) {
                                    products.remove(i);
                                    break;
                                }
                            }
                            bindProducts();
                            // Returning true consumes the long press, so no click follows it.
                            return true;
                        } catch (Exception e) {
                            optimus.AddError("PickupAddFragment", e.getMessage(), e);
                        }

                        return true;
                    }

                });
                EditText item_value_txb = convertView.findViewById(R.id.textView_columnValue);
                // The watcher is added after the value was set above, so filling the row does not
                // write back into the node.
                item_value_txb.addTextChangedListener(new CustomTextWatcher((EditText) convertView.findViewById(R.id.textView_columnValue), 0));
                ll_products.addView(convertView);
                // Each row is followed by a separator view.
                ll_products.addView(inflater.inflate(R.layout.listview_row_line, ll_products, false));

            }
        } catch (Exception e) {
            optimus.AddError("PickupAddFragment bindProducts", e.getMessage(), e);
        }

    }


    public void bindPhotos() {
        try {
            // The adapter is created once; later calls only notify it, and it always reads the
            // current documents list.
            if (grid_images.getAdapter() == null) {
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            } else {
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            }
        } catch (Exception e) {
            optimus.AddError("PickupAddFragment bindPhotos", e.getMessage(), e);
        }

    }

    // Pages are the ViewPager's own child views from the layout
    class viewPagerAdapter extends PagerAdapter {

        public viewPagerAdapter() {
            super();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the existing child at that index instead of inflating a page, so the page
            // order is the layout order.
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            // Counts the pager's children at the time of the call.
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    /**
     * Feeds the photo grid straight from the documents list, using the position as both item and
     * id.
     */
    private class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context context;

        public ImageAdapter(Context c) {
            super();
            this.context = c;
            this.mInflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return documents.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call; the passed convertView is not reused.
            convertView = mInflater.inflate(R.layout.listview_row_reception_image, parent, false);
            try {

                // Decodes the stored bytes and scales them to 120 by 120 pixels without keeping
                // the aspect ratio or filtering; if decoding fails, the row has no image and the
                // error is logged.
                Bitmap bmp = BitmapFactory.decodeByteArray(documents.get(position).image, 0, documents.get(position).image.length);
                Bitmap imgZoomin = Bitmap.createScaledBitmap(bmp, 120, 120, false);
                ((ImageView) convertView.findViewById(R.id.imageView)).setImageBitmap(imgZoomin);

                // The position tag lets the click and long-click handlers find their Document.
                convertView.findViewById(R.id.imageView).setTag(position);
                convertView.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Bundle bundle = new Bundle();
                            // The full-size bytes, not the thumbnail, go to ImageDialogFragment
                            // under the key "data".
                            bundle.putByteArray("data", documents.get((int) v.getTag()).image);
                            ImageDialogFragment imageDialogFragment = ImageDialogFragment.newInstance();
                            imageDialogFragment.setArguments(bundle);
                            imageDialogFragment.show(getFragmentManager(), "imageDialogFragment");
                        } catch (Exception e) {
                            optimus.AddError("PickupAddFragment getView", e.getMessage(), e);
                        }
                    }
                });

                convertView.findViewById(R.id.imageView).setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // The (int) cast selects remove(int index), so the Document at that
                        // position is removed rather than an equal object; the grid is then
                        // refreshed.
                        documents.remove((int) v.getTag());
                        bindPhotos();
                        return true;
                    }
                });


            } catch (Exception e) {
                optimus.AddError("PickupAddFragment getView", e.getMessage(), e);
            }

            return convertView;
        }

    }

    /**
     * Writes a row's edited quantity back into the matching product node; only afterTextChanged
     * does any work.
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;
        int mType = 0;

        public CustomTextWatcher(EditText e, int type) {
            mEditText = e;
            this.mType = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // The tag set in bindProducts is the boxed Long product_id.
                Long id = (long) mEditText.getTag();
                for (int i = 0; i < products.size(); i++) {
                    // Only the first node with that product_id is updated.
                    if (products.get(i).get("product_id").asLong() == id) {

                        // Type 0, the only type passed in this class, stores the text as a double;
                        // an empty or non-numeric entry throws NumberFormatException, which is
                        // logged and leaves the stored value unchanged.
                        if (mType == 0)
                            ((ObjectNode) products.get(i)).put("value", Double.parseDouble(mEditText.getText().toString()));

                        break;
                    }
                }


            } catch (Exception e) {
                optimus.AddError("PickupAddFragment", e.getMessage(), e);
            }
        }

    }


}
