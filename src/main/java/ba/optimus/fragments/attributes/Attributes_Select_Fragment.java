/*
 * Shows one labelled searchable spinner per attribute of the option given by option_id and reads
 * the choices back as JSON. onViewCreated loads the attributes and their values from
 * DL_Additional, builds a label and spinner pair for each one, and preselects values found in
 * data. Each spinner's tag holds its attribute_id, and get_attributes later reads that tag.
 * get_attributes writes attribute_id and attribute_value_id under the same keys that data is
 * matched on, so its output can be passed back as data to restore the selection.
 */
package ba.optimus.fragments.attributes;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.TypefacedTextView;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;

public class Attributes_Select_Fragment extends BaseDialogFragment {

    /**
     * Earlier selections as a JSON array of objects with attribute_id and attribute_value_id; when
     * null, no spinner is preselected.
     */
    public JsonNode data = null;
    /**
     * Option whose attributes are loaded; set it before the view is created, because onViewCreated
     * reads it.
     */
    public long option_id = 0;

    public Attributes_Select_Fragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_attributes_fregment, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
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
            // Each row of this cursor becomes one label followed by one spinner, so the container
            // alternates label and spinner children.
            Cursor c = DL_Additional.GET_Attributes(option_id);
            if (c.getCount() > 0) {
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                LinearLayout llDevices = getView().findViewById(R.id.attributes);
                while (c.moveToNext()) {
                    String name = c.getString(c.getColumnIndex("name"));
                    TextView txtc = (TypefacedTextView) layoutInflater.inflate(R.layout.marker, llDevices, false);
                    txtc.setTextAppearance(getContext(), R.style.TextViewMedium);
                    txtc.setText(name);
                    SearchableSpinner spinner = (SearchableSpinner) layoutInflater.inflate(R.layout.activity_attribute_spnner_view, llDevices, false);
                    // The view id is the row position, and the tag keeps attribute_id for
                    // get_attributes to parse back.
                    spinner.setId(c.getPosition());
                    spinner.setTag(c.getLong(c.getColumnIndex("attribute_id")));
                    spinner.setFocusable(true);
                    spinner.setFocusableInTouchMode(true);
                    spinner.requestFocus();


                    ArrayList<SpinnerItem> values = new ArrayList<SpinnerItem>();

                    // Placeholder entry at index 0 with id 0; get_attributes skips any spinner
                    // left on it.
                    values.add(new SpinnerItem((long) 0, "-", ""));
                    Cursor cValues = DL_Additional.GET_Attribute_Values(c.getLong(c.getColumnIndex("attribute_id")));
                    while (cValues.moveToNext()) {
                        values.add(new SpinnerItem(cValues.getLong(cValues.getColumnIndex("attribute_value_id")), cValues.getString(cValues.getColumnIndex("name")), cValues.getString(cValues.getColumnIndex("description"))));
                    }
                    cValues.close();

                    SearchableSpinnerAdapter spinnerArrayAdapter = new SearchableSpinnerAdapter(getActivity(), values);

                    spinner.setAdapter(spinnerArrayAdapter);

                    if (data != null) {
                        for (JsonNode value : data) {

                            // Only entries in data whose attribute_id matches this row affect this
                            // spinner.
                            if (value.get("attribute_id").asLong() == c.getLong(c.getColumnIndex("attribute_id"))) {
                                Iterator<SpinnerItem> iter = values.iterator();

                                // get_vi ends up as the index of the matching value, or
                                // values.size() if there is none. Example with ids [0, 5, 9]:
                                // target 9 stops at index 2, while target 7 runs through all three
                                // entries and gives 3.
                                int get_vi = 0;
                                while (iter.hasNext() && iter.next().getId() != value.get("attribute_value_id").asLong()) {
                                    get_vi++;
                                }

                                // Guards the no-match case, where get_vi equals the list size, so
                                // the spinner keeps the placeholder.
                                if (get_vi < values.size())
                                    spinner.setSelection(get_vi);
                            }

                        }
                    }


                    llDevices.addView(txtc);
                    llDevices.addView(spinner);
                }
            }

            // The cursor is closed only when the loop finishes; any exception goes straight to the
            // error log.
            c.close();
        } catch (Exception ex) {
            optimus.AddError("Attributes_Select_Fragment onViewCreated", ex.getMessage(), ex);
        }
    }

    /**
     * Returns an array with one object per spinner whose chosen value has a positive id, so
     * placeholder choices are left out. It must be called after the view exists, because it walks
     * the attributes container.
     */
    public JsonNode get_attributes() {
        JsonNode RetVal = JsonNodeFactory.instance.arrayNode();
        try {
            ViewGroup viewGroup = getView().findViewById(R.id.attributes);
            final int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View v = viewGroup.getChildAt(i);
                if (v instanceof SearchableSpinner) {
                    SearchableSpinner sp = (SearchableSpinner) v;
                    SpinnerItem row = (SpinnerItem) sp.getSelectedItem();

                    if (row.getId() > 0) {
                        ObjectNode item = JsonNodeFactory.instance.objectNode();
                        // The attribute_id comes from the tag set in onViewCreated; a tag that is
                        // not a number is caught as NumberFormatException, and the items built so
                        // far are still returned.
                        item.put("attribute_id", Long.parseLong(v.getTag().toString()));
                        item.put("attribute_value_id", row.getId());
                        item.put("attribute_value_name", row.getName());
                        ((ArrayNode) RetVal).add(item);
                    }
                }
            }

        } catch (NumberFormatException ex) {
            optimus.AddError("Attributes_Select_Fragment get_attributes", ex.getMessage(), ex);
        }
        return RetVal;
    }
}
