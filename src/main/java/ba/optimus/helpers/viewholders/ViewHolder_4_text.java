package ba.optimus.helpers.viewholders;

import android.widget.EditText;

/**
 * ViewHolder for rows with four edit boxes: ViewHolder_3_text plus txb_item_4.
 */
public class ViewHolder_4_text extends ViewHolder_3_text {
    public EditText txb_item_4;
}
