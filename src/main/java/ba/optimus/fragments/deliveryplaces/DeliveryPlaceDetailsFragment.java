/*
 * Shows read-only details of one delivery place, which bindData looks up by the "SecondID"
 * argument through DL_Clients.GetByDeliveryPlaceID once the view exists. A missing or non-positive
 * ID, or an unknown place, leaves the fields as inflated, and lookup errors are logged instead of
 * thrown.
 */
package ba.optimus.fragments.deliveryplaces;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.models.DeliveryPlace;

public class DeliveryPlaceDetailsFragment extends BaseFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_deliveryplace_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindData uses getView, so it can run only after the view has been created.
        bindData();
    }

    private void bindData() {
        DeliveryPlace deliveryPlace;
        try {
            // A default of 0 makes a missing key behave like an invalid ID, so IDs of 0 or below
            // skip the lookup.
            if (getArguments() != null && getArguments().getLong("SecondID", 0) > 0)
            {
                deliveryPlace = DL_Clients.GetByDeliveryPlaceID(getArguments().getLong("SecondID"));
                // The address line joins Address and City with a space, and trim removes the extra
                // space when either part is empty.
                if (deliveryPlace != null) {
                    ((TextView) getView().findViewById(R.id.lit_name)).setText(deliveryPlace.Name);
                    ((TextView) getView().findViewById(R.id.lit_address)).setText((deliveryPlace.Address + " " + deliveryPlace.City).trim());
                    ((TextView) getView().findViewById(R.id.lit_description)).setText(deliveryPlace.Description);
                    ((TextView) getView().findViewById(R.id.lit_phone)).setText(deliveryPlace.Telephone);
                    ((TextView) getView().findViewById(R.id.lit_code)).setText(deliveryPlace.code);
                    ((TextView) getView().findViewById(R.id.lit_contacts)).setText(deliveryPlace.ResponsiblePerson);
                }
            }
        } catch (Exception ex) {
            optimus.AddError("DeliveryPlaceDetailsFragment", ex.getMessage(), ex);
        }

    }
}
