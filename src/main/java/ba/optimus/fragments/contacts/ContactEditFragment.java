/*
 * Lets the user fill in or change one contact and store it through DL_Clients. onViewCreated binds
 * the form views, fills the contact type spinner from the database, then calls bindData, which
 * loads the existing contact when id is positive and copies it into the form. Only after that are
 * the attributes and tags child fragments created, seeded from the loaded contact's data. The save
 * button runs saveContact, which checks the required fields and copies the form and owner ids back
 * into the same Contact object. It then gathers attributes and tags from the child fragments and
 * writes the record, dismissing the dialog on success.
 */
package ba.optimus.fragments.contacts;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.fragments.attributes.Attributes_Select_Fragment;
import ba.optimus.fragments.tags.Tags_Select_Fragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Contact;

import com.cunoraz.tagview.TagView;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Dialog for creating or editing one contact. Callers set id and the owner ids below as public
 * fields before show(); nothing is read from arguments, and a recreated instance takes them back
 * from its saved instance state.
 */
public class ContactEditFragment extends BaseDialogFragment {


    /**
     * Contact to edit; 0 or less means a new contact, since bindData loads a record only when this
     * is positive.
     */
    public Long id = 0L;
    /**
     * Owner ids copied onto the contact on save; they are not read from the loaded record, so a
     * save stores whatever the caller set, 0 by default.
     */
    public Long client_id = 0L;
    public Long delivery_place_id = 0L;
    public Long location_id = 0L;

    EditText lit_first_name;
    EditText lit_last_name;
    EditText lit_emailaddress;
    EditText lit_telephone;
    EditText lit_fax;
    EditText lit_mobile;
    EditText lit_website;
    EditText lit_address;
    EditText lit_pobox;
    EditText lit_city;
    EditText lit_postal_code;
    EditText lit_region;
    SearchableSpinner sp_contact_type;
    SearchableSpinnerAdapter adapter_contact_type;

    ArrayList<SpinnerItem> contact_type_items = new ArrayList<>();


    /**
     * Option code handed as option_id to both child selectors.
     */
    long OptionID = 61;
    /**
     * Working record: bindData replaces it with the loaded contact when editing, and saveContact
     * fills it from the form, so loaded fields not on the form, such as contact_id and uid, carry
     * into the update.
     */
    Contact contact = new Contact();

    public static ContactEditFragment newInstance() {
        return new ContactEditFragment();
    }

    public ContactEditFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the ids under the same keys used in onSaveInstanceState; the current field
        // value is the default when a key is missing.
        if (savedInstanceState != null) {
            id = savedInstanceState.getLong("id", id);
            client_id = savedInstanceState.getLong("client_id", client_id);
            delivery_place_id = savedInstanceState.getLong("delivery_place_id", delivery_place_id);
            location_id = savedInstanceState.getLong("location_id", location_id);
        }
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A recreated dialog is built through the empty constructor, so without these entries
        // every id would fall back to 0.
        super.onSaveInstanceState(outState);
        outState.putLong("id", id);
        outState.putLong("client_id", client_id);
        outState.putLong("delivery_place_id", delivery_place_id);
        outState.putLong("location_id", location_id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {


            lit_first_name = (EditText) view.findViewById(R.id.lit_first_name);
            lit_last_name = (EditText) view.findViewById(R.id.lit_last_name);
            lit_emailaddress = (EditText) view.findViewById(R.id.lit_emailaddress);
            lit_telephone = (EditText) view.findViewById(R.id.lit_telephone);
            lit_fax = (EditText) view.findViewById(R.id.lit_fax);
            lit_mobile = (EditText) view.findViewById(R.id.lit_mobile);
            lit_website = (EditText) view.findViewById(R.id.lit_website);
            lit_address = (EditText) view.findViewById(R.id.lit_address);
            lit_pobox = (EditText) view.findViewById(R.id.lit_pobox);
            lit_city = (EditText) view.findViewById(R.id.lit_city);

            lit_postal_code = (EditText) view.findViewById(R.id.lit_postal_code);
            lit_region = (EditText) view.findViewById(R.id.lit_region);

            sp_contact_type = (SearchableSpinner) view.findViewById(R.id.sp_contact_type);
            sp_contact_type.setTitle(getString(R.string.select_item));

            TagView layout_contact_type_tags = (TagView) getView().findViewById(R.id.layout_contact_type_tags);


            // Index 0 is a placeholder with id 0 that saveContact rejects; keeping it in the list
            // makes list indexes match spinner positions.
            contact_type_items = new ArrayList<>();
            contact_type_items.add(new SpinnerItem(0L, "-", ""));

            Cursor cursor_contact_types = DL_Clients.GET_ContactTypes();
            // Each row adds its contact_type_id and name; the cursor is closed once all rows are
            // read.
            while (cursor_contact_types.moveToNext()) {
                contact_type_items.add(new SpinnerItem(cursor_contact_types.getLong(cursor_contact_types.getColumnIndex("contact_type_id")), cursor_contact_types.getString(cursor_contact_types.getColumnIndex("name")), ""));
            }
            cursor_contact_types.close();

            // The adapter must be set before bindData runs, because bindData selects a spinner
            // position by index in this list.
            adapter_contact_type = new SearchableSpinnerAdapter(getActivity(), contact_type_items);
            sp_contact_type.setAdapter(adapter_contact_type);


            getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveContact();

                }
            });

            // Runs before the child fragments are made because they are seeded from contact.data,
            // which bindData loads.
            bindData();

            FragmentManager fm = getChildFragmentManager();


            // A fragment already restored under this tag is reused, so recreation does not add a
            // second one; only a newly made one is seeded from contact.data.
            Attributes_Select_Fragment attributesFragment = (Attributes_Select_Fragment) fm.findFragmentByTag("attributes_select_fragment");
            if (attributesFragment == null) {
                attributesFragment = new Attributes_Select_Fragment();

                attributesFragment.option_id = OptionID;

                attributesFragment.data = (contact.data != null && contact.data.has("attributes") ? contact.data.get("attributes") : null);

                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.attributes_content, attributesFragment, "attributes_select_fragment");
                ft.commit();
                // Applies the add at once so the fragment can be found by its tag right away, as
                // saveContact does later.
                fm.executePendingTransactions();
            }


            Tags_Select_Fragment tagsFragment = (Tags_Select_Fragment) fm.findFragmentByTag("tags_select_fragment");
            if (tagsFragment == null) {
                tagsFragment = new Tags_Select_Fragment();

                tagsFragment.option_id = OptionID;


                tagsFragment.data = (contact.data != null && contact.data.has("tags") ? contact.data.get("tags") : null);

                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.tags_content, tagsFragment, "tags_select_fragment");
                ft.commit();
                fm.executePendingTransactions();
            }


        } catch (Exception ex) {
            // Any failure during setup is recorded here and the dialog stays open with whatever
            // was bound so far.
            optimus.AddError("ContactEditFragment onViewCreated", ex.getMessage(), ex);
        }


    }


    private void bindData() {

        try {

            // For a new contact the form stays empty and contact stays the fresh object.
            if (id > 0) {
                contact = DL_Clients.GET_CONTACT(id);

                lit_first_name.setText(contact.first_name);
                lit_last_name.setText(contact.last_name);
                lit_emailaddress.setText(contact.email);
                lit_telephone.setText(contact.telephone);
                lit_fax.setText(contact.fax);
                lit_mobile.setText(contact.mobile);
                lit_website.setText(contact.website);
                lit_address.setText(contact.address);
                lit_pobox.setText(contact.pobox);
                lit_city.setText(contact.city);
                lit_postal_code.setText(contact.postal_code);
                lit_region.setText(contact.region);

                if (adapter_contact_type != null) {
                    // Finds the index of the matching type: with items [0 "-", 5, 7] and type 7
                    // the loop stops at 2. With no match, position ends equal to the list size and
                    // the check below leaves the spinner as it is.
                    int position = 0;
                    for (SpinnerItem i : contact_type_items) {
                        if (i.getId() == contact.contact_type_id) {
                            break;
                        }
                        position++;
                    }
                    if (position < contact_type_items.size()) {
                        sp_contact_type.setSelection(position);
                    }
                }
                // Hides the soft keyboard after an existing contact has been filled in.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(lit_first_name.getWindowToken(), 0);
            }


        } catch (Exception ex) {
            optimus.AddError("ContactEditFragment bindData", ex.getMessage(), ex);
        }
    }

    private void saveContact() {

        try {

            // First name is required; the dialog stays open when it is empty.
            if (TextUtils.isEmpty(lit_first_name.getText())) {
                Notifications.showNotification(getActivity(), "", getString(R.string.message_first_name_required), 2);
                return;
            }

            SpinnerItem itemContactType = (SpinnerItem) sp_contact_type.getSelectedItem();

            // Id 0 is the "-" placeholder added first in onViewCreated, so a real type must be
            // chosen.
            if (itemContactType.getId() == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.message_select_required_fields), 2);
                return;
            }


            contact.first_name = lit_first_name.getText().toString();
            contact.last_name = lit_last_name.getText().toString();
            contact.email = lit_emailaddress.getText().toString();
            contact.telephone = lit_telephone.getText().toString();
            contact.fax = lit_fax.getText().toString();
            contact.mobile = lit_mobile.getText().toString();
            contact.website = lit_website.getText().toString();
            contact.address = lit_address.getText().toString();
            contact.pobox = lit_pobox.getText().toString();
            contact.city = lit_city.getText().toString();
            contact.postal_code = lit_postal_code.getText().toString();
            contact.region = lit_region.getText().toString();

            // Owner ids come from the public fields, not from the loaded record.
            contact.client_id = client_id;
            contact.delivery_place_id = delivery_place_id;
            contact.location_id = location_id;

            // The adapter wraps contact_type_items, so the selected position indexes the same
            // list.
            contact.contact_type_id = contact_type_items.get(sp_contact_type.getSelectedItemPosition()).getId();
            contact.contact_type = contact_type_items.get(sp_contact_type.getSelectedItemPosition()).getName();


            // Attributes and tags from the child fragments go into the contact's existing data
            // node, replacing earlier values under those keys; the fragments are looked up by the
            // tags used in onViewCreated.
            ObjectNode data = contact.data;


            Attributes_Select_Fragment attr = (Attributes_Select_Fragment) getChildFragmentManager().findFragmentByTag("attributes_select_fragment");
            data.put("attributes", attr.get_attributes());


            Tags_Select_Fragment tags = (Tags_Select_Fragment) getChildFragmentManager().findFragmentByTag("tags_select_fragment");
            data.put("tags", tags.get_tags());


            contact.data = data;


            // contact_id 0 marks a contact not yet stored, which gets a fresh random uid; loaded
            // contacts keep theirs.
            if (contact.contact_id == 0) {
                contact.uid = UUID.randomUUID().toString();
            }


            // Only a result of exactly 1 counts as saved and closes the dialog; any other result
            // leaves the form open for another try.
            if (DL_Clients.AddOrUpdateContact(contact) == 1) {
                Notifications.showNotification(getActivity(), getString(R.string.success), getString(R.string.successfully_saved), 0);
                this.dismiss();
            } else {
                Notifications.showNotification(getActivity(), "", getString(R.string.error_save), 1);
            }


        } catch (Exception ex) {
            // An exception while saving is recorded and shown as the same save error as a failed
            // write.
            optimus.AddError("ContactEditFragment saveContact", ex.getMessage(), ex);
            Notifications.showNotification(getActivity(), "", getString(R.string.error_save), 1);
        }
    }

}
