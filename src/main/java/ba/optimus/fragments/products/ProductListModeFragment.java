/*
 * A dialog of on/off display options for product lists, whose state is a JSON object kept as the
 * "product_list_mode" string in the "optimusprefs" shared preferences. Tapping a row flips the key
 * mapped to its position, saves the whole object and recolors that row's badge green or gray.
 * OptionsAdapter reads the same keys to draw each row's starting state. When the dialog closes, a
 * caller that set fragment to a ProductsFragment gets restart_adapter so its list is redrawn with
 * the new options. The position-to-key mapping is written out in both the click handler and the
 * adapter, and the two must stay in step.
 */
package ba.optimus.fragments.products;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

public class ProductListModeFragment extends BaseDialogFragment {
    /**
     * Set by the caller before showing the dialog. If it is null or not a ProductsFragment,
     * dismissing only closes the dialog.
     */
    public Fragment fragment = null;
    /**
     * Shared by the click handler and OptionsAdapter. It starts empty and is replaced with the
     * stored object in onViewCreated.
     */
    ObjectNode product_list_mode = JsonNodeFactory.instance.objectNode();

    static ProductListModeFragment newInstance() {
        return new ProductListModeFragment();
    }
    ListView list;

    ArrayAdapter<String> adapter;
    ArrayList<String> listItems = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_filters, container, false);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        try{
            // The instanceof test is also false for null, so a dialog without a caller dismisses
            // quietly.
            if(fragment instanceof ProductsFragment){
                ((ProductsFragment)fragment).restart_adapter();
            }
        } catch (Exception ex) {
            optimus.AddError("ProductFiltersFragment", ex.getMessage(), ex);
        }
    }
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // A single editor is created here and reused by every tap in the click handler.
            SharedPreferences settings = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();

            // A missing preference falls back to "{}", an empty object, so every option starts
            // unset. If the stored text is not a JSON object, the cast throws and the catch below
            // logs it, leaving the list empty.
            product_list_mode = (ObjectNode) optimus.mapperTemp.readTree(settings.getString("product_list_mode","{}"));

            // This order fixes the switch indices used in the click handler and in OptionsAdapter:
            // 0 image, 1 price, 2 orders, 3 packages, 4 retail actions, 5 realtime price.
            // Reordering the items remaps the keys.
            listItems.add(getString(R.string.label_image).toUpperCase());
            listItems.add(getString(R.string.label_price).toUpperCase());
            listItems.add(getString(R.string.label_order).toUpperCase());
            listItems.add(getString(R.string.label_packages).toUpperCase());
            listItems.add(getString(R.string.label_actions_retail).toUpperCase());

            // The sixth item appears only when the user flag is set. It is not upper-cased. Its
            // key, show_discounts, is read by the product lists only under the same flag.
            if(optimus.getUser_2().SHOW_PRICE_QUANTITY_RANGE) {
                listItems.add(getString(R.string.label_realtime_price));
            }

            adapter = new OptionsAdapter(getActivity(), listItems);
            list = (ListView) getView().findViewById(R.id.list);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        // Starting at true means a key that was never stored is switched on by its
                        // first tap. This matches the adapter, which draws a missing key as off
                        // (gray).
                        Boolean checked = true;

                        switch (position) {
                            case 0:
                                if(product_list_mode.has("show_image")){
                                    checked=!product_list_mode.get("show_image").asBoolean();
                                }
                                product_list_mode.put("show_image",checked);
                                break;
                            case 1:
                                if(product_list_mode.has("show_price")){
                                    checked=!product_list_mode.get("show_price").asBoolean();
                                }
                                product_list_mode.put("show_price",checked);
                                break;
                            case 2:
                                if(product_list_mode.has("show_orders")){
                                    checked=!product_list_mode.get("show_orders").asBoolean();
                                }
                                product_list_mode.put("show_orders",checked);
                                break;
                            case 3:
                                if(product_list_mode.has("show_available_packages")){
                                    checked=!product_list_mode.get("show_available_packages").asBoolean();
                                }
                                product_list_mode.put("show_available_packages",checked);
                                break;
                            case 4:
                                if(product_list_mode.has("show_retail_actions")){
                                    checked=!product_list_mode.get("show_retail_actions").asBoolean();
                                }
                                product_list_mode.put("show_retail_actions",checked);
                                break;
                            case 5:
                                if(product_list_mode.has("show_discounts")){
                                    checked=!product_list_mode.get("show_discounts").asBoolean();
                                }
                                product_list_mode.put("show_discounts",checked);
                                break;
                        }

                        // The whole object is serialized on every tap. apply() writes the
                        // preference asynchronously and does not report errors.
                        editor.putString("product_list_mode", product_list_mode.toString());
                        editor.apply();

                        // Only the tapped row's badge is recolored in place. The adapter is not
                        // notified, so a row redrawn later reads the updated object.
                        if(checked)
                            view.findViewById(R.id.tv_option_no).setBackgroundResource(R.drawable.circle_green);
                        else
                            view.findViewById(R.id.tv_option_no).setBackgroundResource(R.drawable.circle_gray);
                    } catch (Exception ex) {
                        optimus.AddError("ProductFiltersFragment", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex){
            optimus.AddError("ProductFiltersFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Draws each option with a two-character badge and colors the badge from the current
     * product_list_mode value at the same position.
     */
    class OptionsAdapter extends ArrayAdapter<String> {
        public OptionsAdapter(Context context, ArrayList<String> users) {
            // The resource id 0 is never used for inflation, because getView inflates li_option_8
            // itself.
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.li_option_8, parent, false);
            }

            TextView tv_option_no = (TextView) convertView.findViewById(R.id.tv_option_no);
            TextView tv_option_name = (TextView) convertView.findViewById(R.id.tv_option_name);

            String userConf = getItem(position);
            tv_option_name.setText(userConf);
            // The badge shows the first two characters of the label; for example, "PRICE" becomes
            // "PR". A label shorter than two characters is shown whole.
            tv_option_no.setText(userConf.length() > 1 ? userConf.substring(0, 2) : userConf);

            // A missing key, or a value that asBoolean(false) cannot read as true, draws the
            // option as off.
            Boolean checked=false;
            switch (position) {
                case 0:
                    if(product_list_mode.has("show_image")){
                        checked=product_list_mode.get("show_image").asBoolean(false);
                    }
                    break;
                case 1:
                    if(product_list_mode.has("show_price")){
                        checked=product_list_mode.get("show_price").asBoolean(false);
                    }
                    break;
                case 2:
                    if(product_list_mode.has("show_orders")){
                        checked=product_list_mode.get("show_orders").asBoolean(false);
                    }
                    break;
                case 3:
                    if(product_list_mode.has("show_available_packages")){
                        checked=product_list_mode.get("show_available_packages").asBoolean(false);
                    }
                    break;
                case 4:
                    if(product_list_mode.has("show_retail_actions")){
                        checked=product_list_mode.get("show_retail_actions").asBoolean(false);
                    }
                    break;
                case 5:
                    if(product_list_mode.has("show_discounts")){
                        checked=product_list_mode.get("show_discounts").asBoolean(false);
                    }
                    break;
            }

            if(checked)
                tv_option_no.setBackgroundResource(R.drawable.circle_green);
            else
                tv_option_no.setBackgroundResource(R.drawable.circle_gray);

            return convertView;
        }
    }
}
