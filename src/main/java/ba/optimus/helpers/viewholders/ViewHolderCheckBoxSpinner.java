package ba.optimus.helpers.viewholders;

import android.widget.EditText;

import ba.optimus.helpers.ViewHolderCheckBoxTextBox;

/**
 * ViewHolderCheckBoxTextBox for rows with a second quantity box, txb_quantity_2. Views stay null
 * until assigned, and position must be set for each row.
 */
public class ViewHolderCheckBoxSpinner extends ViewHolderCheckBoxTextBox {
    public EditText txb_quantity_2;
}
