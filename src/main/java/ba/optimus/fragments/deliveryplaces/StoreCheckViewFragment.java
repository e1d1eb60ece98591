/*
 * Shows a full-screen dialog that lists store-check results for one item, one row per result
 * returned by DL_Products.GET_StoreCheck_By_Object. The caller sets item_id before the view is
 * created. onViewCreated finds the row container and calls process, which rebuilds every row from
 * scratch. Each row shows the name, the count, the not-found count and the percentage of found
 * articles. A round icon beside it is colored by that percentage and labeled with the first two
 * letters of the name.
 */
package ba.optimus.fragments.deliveryplaces;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ba.optimus.R;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

public class StoreCheckViewFragment extends DialogFragment  {

    LinearLayout ll_container;
    /**
     * Must be set before the view is created; while it stays 0 or below, process leaves the list
     * empty.
     */
    public Long item_id = 0l;
    /**
     * Passed unchanged as the first argument of the store-check query.
     */
    private int option_id = 18;
    private ArrayNode rows = JsonNodeFactory.instance.arrayNode();


    public static StoreCheckViewFragment newInstance() {
        return new StoreCheckViewFragment();
    }

    public StoreCheckViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogeStyleFullScreen);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.store_check_view_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try
        {




            ll_container = getView().findViewById(R.id.ll_container);

            process();
        }
        catch (Exception ex)
        {
           optimus.AddError("StoreCheckViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    public void process()
    {
        try
        {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Removing the old rows first lets process run again without duplicating them.
            ll_container.removeAllViews();

            if(item_id > 0)
            {
                 for(JsonNode row : DL_Products.GET_StoreCheck_By_Object(option_id, item_id, 0l)){


                     // When the user has a non-empty category list, rows whose category_id is not
                     // in it are skipped; an empty list lets every row through.
                     if(optimus.getUser_2().product_categories.size() >0 && !optimus.getUser_2().product_categories.contains(row.get("category_id").asLong())) continue;

                    View rowView = inflater.inflate(R.layout.store_check_row_item, ll_container, false);

                    String name = row.get("name").asText();

                    ((TextView)rowView.findViewById(R.id.tv_store_check_name)).setText(name);
                    ((TextView)rowView.findViewById(R.id.tv_store_check_value2)).setText(getString(R.string.count)+": "+ Common.GenerateFormat(row.get("count").asDouble()));
                    ((TextView)rowView.findViewById(R.id.tv_store_check_value1)).setText(getString(R.string.not_found)+": "+ Common.GenerateFormat(row.get("unlisted_articles_count").asDouble()));

                    // Share of found articles, for example count 10 with 3 not found gives (10 -
                    // 3) * 100 / 10 = 70. When count is 0 the divisor becomes 1, so the division
                    // never is by zero.
                    Double percent = (row.get("count").asInt() - row.get("unlisted_articles_count").asDouble())*100.0d/(row.get("count").asInt() == 0 ? 1 : row.get("count").asDouble());

                    ((TextView)rowView.findViewById(R.id.tv_store_check_percent)).setText(Common.GenerateFormat(percent)+"%");

                    // Below 30 is red, 30 up to below 60 is yellow, and 60 and above is green, so
                    // 70 gives green.
                    if(percent < 30)
                        rowView.findViewById(R.id.tv_store_check_icon).setBackgroundResource(R.drawable.round_red);

                    else if(percent >= 30 && percent < 60 )
                        rowView.findViewById(R.id.tv_store_check_icon).setBackgroundResource(R.drawable.round_yellow);

                    else if(percent >= 60 )
                        rowView.findViewById(R.id.tv_store_check_icon).setBackgroundResource(R.drawable.round_green);


                    // Names of one character, or empty names, are used whole as the icon label.
                    if(name.length() > 1)
                        name = name.substring(0,2);

                    ((TextView)rowView.findViewById(R.id.tv_store_check_icon)).setText(name);

                    ll_container.addView(rowView);

                    //line separator
                    View v = inflater.inflate(R.layout.line_separator, ll_container, false);
                    // Every row gets a separator after it, including the last row.
                    ll_container.addView(v);


                }
            }



        }
        catch (Exception ex)
        {
            optimus.AddError("StoreCheckViewFragment", ex.getMessage(), ex);
        }

    }

    @Override
    public void onResume() {

        super.onResume();
    }
}
