/*
 * A full-screen dialog offering seven sort orders for product lists, where the position of the
 * chosen row becomes sort_direction. A tap stores that integer under "sort_direction" in the
 * "optimusprefs" shared preferences and dismisses the dialog. onDismiss then copies the value into
 * the caller, either a ProductsFragment or a ProductsCatalogFragment, and calls its restartLoader.
 * Because the stored value is only a list position, the order in which items are added defines
 * what each integer means to the code that reads it.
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

import java.util.ArrayList;

public class ProductSortFragment extends BaseDialogFragment {
    /**
     * Set by the caller. Only ProductsFragment and ProductsCatalogFragment receive the chosen
     * order; any other value is ignored on dismiss.
     */
    public Fragment fragment = null;

    static ProductSortFragment newInstance() {
        return new ProductSortFragment();
    }
    ListView list;

    ArrayAdapter<String> adapter;
    ArrayList<String> listItems = new ArrayList<String>();
    /**
     * Starts at 0, so closing the dialog without a tap still pushes 0, the "A - Z" position, to
     * the caller and restarts its loader.
     */
    int sort_direction=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeFullScreen);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_sort, container, false);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        try {
            // Both checks run independently, and each assigns sort_direction before restartLoader
            // so the reload uses the new order.
            if(fragment instanceof ProductsFragment){
                ((ProductsFragment)fragment).sort_direction = sort_direction;

                ((ProductsFragment)fragment).restartLoader();
            }
            if(fragment instanceof ProductsCatalogFragment){
                ((ProductsCatalogFragment)fragment).sort_direction = sort_direction;
                ((ProductsCatalogFragment)fragment).restartLoader();
            }

        } catch (Exception ex) {
            optimus.AddError("ProductFiltersFragment", ex.getMessage(), ex);
        }
    }
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // The positions map as 0 A-Z, 1 label_nb, 2 Z-A, 3 top, 4 min price, 5 max price, 6
            // last orders. Reordering these lines changes what every stored sort_direction means.
            listItems.add("A - Z".toUpperCase());
            listItems.add(getString(R.string.label_nb).toUpperCase());
            listItems.add("Z - A".toUpperCase());
            listItems.add(getString(R.string.label_top).toUpperCase());
            listItems.add(getString(R.string.label_min_price).toUpperCase());
            listItems.add(getString(R.string.label_max_price).toUpperCase());
            listItems.add(getString(R.string.label_last_orders).toUpperCase());

            adapter = new OptionsAdapter(getActivity(), listItems);
            list = (ListView) getView().findViewById(R.id.list);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        sort_direction = position;

                        SharedPreferences settings = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = settings.edit();

                        // The choice is saved before dismissing, so the preference is already
                        // written when onDismiss hands the value to the caller.
                        editor.putInt("sort_direction", sort_direction);
                        editor.apply();

                        // Dismissing triggers onDismiss, which is the only place the chosen order
                        // reaches the caller.
                        dismiss();

                    } catch (Exception ex) {
                        optimus.AddError("ProductFiltersFragment", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex){
            optimus.AddError("ProductFiltersFragment", ex.getMessage(), ex);
        }
    }

    class OptionsAdapter extends ArrayAdapter<String> {
        public OptionsAdapter(Context context, ArrayList<String> users) {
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

            // The same two-character badge as in the list-mode dialog, but these rows carry no
            // on/off color.
            tv_option_no.setText(userConf.length() > 1 ? userConf.substring(0, 2) : userConf);

            return convertView;
        }
    }
}
