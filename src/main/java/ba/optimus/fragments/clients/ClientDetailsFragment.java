/*
 * Shows the stored details of one client, looked up by the "ID" argument. onViewCreated calls
 * bindData once the inflated view exists; bindData loads the client through DL_Clients and copies
 * its fields into the layout's text views.
 */
package ba.optimus.fragments.clients;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;

public class ClientDetailsFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.client_detalji_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindData();
    }

    private void bindData() {
        try {

            // A missing ID reads as 0 and, like any non-positive value, skips the lookup, leaving
            // the layout's default texts.
            if (getArguments() != null && getArguments().getLong("ID", 0) > 0) {
                Client client = DL_Clients.GetByClientID(getArguments().getLong("ID"));
                // Address and city are joined with a space and trimmed, so "Main 1" with an empty
                // city shows as "Main 1". String.valueOf turns the payment delay and credit limit
                // into text.
                if (client != null) {
                    ((TextView) getView().findViewById(R.id.txtName)).setText(client.Name);
                    ((TextView) getView().findViewById(R.id.txtAddress)).setText((client.Address + " " + client.City).trim());
                    ((TextView) getView().findViewById(R.id.txtPhone)).setText(client.Telephone);
                    ((TextView) getView().findViewById(R.id.txtMobile)).setText(client.Mobile);
                    ((TextView) getView().findViewById(R.id.txtFax)).setText(client.Fax);
                    ((TextView) getView().findViewById(R.id.txtEmail)).setText(client.EmailAddress);
                    ((TextView) getView().findViewById(R.id.txtWebSite)).setText(client.WebSite);
                    ((TextView) getView().findViewById(R.id.txtCode)).setText(client.code);
                    ((TextView) getView().findViewById(R.id.txtDescription)).setText(client.Description);
                    ((TextView) getView().findViewById(R.id.txtCategory)).setText(client.Category);
                    ((TextView) getView().findViewById(R.id.txtGroup)).setText(client.Group);
                    ((TextView) getView().findViewById(R.id.txtPaymentDelay)).setText(String.valueOf(client.PaymentDelay));
                    ((TextView) getView().findViewById(R.id.txtCreditLimit)).setText(String.valueOf(client.CreditLimit));
                }
            }
        } catch (Exception e) {
            // Any exception is logged through optimus.AddError; fields set before the failure keep
            // their text.
            optimus.AddError("ClientDetailsFragment bindData", e.getMessage(), e);
        }
    }
}
