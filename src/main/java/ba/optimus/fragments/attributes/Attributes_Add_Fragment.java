/*
 * Edits one attribute of a client, location or distributor in a small dialog. A first spinner
 * lists the attributes of option_id, taken from DL_Additional.GET_Attributes. Choosing one fills a
 * second spinner with that attribute's values from GET_Attribute_Values. When item already carries
 * an attribute_id, both spinners are moved to the stored choice. Save writes an entry with
 * attribute_id, attribute_name, value_id and value_name into the attributes list of the owning
 * ClientEditFragment, LocationEditFragment or DistributorEditFragment, replacing that attribute's
 * earlier entry, and then asks the owner to redraw. The caller sets item, option_id and fragment
 * before the view is created.
 */
package ba.optimus.fragments.attributes;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
import ba.optimus.fragments.clients.ClientEditFragment;
import ba.optimus.fragments.distributors.DistributorEditFragment;
import ba.optimus.fragments.locations.LocationEditFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

public class Attributes_Add_Fragment extends BaseDialogFragment {

    /**
     * The entry being edited, or one without attribute_id for a new attribute. onViewCreated reads
     * it unconditionally, so when it is null the exception is logged and the save button is never
     * wired.
     */
    public ObjectNode item;
    SpinnerItem[] properties_items, values_items;
    Spinner sp_properties, sp_values;
    /**
     * The owning edit screen. Save does nothing unless it is one of the three supported types.
     */
    public Fragment fragment = null;
    SpinnerAdapter adapter_properties_items,adapter_values_items;
    /**
     * Selects which attributes GET_Attributes returns for the first spinner.
     */
    public long option_id = 0L;

    public static Attributes_Add_Fragment newInstance() {
        return new Attributes_Add_Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless platform dialog theme, so the layout draws its own frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attributes_add, container, false);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            sp_properties = (Spinner)getView().findViewById(R.id.sp_properties);
            sp_values = (Spinner)getView().findViewById(R.id.sp_values);

            // The array is sized to the row count and each row is stored at its cursor position,
            // so array index i matches spinner position i. If the cursor is null, the spinner gets
            // a null adapter.
            Cursor cursor = DL_Additional.GET_Attributes(option_id);
            if(cursor != null){
                properties_items = new SpinnerItem[cursor.getCount()];
                while(cursor.moveToNext()){
                    properties_items[cursor.getPosition()] = new SpinnerItem(cursor.getLong(cursor.getColumnIndex("attribute_id")), cursor.getString(cursor.getColumnIndex("name")));
                }
                // The cursor is closed once its rows are copied, so the spinners hold plain arrays
                // rather than open cursors.
                cursor.close();
                adapter_properties_items = new SpinnerAdapter(getActivity(), R.layout.spinner_item, properties_items);
            }
            sp_properties.setAdapter(adapter_properties_items);

            // Each selection, including the one the spinner reports on its own after layout,
            // replaces values_items and the value spinner's adapter with the values of the chosen
            // attribute.
            sp_properties.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                        // pos indexes properties_items because the adapter was built from that
                        // same array.
                        Cursor cursor = DL_Additional.GET_Attribute_Values(properties_items[pos].getId());
                        if(cursor != null){
                            values_items = new SpinnerItem[cursor.getCount()];
                            while(cursor.moveToNext()){
                                values_items[cursor.getPosition()] = new SpinnerItem(cursor.getLong(cursor.getColumnIndex("attribute_value_id")), cursor.getString(cursor.getColumnIndex("name")));
                            }
                            cursor.close();
                            adapter_values_items = new SpinnerAdapter(getActivity(), R.layout.spinner_item, values_items);
                        }
                        sp_values.setAdapter(adapter_values_items);
                    }
                    catch(Exception ex) {
                        optimus.AddError("DeliveryPlacePropertiesFragment", ex.getMessage(), ex);
                    }
                }
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Editing case: the first attribute whose id equals the stored attribute_id is
            // selected; if none matches, the selection is left unchanged.
            if(item.get("attribute_id") != null){
                for(int i = 0; i < properties_items.length; i++) {
                    if(properties_items[i].getId() == item.get("attribute_id").asLong()) {
                        sp_properties.setSelection(i);
                        break;
                    }

                }
                // The same first-match rule applies to the stored value_id in values_items.
                for(int i =0; i < values_items.length; i++) {
                    if(values_items[i].getId() == item.get("value_id").asLong()) {
                        sp_values.setSelection(i);
                        break;
                    }

                }
            }

            getView().findViewById(R.id.buttonSave).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {

                        if(fragment != null){

                            // With no value selected, for example when the chosen attribute has no
                            // values, the click is ignored.
                            if(sp_values.getSelectedItem() == null) return;

                            // Replace-or-add. The owner's list is scanned for the first entry with
                            // the chosen attribute id, that entry is removed, and the new entry is
                            // appended. For example, if [{attribute_id 5}, {attribute_id 7}] is
                            // saved with attribute 5, the list becomes [{7}, {5 with its new
                            // value}]. Re-saving an attribute therefore moves it to the end
                            // instead of duplicating it.
                            if(fragment instanceof ClientEditFragment){
                                Iterator<JsonNode> it = ((ClientEditFragment)fragment).attributes.iterator();
                                int index = 0;
                                while(it.hasNext()){
                                    if(it.next().get("attribute_id").asLong() == ((SpinnerItem)sp_properties.getSelectedItem()).getId())
                                    {
                                        ((ClientEditFragment)fragment).attributes.remove(index);
                                        break;
                                    }
                                    index++;
                                }
                                // The entry stores both ids and display names, so the owner can
                                // show it without another lookup; bindAttributes then redraws the
                                // owner's attribute list.
                                ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                                objectNode.put("attribute_id", ((SpinnerItem)sp_properties.getSelectedItem()).getId());
                                objectNode.put("attribute_name", ((SpinnerItem)sp_properties.getSelectedItem()).getName());

                                objectNode.put("value_id", ((SpinnerItem)sp_values.getSelectedItem()).getId());
                                objectNode.put("value_name", ((SpinnerItem)sp_values.getSelectedItem()).getName());

                                ((ClientEditFragment)fragment).attributes.add(objectNode);
                                ((ClientEditFragment)fragment).bindAttributes();
                                // The dialog is not dismissed here, so several attributes can be
                                // added in a row; the toast confirms each one.
                                Toast toast = Toast.makeText(getActivity(), getString(R.string.attribute_added_successfully), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }

                            // Same replace, append, redraw and toast steps against
                            // LocationEditFragment's attributes.
                            if(fragment instanceof LocationEditFragment){
                                Iterator<JsonNode> it = ((LocationEditFragment)fragment).attributes.iterator();
                                int index = 0;
                                while(it.hasNext()){
                                    if(it.next().get("attribute_id").asLong() == ((SpinnerItem)sp_properties.getSelectedItem()).getId())
                                    {
                                        ((LocationEditFragment)fragment).attributes.remove(index);
                                        break;
                                    }
                                    index++;
                                }
                                ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                                objectNode.put("attribute_id", ((SpinnerItem)sp_properties.getSelectedItem()).getId());
                                objectNode.put("attribute_name", ((SpinnerItem)sp_properties.getSelectedItem()).getName());

                                objectNode.put("value_id", ((SpinnerItem)sp_values.getSelectedItem()).getId());
                                objectNode.put("value_name", ((SpinnerItem)sp_values.getSelectedItem()).getName());

                                ((LocationEditFragment)fragment).attributes.add(objectNode);
                                ((LocationEditFragment)fragment).bindAttributes();
                                Toast toast = Toast.makeText(getActivity(), getString(R.string.attribute_added_successfully), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }

                            // Same steps for DistributorEditFragment; at most one of the three
                            // branches matches, because the owner has a single type.
                            if(fragment instanceof DistributorEditFragment){
                                Iterator<JsonNode> it = ((DistributorEditFragment)fragment).attributes.iterator();
                                int index = 0;
                                while(it.hasNext()){
                                    if(it.next().get("attribute_id").asLong() == ((SpinnerItem)sp_properties.getSelectedItem()).getId())
                                    {
                                        ((DistributorEditFragment)fragment).attributes.remove(index);
                                        break;
                                    }
                                    index++;
                                }
                                ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                                objectNode.put("attribute_id", ((SpinnerItem)sp_properties.getSelectedItem()).getId());
                                objectNode.put("attribute_name", ((SpinnerItem)sp_properties.getSelectedItem()).getName());

                                objectNode.put("value_id", ((SpinnerItem)sp_values.getSelectedItem()).getId());
                                objectNode.put("value_name", ((SpinnerItem)sp_values.getSelectedItem()).getName());

                                ((DistributorEditFragment)fragment).attributes.add(objectNode);
                                ((DistributorEditFragment)fragment).bindAttributes();
                                Toast toast = Toast.makeText(getActivity(), getString(R.string.attribute_added_successfully), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }

                    }
                    catch(Exception ex) {
                        // Failures during save, such as an owner entry without attribute_id, are
                        // only logged; the owner's list may already have lost the removed entry by
                        // then.
                        optimus.AddError("Attributes_Add_Fragment", ex.getMessage(), ex);
                    }
                }
            });
        }
        catch(Exception ex) {
            optimus.AddError("Attributes_Add_Fragment", ex.getMessage(), ex);
        }
    }
}
