/*
 * Shows a full-screen dialog offering a single-choice product filter for a host products list.
 * onViewCreated builds a list of JSON nodes, each with a display name and a numeric value. The
 * store-check-unlisted and in-basket entries are added only when the current user and order allow
 * them, and all entries are shown through OptionsAdapter. A tap clears all six filter flags, sets
 * at most one of them according to the value, and dismisses. onDismiss then copies the flags onto
 * a ProductsFragment or ProductsCatalogFragment host and restarts its loader.
 */
package ba.optimus.fragments.products;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

public class ProductFiltersFragment extends BaseDialogFragment {
    /**
     * Host list that receives the flags on dismiss; any type other than the two product fragments,
     * null included, is ignored.
     */
    public Fragment fragment;
    ArrayList<JsonNode> listItems = new ArrayList<>();
    ArrayAdapter<JsonNode> adapter;
    ListView list;
    /**
     * Filter flags handed to the host. Because they start false, closing the dialog without a tap
     * clears all six filters on the host.
     */
    Boolean hasOrdered = false;
    Boolean hasAction = false;
    Boolean hasArranged = false;
    Boolean hasApproved = false;
    Boolean store_check_unlisted = false;
    Boolean currently_in_basket = false;



    /**
     * Package-private, so only code in this package can create the dialog.
     */
    static ProductFiltersFragment  newInstance() {
        return new ProductFiltersFragment();
    }

    public ProductFiltersFragment() {
        fragment=null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppThemeFullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frgm_listview, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, including Back and the dismiss calls after a tap. Each host
        // type gets the same six flags and then a loader restart.
        super.onDismiss(dialog);
        try {
            if (this.fragment instanceof ProductsFragment) {
                ((ProductsFragment) this.fragment).hasOrdered=hasOrdered;
                ((ProductsFragment) this.fragment).hasAction=hasAction;
                ((ProductsFragment) this.fragment).hasArranged=hasArranged;
                ((ProductsFragment) this.fragment).hasApproved=hasApproved;
                ((ProductsFragment) this.fragment).store_check_unlisted=store_check_unlisted;
                ((ProductsFragment) this.fragment).currently_in_basket=currently_in_basket;
                ((ProductsFragment) this.fragment).restartLoader();
            }
            if (this.fragment instanceof ProductsCatalogFragment) {
                ((ProductsCatalogFragment) this.fragment).hasOrdered=hasOrdered;
                ((ProductsCatalogFragment) this.fragment).hasAction=hasAction;
                ((ProductsCatalogFragment) this.fragment).hasArranged=hasArranged;
                ((ProductsCatalogFragment) this.fragment).hasApproved=hasApproved;
                ((ProductsCatalogFragment) this.fragment).store_check_unlisted=store_check_unlisted;
                ((ProductsCatalogFragment) this.fragment).currently_in_basket=currently_in_basket;
                ((ProductsCatalogFragment) this.fragment).restartLoader();
            }
        }catch (Exception e){
            optimus.AddError("ProductFiltersFragment", e.getMessage(), e);
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{
            JsonNode json;

            // Each option is parsed from a JSON string into a JsonNode. The value field, not the
            // list position, identifies the option on click, because the entries for 6 and 7 may
            // be absent and positions then shift: without entry 6, value 7 sits at position 6.
            json = optimus.mapperTemp.readTree("{\"name\": \"" + getString(R.string.all).toUpperCase() + "\", \"value\": 0}");
            listItems.add(json);

            json = optimus.mapperTemp.readTree("{\"name\": \"" + getString(R.string.ordered).toUpperCase() + "\", \"value\": 1}");
            listItems.add(json);

            json = optimus.mapperTemp.readTree("{\"name\": \"" + getString(R.string.Action).toUpperCase() + "\", \"value\": 2}");
            listItems.add(json);
            json = optimus.mapperTemp.readTree("{\"name\": \"" + getString(R.string.displays_filter).toUpperCase() + "\", \"value\": 3}");
            listItems.add(json);

            json = optimus.mapperTemp.readTree("{\"name\": \"" + getString(R.string.store_check).toUpperCase() + "\", \"value\": 4}");
            listItems.add(json);

            json = optimus.mapperTemp.readTree("{\"name\": \"" + getString(R.string.other).toUpperCase() + "\", \"value\": 5}");
            listItems.add(json);

            // The not-listed store-check option needs the user's STORE_CHECK setting and an order
            // with a delivery place.
            if(optimus.getUser_2().STORE_CHECK && optimus.getOrder()!=null &&  optimus.getOrder().delivery_place!=null) {

                json = optimus.mapperTemp.readTree("{\"name\": \"" + getString(R.string.store_check_not_listed).toUpperCase() + "\", \"value\": 6}");
                listItems.add(json);

            }

            // The in-basket option needs a current order.
            if(optimus.getOrder()!=null) {
                json = optimus.mapperTemp.readTree("{\"name\": \"" + getString(R.string.in_basket).toUpperCase() + "\", \"value\": 7}");
                listItems.add(json);
            }


            adapter=new OptionsAdapter(getActivity(),listItems);
            list = (ListView) getView().findViewById(R.id.list);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        // Clearing every flag first makes the options exclusive, so after a tap at
                        // most one flag is true.
                        hasOrdered = false;
                        hasAction = false;
                        hasArranged = false;
                        hasApproved = false;
                        store_check_unlisted = false;
                        currently_in_basket = false;
                        ArrayAdapter<JsonNode> adapter = (ArrayAdapter<JsonNode>) parent.getAdapter();
                        // The value comes from the tapped node; for example, a node with value 2
                        // sets only hasAction.
                        int value= adapter.getItem(position).get("value").asInt();
                        switch (value){
                            case 0:
                                hasOrdered = false;
                                hasAction = false;
                                hasArranged = false;
                                hasApproved = false;
                                store_check_unlisted=false;
                                currently_in_basket = false;
                                break;
                            case 1:
                                hasArranged = true;
                                break;
                            case 2:
                                hasAction = true;
                                break;
                            case 3:
                                hasOrdered = true;
                                break;

                            case 4:
                                // Store check opens ProductAssortmentsFragment for the same host
                                // only when the order has a client and, for users with delivery
                                // places, a delivery place. The flag is set either way.
                                if (optimus.getOrder() != null && optimus.getOrder().client != null &&
                                    (!optimus.currentUser.has_delivery_place || optimus.getOrder().delivery_place != null)) {
                                    ProductAssortmentsFragment newFragment = ProductAssortmentsFragment.newInstance();
                                    newFragment.fragment = fragment;
                                    newFragment.show(getFragmentManager(), "productAssortmentsFragment");
                                    dismiss();
                                }
                                store_check_unlisted=true;
                                break;
                            case 6:
                                store_check_unlisted=true;
                                break;
                            case 7:
                                currently_in_basket = true;
                                break;
                        }
                        // Dismissing triggers onDismiss, which pushes the flags to the host.
                        dismiss();
                    } catch (Exception e) {
                        optimus.AddError("ProductFiltersFragment", e.getMessage(), e);
                    }
                }
            });

        } catch (Exception e) {
            optimus.AddError("ProductFiltersFragment", e.getMessage(), e);
        }
    }


    /**
     * Resource id 0 is passed to the superclass because getView inflates row_categories itself.
     */
    class OptionsAdapter extends ArrayAdapter<JsonNode> {
        public OptionsAdapter(Context context, ArrayList<JsonNode> categoryList) {
            super(context, 0, categoryList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A recycled row is reused as it is, and only its two texts are replaced.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_categories, parent, false);
            }
            // Lookup view for data population
            TextView txtCategoryID = (TextView) convertView.findViewById(R.id.txtCategoryID);
            TextView txtCategoryName = (TextView) convertView.findViewById(R.id.txtCategoryName);
            // Populate the data into the template view using the data object
            JsonNode json = getItem(position);

            String name = json.get("name").asText();
            txtCategoryName.setText(name);
            // The ID column shows the first two characters of the name, so a name like "ACTION"
            // gives "AC"; names of one or zero characters are shown whole.
            txtCategoryID.setText(name.length() > 1 ? name.substring(0, 2) : name);

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
