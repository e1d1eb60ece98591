/*
 * Lets the user pick extra orders from the free_data lists of dispatch records and hands the picks
 * back to the orders dialog registered under the tag "ordersFragment". On view creation it parses
 * each dispatch row's data column as JSON and stamps each free order with its host and route.
 * Orders whose OrderID is already in that dialog's added_nodes are marked as checked. Pressing Add
 * replaces added_nodes with the checked entries and closes this dialog.
 */
package ba.optimus.fragments.orders.dispatch;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.orders.dispatch.OrdersAddAdapter;
import ba.optimus.data.DL_Routes;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class OrdersAddFragment extends BaseDialogFragment {

    ListView list;
    Fragment fragment;
    OrdersAddAdapter mAdapter;
    /**
     * Flat list of free orders behind the list view; it is refilled in onViewCreated before the
     * adapter is built.
     */
    public ArrayNode nodes = JsonNodeFactory.instance.arrayNode();
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_list_orders_dispatch, container, false);
    }

    /**
     * Stays 0 unless a route_id argument is passed; it is only handed to the adapter.
     */
    Long RouteID = 0l;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try
        {
            if(getArguments()!=null&&getArguments().get("route_id")!=null)
            {
                RouteID = getArguments().getLong("route_id");
            }
            fragment = getFragmentManager().findFragmentByTag("ordersFragment");
            // OrdersFragment inflates the same layout and hides this button, so it is made visible
            // here.
            getView().findViewById(R.id.add).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // hand the checked orders back to the orders fragment
                    ((OrdersFragment)fragment).added_nodes= JsonNodeFactory.instance.arrayNode();
                    for(JsonNode p:nodes)
                    {
                        // A boolean true prints as true and matches, but a text node holding
                        // "true" prints with quotes and does not.
                        if (p.get("checked")!=null&&p.get("checked").toString().equals("true"))
                        {
                            ((OrdersFragment)fragment). added_nodes.add(p);
                        }
                    }

                    dismiss();
                }
            });
            swipeRefreshLayout=getView().findViewById(R.id.swipeLayout);
            swipeRefreshLayout.setEnabled(false);
            list=(ListView)getView().findViewById(R.id.ListOrders);
            Cursor c= DL_Routes.GET_Dispatch("",0L,0L);
            nodes= JsonNodeFactory.instance.arrayNode();
            try {
            while (c.moveToNext()) {
                JsonNode log=optimus.mapperTemp.readTree(c.getString(c.getColumnIndex("data")));
                // Rows without free_data add nothing; host id and name are read from the row's
                // host object.
                if(log.get("free_data")!=null){
                for(JsonNode node:log.get("free_data")){
                    ((ObjectNode)node).put("host_id",log.get("host").get("id"));
                    ((ObjectNode)node).put("host_name",log.get("host").get("name"));
                    ((ObjectNode)node).put("route_id",c.getString(c.getColumnIndex("route_id")));
                    // pre-check orders that were already added
                    for(JsonNode n:((OrdersFragment)fragment).added_nodes){
                        // OrderIDs are compared as longs, so a numeric 12 and a text "12" count as
                        // the same order.
                        if(node.get("OrderID").asLong()==n.get("OrderID").asLong()){
                            ((ObjectNode)node).put("checked",true);
                            break;
                    }}
                nodes.add(node);
            }}}
            } finally {
                // The cursor is closed even if a row fails to parse; the exception then reaches
                // the outer catch and no adapter is set.
                c.close();
            }

            mAdapter=new OrdersAddAdapter(getActivity(),nodes,this,RouteID);
            list.setAdapter(mAdapter);

        }
        catch (Exception e)
        {
            // Failures here are only logged, and the dialog stays open.
            optimus.AddError("Dispatch.OrdersAddFragment",e.getMessage(),e);
        }
    }



}
