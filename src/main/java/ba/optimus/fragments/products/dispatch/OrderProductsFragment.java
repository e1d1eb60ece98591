/*
 * Shows the items of one order in a full-screen dialog list, sorted by product name. The caller
 * fills objectNode with an "Items" array before the view is created. onViewCreated turns off the
 * activity's swipe-to-refresh, sorts the items in place and binds them to an OrderProductsAdapter.
 * onDestroyView puts swipe-to-refresh back to the state it had before the dialog opened.
 */
package ba.optimus.fragments.products.dispatch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.adapters.Products.dispatch.OrderProductsAdapter;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderProductsFragment extends BaseDialogFragment 
{
    /**
     * Must hold an "Items" array by the time onViewCreated runs; that array is reordered in place,
     * so any holder of the same object sees the sorted order.
     */
    public ObjectNode objectNode = JsonNodeFactory.instance.objectNode(); 
    public Fragment fragment;

    ListView list;
    OrderProductsAdapter mAdapter;   
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Lets onDestroyView restore the swipe-refresh state the activity had before this dialog
     * disabled it.
     */
    boolean swipeRefreshWasEnabled;

	public static OrderProductsFragment newInstance()
    {
        return new OrderProductsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); 	
        setStyle(0, R.style.Theme_Optimus_DialogFragment_FullScreen); 
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	    return inflater.inflate(R.layout.fragment_search_list, container, false); 
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
    	super.onViewCreated(view, savedInstanceState);
    	try
    	{
            // Looked up on the activity, not this view, so the refresh gesture behind the dialog
            // is disabled while it shows.
            swipeRefreshLayout = getActivity().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshWasEnabled = swipeRefreshLayout.isEnabled();
            swipeRefreshLayout.setEnabled(false);

            list= getView().findViewById(R.id.list); 	
	    	getView().findViewById(R.id.btn_delete_layout).setVisibility(View.GONE);

            // The nodes are gathered into a Java list because ArrayNode has no sort of its own.
            List<JsonNode> ordered = new ArrayList<>();
            for (JsonNode node : objectNode.get("Items"))
                ordered.add(node);

            Collections.sort(ordered, new Comparator<JsonNode>() {
                @Override
                public int compare(JsonNode lhs, JsonNode rhs) {
                    // If lhs has no ProductName, asText throws before either value is set and both
                    // stay "", so the pair compares equal; if only rhs lacks it, val2 stays "" and
                    // the unnamed item sorts first.
                    String val1 =""; String val2="";
                    try { val1 = lhs.get("ProductName").asText(); val2 = rhs.get("ProductName").asText(); }
                    catch(Exception ex) {}
                    return val1.compareTo(val2);
                }
            });

            ((ArrayNode) objectNode.get("Items")).removeAll();
            // The array was emptied above and is refilled with the same node references in sorted
            // order, so the adapter gets the original array object.
            for (JsonNode node : ordered)
                ((ArrayNode) objectNode.get("Items")).add(node);

	    	mAdapter=new OrderProductsAdapter(getActivity(), objectNode.get("Items"), this);
	        list.setAdapter(mAdapter);   

    	}
    	catch(Exception ex)  {optimus.AddError("Dispatch.ProductsFragment", ex.getMessage(), ex);  }
    }

    @Override
    public void onDestroyView()
    {
        // Null when onViewCreated failed before the lookup, in which case there is nothing to
        // restore.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setEnabled(swipeRefreshWasEnabled);
        super.onDestroyView();
    }
}
