package ba.optimus.helpers;

import android.widget.TextView;

/**
 * Controler view for client statment of the account list screen
 */

public class ViewHolderSOA {
    /**
     * All views start null and must be assigned from the row layout.
     */
    public TextView lit_text,
            lit_sub_text,
            lit_sup_text,
            lit_total, lit_avatar, lit_paid, lit_unpaid;
}
