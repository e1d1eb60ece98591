/*
 * Shows the products dispatched on one route, summed over its orders, and saves edited order
 * quantities back to the route. getData reads the route's dispatch JSON and keeps the orders of
 * the latest log entry in nodes. It also builds items_array with one deep-copied row per product
 * whose Quantity is the sum over all orders. The rows are sorted by name and then grouped by the
 * user's category order before binding. ProductsEditFragment changes nodes and items_array in
 * place. Save then passes nodes to DL_Routes.UpdateRoute and broadcasts DISPATCH_UPDATED when the
 * update reports a positive result. A Status of 0 makes the screen editable; any other Status
 * makes it read-only.
 */
package ba.optimus.fragments.products.dispatch;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.adapters.Products.dispatch.ProductsAdapter;
import ba.optimus.data.DL_Routes;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ProductsFragment extends BaseDialogFragment 
{
	/**
	 * Orders of the latest log entry; ProductsEditFragment writes quantities into their items, and
	 * save passes this array to DL_Routes.UpdateRoute.
	 */
	public ArrayNode nodes = JsonNodeFactory.instance.arrayNode();    
    /**
     * One summed row per ProductID; ProductsEditFragment overwrites a row's Quantity by index
     * after a split.
     */
    public ArrayNode items_array = JsonNodeFactory.instance.arrayNode();    

    /**
     * Status comes from the "status" argument; nonzero makes the adapter read-only, hides save and
     * lets back close without confirmation.
     */
    Long RouteID = 0L, Status = 0L;
    public Fragment fragment;

    public ListView list;
    ProductsAdapter mAdapter;   
    SwipeRefreshLayout swipeRefreshLayout;

    public static ProductsFragment newInstance()
    {
        return new ProductsFragment();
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
            swipeRefreshLayout = getActivity().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setEnabled(false);

            list= getView().findViewById(R.id.list); 	
	    	getView().findViewById(R.id.btn_delete_layout).setVisibility(View.GONE);

	    	// Status is read before the route check, so it is set even when the method returns
	    	// early.
	    	if(getArguments()!=null)
				Status = getArguments().getLong("status", 0L);
	    	
	    	// Without a positive route_id the method returns before the save listener is attached
	    	// and data is loaded, leaving the list empty; a missing key unboxes null, throws and
	    	// is logged by the catch below.
	    	if(getArguments()==null || (Long)getArguments().get("route_id") <= 0) return;
	    	RouteID=(Long)getArguments().get("route_id");

	    	getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					try
					{
						final Dialog mDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	    				mDialog.setContentView(R.layout.dialog_confirm);
	    				mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    				mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    				mDialog.setCancelable(false);

	    				TextView title=mDialog.findViewById(R.id.title);
	    				title.setText(R.string.dialog_title_notice);
	    					
	    				TextView text =mDialog.findViewById(R.id.text);
	    				text.setText(R.string.dialog_title_attention);
	 
	    				mDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() 
	    				{
	    					@Override
	    					public void onClick(View v) 
	    					{
	    						try
								{								
									// A positive result sends the broadcast; either way both the
									// confirmation and this fragment are dismissed afterwards.
									if(DL_Routes.UpdateRoute(ProductsFragment.this.RouteID, nodes)>0)
									{
										Common.send_broadcast("DISPATCH_UPDATED", null, null);
								    	dismiss();								    	
									}
									
									mDialog.dismiss();
									ProductsFragment.this.dismiss();
								}
								catch(Exception ex)  {optimus.AddError("DeliveryPlacePlacementAddFragment", ex.getMessage(), ex);  }
	    					}
	    				});

	    				mDialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener()
	    				{
	    					@Override
	    					public void onClick(View v) { mDialog.dismiss(); }
	    				});

	    				mDialog.show();
					}      		
					catch(Exception ex)  {optimus.AddError("Dispatch.ProductsFragment btn_save", ex.getMessage(), ex);  }
				}
				 
			});
	    	
	    	// Order matters: getData replaces both arrays, sort_array returns a new array that is
	    	// assigned back, and bindData reads the field, so it must run last.
	    	getData();
	    	items_array = sort_array(items_array);
	    	bindData();
	    	
	    	// Save is offered only when the route is editable and has at least one product.
	    	if(Status == 0 && items_array.size()>0)
	    		getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
	    	else
	    		getView().findViewById(R.id.btn_save).setVisibility(View.GONE);
    	}
    	catch(Exception ex)  {optimus.AddError("Dispatch.ProductsFragment", ex.getMessage(), ex);  }
    }
    
    /**
     * Public so ProductsEditFragment can redraw this list; each call builds a fresh adapter over
     * the current items_array.
     */
    public void bindData()
    {
    	try
    	{
	    	mAdapter=new ProductsAdapter(getActivity(), items_array, this, Status!=0);
	        list.setAdapter(mAdapter);  
    	}
    	catch(Exception ex)  {optimus.AddError("Dispatch.ProductsFragment bindData", ex.getMessage(), ex);  }
    }
    
    private void getData()
    {
    	try
    	{
			// Each cursor row's data column holds JSON with a "log" array whose last entry carries
			// the orders.
			Cursor cursor=DL_Routes.GET_Dispatch("", RouteID, 0L);
			
			// Both arrays are reset so they stay empty when the cursor has no rows.
			nodes = JsonNodeFactory.instance.arrayNode();
	    	items_array = JsonNodeFactory.instance.arrayNode();
    		
    		while (cursor.moveToNext()) 
		    {
	    		JsonNode node=optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("data")));				
	    		ArrayNode log = (ArrayNode) node.get("log");
	    		// orders of the latest log entry
	    		nodes = (ArrayNode) log.get(log.size()-1).get("Orders");

	    		for(JsonNode _node : nodes)
	    		{
	    			for(JsonNode __node : ((ArrayNode)_node.get("Items")))
			    	{
	    				boolean found = false;
	    				
	    				for(JsonNode _node2 : items_array)
					    {
	    					// Matches on the JSON text of ProductID, so a numeric 12 and a string
	    					// "12" count as different products.
	    					if(_node2.get("ProductID").toString().equals(__node.get("ProductID").toString()))
					    	{
	    						found = true;
	    						((ObjectNode) _node2).put("Quantity", __node.get("Quantity").asLong()+_node2.get("Quantity").asLong());
	    						break;
					    	}
					    }
	    				
	    				if(!found)
	    					items_array.add(__node.deepCopy());
			    	}
	    		}
		    }
    		
    		cursor.close();
    	}
    	catch(Exception ex)  {optimus.AddError("Dispatch.ProductsFragment getData", ex.getMessage(), ex);  }
    }

    // Sorts by product name, then groups by the user's dispatch category order
    private ArrayNode sort_array(ArrayNode _array)
    {
    	_array = Common.sort_array(_array, "ProductName");
    	
		// Grouping only runs when the user has a category order and the first item carries
		// CategoryID.
		if(optimus.currentUser.DispatchSort!=null && _array.size()>0 && _array.get(0).has("CategoryID"))
		{
			ArrayNode categories = (ArrayNode)optimus.currentUser.DispatchSort;
			
			for(JsonNode node : _array) 
			{
				boolean found = false;

				for(int i = 0; i < categories.size(); i++) 
				{
					// The category's index in the user's list becomes the sort key; with
					// categories [cID 4, cID 9], a product in category 9 gets id 1.
					if(node.get("CategoryID").asLong() == categories.get(i).get("cID").asLong())
					{
						found = true;

						((ObjectNode)node).put("id", i);
						((ObjectNode)node).put("CategoryName", categories.get(i).get("cName").asText());
						break;
					}
				}

				// Products whose category is not listed get id equal to the list size, 2 for a
				// two-entry list, which places them after every listed category under the "other"
				// label.
				if(!found) 
				{
					((ObjectNode)node).put("id", categories.size());
					((ObjectNode)node).put("CategoryName", getString(R.string.category_other));
				}
			}

			_array = Common.sort_array_by_number(_array, "id");
		}
		
		return _array;
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
        return new Dialog(getActivity(), getTheme())
        {
        	  @Override
        	  public void onBackPressed()
        	  {	        		  
        		  try
        		  {

        			  // Only an editable route asks before closing; a read-only one closes at
        			  // once.
        			  if(Status == 0) 
        			  {
	        				  final Dialog mDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	      					  mDialog.setContentView(R.layout.dialog_confirm);
	      					  mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	      					  mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	      					  mDialog.setCancelable(false);
	
	      					  TextView msg = mDialog.findViewById(R.id.title);
	      					  msg.setText(R.string.dialog_title_notice);
	
	      					  TextView title = mDialog.findViewById(R.id.text);
	      					  title.setText(R.string.close_without_saving_question);
	
	      					  mDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() 
	      					  {
	      						@Override
	      						public void onClick(View v) 
	      						{
	      							try
									{	
										// Closing here skips DL_Routes.UpdateRoute, so any
										// quantities edited into nodes are not saved by this
										// fragment.
										mDialog.dismiss();
	      	        		    		dismiss();
									}
	      	        		  		catch(Exception ex)  {optimus.AddError("DeliveryPlacePlacementAddFragment", ex.getMessage(), ex);  }
	      						}
	      					  });
	      					
	      					  // No only closes the confirmation and leaves the product list open.
	      					  mDialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener()
	      					  {
	      						@Override      						
	      						public void onClick(View v) { mDialog.dismiss(); }
	      					  });
	      					
	      					  mDialog.show();
        			  }        					
        			  else
        				  dismiss();
	        			  
        		  }
        		  catch(Exception ex)  {optimus.AddError("DeliveryPlacePlacementAddFragment", ex.getMessage(), ex);  }
        	  }
    	};
	}
}
