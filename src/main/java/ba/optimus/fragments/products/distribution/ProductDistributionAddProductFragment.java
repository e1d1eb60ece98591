/*
 * Dialog that edits the note of one product inside the products list held by a
 * ProductDistributionAddFragment. The caller must set fragment to that add fragment and item to
 * the product's JSON node before the view is created. onViewCreated prefills the note box from
 * item. The OK button writes the text back into the parent's matching entry by product_id, asks
 * the parent to rebind its list, and pops this dialog off the back stack. Any exception is logged
 * through optimus.AddError instead of being thrown.
 */
package ba.optimus.fragments.products.distribution;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class ProductDistributionAddProductFragment extends BaseDialogFragment {

    /**
     * Parent that owns the products array; it is cast to ProductDistributionAddFragment on OK, so
     * a parent of any other type makes the click fail and only log the error.
     */
    public Fragment fragment = null;
    EditText txb_note;
    /**
     * JSON node of the product being edited; it is read directly in onViewCreated, so it has to be
     * assigned before the view is created.
     */
    public ObjectNode item;

    static ProductDistributionAddProductFragment newInstance()
    {
        return new ProductDistributionAddProductFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.product_distribution_add_product_fragment, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            txb_note = getView().findViewById(R.id.txb_note);

            // The note box is prefilled only when the item carries a product_id field; otherwise
            // it starts with the layout's default text.
            if (item.get("product_id")!=null)
            {
                txb_note.setText(item.get("note").asText());
            }

            getView().findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Linear search of the parent's list by numeric product_id: the first
                        // match gets the typed note and the loop stops, so with duplicate ids only
                        // the first entry changes.
                        for (int i = 0; i < ((ProductDistributionAddFragment)fragment).products.size(); i++)
                        {
                            if (((ProductDistributionAddFragment)fragment).products.get(i).get("product_id").asLong() == item.get("product_id").asLong())
                            {
                                ((ObjectNode)((ProductDistributionAddFragment)fragment).products.get(i)).put("note", txb_note.getText().toString());
                                break;
                            }
                        }

                        ((ProductDistributionAddFragment)fragment).bind_products();

                        // The parent was rebound just before this pop, so its list already shows
                        // the new note when this dialog leaves the screen.
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ProductDistributionAddProductFragment", ex.getMessage(), ex);
                    }
                }
            });
        }
        catch (Exception ex) {
            optimus.AddError("ProductDistributionAddProductFragment", ex.getMessage(), ex);
        }
    }
}
