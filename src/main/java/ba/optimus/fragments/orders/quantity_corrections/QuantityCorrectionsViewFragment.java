/*
 * Renders a read-only breakdown of one saved quantity-correction form. The creator sets the public
 * _id before the view is built, and onViewCreated loads the Form with DL_Forms.GET(_id). It then
 * walks the "data" array of the form's JSON and, for each product, adds one row per client with a
 * nonzero reduction. A header with the product name and its total reduction goes above the first
 * such row. Any failure while loading or inflating is logged through optimus.AddError.
 */
package ba.optimus.fragments.orders.quantity_corrections;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.text.SimpleDateFormat;

public class QuantityCorrectionsViewFragment extends BaseFragment {

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");


    /**
     * Must be set before onViewCreated; only a positive id triggers the load.
     */
    public Long _id;

    Form form;

    LinearLayout ll_container;

    public QuantityCorrectionsViewFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quantity_corrections_view, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            if (_id > 0) {
                form = DL_Forms.GET(_id);
            }
            this.ll_container = (LinearLayout) view.findViewById(R.id.ll_container);

            // Each element of "data" is expected to carry product_name and a clients_quantity
            // array whose entries have client_name and reduction.
            if (form.data != null && form.data.get("data") != null) {

                ArrayNode items = (ArrayNode) form.data.get("data");

                LayoutInflater inflater = LayoutInflater.from(getActivity());

                // Clears any earlier rows so a rebuilt view does not show them twice.
                ll_container.removeAllViews();

                for (int i = 0; i < items.size(); i++) {

                    String product_name = items.get(i).get("product_name").asText();

                    for (int j = 0; j < items.get(i).get("clients_quantity").size(); j++) {

                        // Clients with a zero reduction get no row, so a product whose reductions
                        // are all zero gets no header either.
                        if (items.get(i).get("clients_quantity").get(j).get("reduction").asInt() == 0) {
                            continue;
                        }

                        View add_product = inflater.inflate(R.layout.item_form_quantity_corrections_items, ll_container, false);


                        // The product header with the total reduction is shown only above the first client row
                        if (!TextUtils.isEmpty(product_name)) {

                            // The total sums every client's reduction: for reductions 3, 0 and 2
                            // the header shows the product name with 5, and it sits above the row
                            // for 3 because the 0 row was skipped.
                            int reduction = 0;

                            for (JsonNode item : items.get(i).get("clients_quantity")) {
                                reduction += item.get("reduction").asInt();
                            }

                            add_product.findViewById(R.id.header).setVisibility(View.VISIBLE);
                            ((TextView) add_product.findViewById(R.id.header)).setText(product_name + "  (" + getString(R.string.txt_total) + ": " + reduction + ")");
                            // Blanking the name sends later client rows of this product to the
                            // else branch; a product with an empty name never gets a header.
                            product_name = "";
                        } else {
                            add_product.findViewById(R.id.header).setVisibility(View.GONE);
                        }

                        String client_name = items.get(i).get("clients_quantity").get(j).get("client_name").asText();

                        ((TextView) add_product.findViewById(R.id.tv_client_name)).setText(client_name);
                        ((TextView) add_product.findViewById(R.id.tv_reduction)).setText(items.get(i).get("clients_quantity").get(j).get("reduction").asText());

                        String initial_letter = client_name;

                        // The circle shows the first two characters, so "Market" gives "Ma"; names
                        // of zero or one character are shown whole.
                        if (initial_letter.length() > 1) {
                            initial_letter = initial_letter.substring(0, 2);
                        }

                        ((TextView) add_product.findViewById(R.id.iv_circle)).setText(initial_letter);


                        ll_container.addView(add_product);

                        // A divider follows every row, including the last.
                        ll_container.addView(inflater.inflate(R.layout.horizontal_divider, ll_container, false));

                    }

                }
            }
        } catch (Exception ex) {
            optimus.AddError("QuantityCorrectionsViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }

}
