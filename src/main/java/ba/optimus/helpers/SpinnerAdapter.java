package ba.optimus.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ba.optimus.R;

/**
 * Class initializes spinner values for any provided data type into optimus spinner format.
 * <p>
 * Requires
 * In drop-down target view item, two textview items must exist.
 * <LinearLayout>
 * ...
 * <TextView id ="lit_cat_id" />
 * <TextView id ="lit_group_id" />
 * ...
 * <ViewGroup>
 * <p>
 * 1. ID of TextView in target view that will hold id value(optional) cat_id
 * 1. ID of TextView in target view that will hold group value(optional) group_id
 */

public class SpinnerAdapter extends ArrayAdapter<SpinnerItem> {

    LayoutInflater mInflater;
    private SpinnerItem[] values;
    private Boolean isOptimusVII = false;

    /**
     * Without the flag, isOptimusVII stays false and the standard layouts are used.
     */
    public SpinnerAdapter(Context context, int resource, SpinnerItem[] values) {
        super(context, resource, values);
        this.values = values;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Constructor that selects the Optimus VII layouts when isOptimusVII is set.
     */
    public SpinnerAdapter(Context context, int resource, SpinnerItem[] values, Boolean isOptimusVII) {
        super(context, resource, values);
        this.values = values;
        mInflater = LayoutInflater.from(context);
        // A null Boolean here throws on unboxing when the first view is inflated.
        this.isOptimusVII = isOptimusVII;
    }

    /**
     * Count and items come from the array given to the constructor, not from ArrayAdapter's own
     * list.
     */
    public int getCount() {
        return values.length;
    }

    public SpinnerItem getItem(int position) {
        return values[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not SpinnerItem.getId().
        return position;
    }


    /**
     * The collapsed spinner shows only the name, so the layout needs lit_label_name.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        //initiate correct layout for optimus version and initialize drop-down view for display in spinner view
        View labelView = mInflater.inflate(isOptimusVII ? R.layout.spinner_item_view_7 : R.layout.spinner_item_view, parent, false);
        TextView tv = labelView.findViewById(R.id.lit_label_name);
        tv.setText(this.values[position].getName());


        return labelView;
    }


    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {

        //initiate correct layout for optimus version and initialize drop-down view for display in spinner drop-down list
        View labelView = mInflater.inflate(isOptimusVII ? R.layout.spinner_item_dropdown_view_7 : R.layout.spinner_item_dropdown_view, parent, false);


        // Code and SupCode are written only when non-null, and only then must the drop-down layout
        // contain lit_cat_id or lit_group_id. Otherwise those TextViews keep the text set in the
        // layout.
        if (this.values[position].getCode() != null) {
            TextView tvId = labelView.findViewById(R.id.lit_cat_id);
            tvId.setText(this.values[position].getCode());
        }

        if (this.values[position].getSupCode() != null) {
            TextView tvGr = labelView.findViewById(R.id.lit_group_id);
            tvGr.setText(this.values[position].getSupCode());
        }

        TextView tv = labelView.findViewById(R.id.lit_label_name);
        tv.setText(this.values[position].getName());


        return labelView;
    }

}
