/*
 * Applies custom keypad presses to the focused quantity, discount or user-price TextView. onClick
 * reads the pressed button's text and finds the focused view in the dialog, or else in the
 * activity. It strips that view's text to digits and dots, works out a new value for +, -, c/C or
 * a typed key, then writes it back per field: "x " before a quantity, "%" after a discount that is
 * within the maximum, and the bare number for a price when custom pricing is on.
 */
package ba.optimus.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ba.optimus.R;

/**
 * Universal keyboard handler.
 * This is used for custom keyboard screen controls; it applies the pressed key to the focused quantity, discount or price field.
 */
public class customKeyboardHandler implements View.OnClickListener {
    private Context mContext;
    private Dialog mDialog;
    /**
     * Upper bound for a typed discount; a larger entry leaves the field unchanged.
     */
    private  double mDiscount = 0;

    public customKeyboardHandler(Context context, Dialog Dialog, double maxDiscount) {
        mContext = context;
        mDialog = Dialog;
        mDiscount = maxDiscount;
    }

    @Override
    public void onClick(View view) {

        String button_value= "";

        if (view instanceof  Button)
        {
            button_value =((Button)view).getText().toString();
        }

        TextView textView;

        // With no dialog, the context must be an Activity for this cast to succeed.
        if (mDialog !=null)
            textView = (TextView)mDialog.getCurrentFocus();
        else
            textView = (TextView) ((Activity) mContext).getCurrentFocus();

        if (textView== null) return;


        if(!(textView.getId()== R.id.lit_quantity ||  textView.getId()== R.id.lit_discount || textView.getId() == R.id.lit_user_price)) return;

        // Removes the prefixes and suffixes written below, e.g. "x 3" becomes "3" and "15%"
        // becomes "15".
        String currentValue = textView.getText().toString().replaceAll("[^0-9.]","");

        // if special, increase or decrease
        if (button_value.equals("+"))
        {
            // Double.toString adds a decimal part, so "3" becomes "4.0".
            button_value =Common.isNumeric(currentValue) ? Double.toString(Double.parseDouble(currentValue)+1.0) : "0";
        }
        else if (button_value.equals("-"))
        {
            // Never goes below zero: "0.5" gives "0" rather than "-0.5".
            button_value = (Common.isNumeric(currentValue) && (Double.parseDouble(currentValue) >= 1.0)) ? Double.toString(Double.parseDouble(currentValue)-1.0) : "0";
        }
        else if (button_value.equals("c") || button_value.equals("C"))
        {
            // Backspace: "2.5" loses its "5" to become "2.", the trailing dot is then dropped to
            // leave "2", and a value emptied this way becomes "0".
            button_value = currentValue.isEmpty() ? "" : currentValue.substring( 0, currentValue.length() - 1);
            if (button_value.length() >0)
                if (button_value.charAt(button_value.length() - 1) == '.')
                    button_value =  button_value.substring( 0, button_value.length() - 1);

            if (button_value.equals("")) button_value = "0";
        }
        else // not clear
        {
            // A zero value is replaced by the key, with "." turned into "0."; otherwise the key is
            // appended, so "3" then "5" gives "35".
            if (currentValue.equals("0") || currentValue.equals("0.00"))
            {
                if (button_value.equals("."))
                    button_value = "0" +button_value;
            }
            else
                button_value = currentValue + button_value;
        }


        switch (textView.getId()) {

            case R.id.lit_quantity: { // special code for quantity column

                if (Common.isNumeric(button_value)){
                    button_value = "x " + button_value;
                    textView.setText(button_value);
                }
                break;
            }
            case R.id.lit_discount:{ // special code for discount column

                // Entries above the maximum discount are ignored; the 100% cap only applies when
                // that maximum exceeds 100.
                if (Common.isNumeric(button_value) && mDiscount >= Double.parseDouble(button_value)){

                    if (Double.parseDouble(button_value) <= 100){
                        button_value = button_value + "%";
                        textView.setText(button_value);
                    }else {
                        button_value = "100%";
                        textView.setText(button_value);
                    }

                }
                break;
            }
            case R.id.lit_user_price:{ // special code for price column

                if (Common.isNumeric(button_value) && (optimus.getUser_2().CUSTOM_PRICE))
                    textView.setText(button_value);

                break;
            }
        }
    }

}
