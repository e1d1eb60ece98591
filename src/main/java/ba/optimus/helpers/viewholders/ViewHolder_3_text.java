package ba.optimus.helpers.viewholders;

import android.widget.EditText;

import ba.optimus.helpers.ViewHolder;

/**
 * ViewHolder for rows with three edit boxes: txb_item_1 and txb_item_2 come from ViewHolder, this
 * adds txb_item_3. Like there, views stay null until an adapter assigns them.
 */
public class ViewHolder_3_text extends ViewHolder {
    public EditText txb_item_3;
}
