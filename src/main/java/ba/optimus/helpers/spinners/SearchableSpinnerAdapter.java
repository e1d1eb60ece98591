package ba.optimus.helpers.spinners;

import android.content.Context;

import java.util.ArrayList;

import ba.optimus.R;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;

/**
 * SpinnerAdapter for a SearchableSpinner, built from a list. The items are copied when the adapter
 * is made, so later changes to the list do not reach it. Rows use SpinnerAdapter's layouts, the
 * Optimus VII ones when isOptimusVII is set. The search filters a list in the spinner's dialog,
 * never this adapter, so the spinner's positions always index the full list.
 */
public class SearchableSpinnerAdapter extends SpinnerAdapter {

    public SearchableSpinnerAdapter(Context context, ArrayList<SpinnerItem> values) {
        super(context, R.layout.spinner_item_view, values.toArray(new SpinnerItem[0]));
    }

    public SearchableSpinnerAdapter(Context context, ArrayList<SpinnerItem> values, boolean isOptimusVII) {
        super(context, R.layout.spinner_item_view, values.toArray(new SpinnerItem[0]), isOptimusVII);
    }
}
