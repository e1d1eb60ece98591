/*
 * Lists the stored order templates. When the view is created, it loads the templates once with
 * DL_Order_Templates.GET as a Jackson ArrayNode and passes them, together with this fragment, to a
 * TemplatesAdapter on the ListView. It shows or hides a no-data placeholder from the array size.
 * The swipe-refresh layout only gets its colors here, and onResume just calls the superclass, so
 * the list is reloaded only when the view is recreated.
 */
package ba.optimus.fragments.orders.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.orders.template.TemplatesAdapter;
import ba.optimus.data.DL_Order_Templates;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ArrayNode;

public class TemplatesFragment extends BaseFragment {
    ListView list;
    TemplatesAdapter mAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    @Override
    public View onCreateView(   LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_templates,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swiperefreshlayout);
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.color_meadow,
                    R.color.color_river,
                    R.color.color_cinder,
                    R.color.color_mountain
            );

            list= (ListView)getView().findViewById(R.id.elv_products);
            ArrayNode obj_templates = DL_Order_Templates.GET("");
            mAdapter = new TemplatesAdapter(getActivity(),obj_templates,this);
            list.setAdapter(mAdapter);

            // Visibility is set explicitly in both branches, so a recreated view always matches
            // the current template count.
            if(obj_templates.size() == 0){
                getView().findViewById(R.id.live_no_data_placeholder).setVisibility(View.VISIBLE);
            }else {
                getView().findViewById(R.id.live_no_data_placeholder).setVisibility(View.GONE);

            }
        }catch (Exception e){
            // Any failure, including a null result from GET, is logged here and leaves the screen
            // as far as it got.
            optimus.AddError("OrdersFragment",e.getMessage(),e);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
}
