package ba.optimus.helpers;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A class that helps us to manage checkbox, edittexts and textviews in each row
 * Row is custom view used in recycler view items for various screens, mainly to select/save items in RV.
 */

public class ViewHolderCheckBoxTextBox {
    /**
     * Views stay null until assigned, and position defaults to 0, so it must be set for each row.
     */
    public CheckBox check_box;
    public TextView lit_text,
            lit_sub_text, lit_sup_text,
            lit_item_1, lit_item_2, lit_header, lit_avatar;
    public EditText txb_quantity;
    public int position;

}
