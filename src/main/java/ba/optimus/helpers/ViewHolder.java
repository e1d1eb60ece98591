package ba.optimus.helpers;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A class that helps us to manage different views and variables in each row
 * Row is custom view used in recycler view items for various datasets
 */

public class ViewHolder {
    /**
     * All fields are public and unset until an adapter fills them. Views the row layout lacks stay
     * null, and the ids stay null unless assigned.
     */
    public String Name;
    public Long ID, OptionID, SecondID, _id;
    public String uid;
    public int position;
    public boolean selected;
    /**
     * Full row data kept with the views, so a handler can read it from the holder.
     */
    public JsonNode data;

    public TextView lit_text,
            lit_sub_text, lit_sub_text_1,
            lit_sup_text, lit_sup_text_1,
            lit_total, lit_sub_total, lit_sup_total, lit_productquantity,
            lit_header, lit_avatar, lit_comments_count, lit_lastorder;

    public ImageView img;

    public EditText txb_item_1, txb_item_2;

    public RatingBar rating_bar;

    public View actionsView;

    public RelativeLayout rl_comments;
}
