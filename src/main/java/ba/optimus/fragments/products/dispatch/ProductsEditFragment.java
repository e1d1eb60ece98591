/*
 * Lets the user split one product's total quantity across the orders of a route and writes the
 * split back into the calling ProductsFragment. The caller sets fragment, ProductID, Total and
 * position before showing it. onViewCreated builds one row per order item carrying that product
 * and sorts the rows by client name. Save only succeeds when the row quantities add up to Total.
 * On success it copies each quantity into the matching order item in the parent's nodes, then
 * closes. Back asks for confirmation, then redraws the parent list and closes without copying
 * anything.
 */
package ba.optimus.fragments.products.dispatch;

import android.app.Dialog;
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

import ba.optimus.adapters.Products.dispatch.ProductsEditAdapter;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ProductsEditFragment extends BaseDialogFragment 
{
    public Fragment fragment;
    /**
     * Rows are new ObjectNodes, not the parent's order items, so edits made through the adapter
     * reach the parent only when save copies them.
     */
    public ArrayNode products_array = JsonNodeFactory.instance.arrayNode();

    /**
     * ProductID selects the product being split; Total is the sum the rows must match to save and
     * is shown in lit_total.
     */
    public Long ProductID = 0L, Total = 0L;
    /**
     * Index into the parent's items_array of the aggregated row that receives the total on save.
     */
    public Integer position = 0;

    TextView lit_total;
    ListView list;

    ProductsEditAdapter mAdapter;   
    SwipeRefreshLayout swipeRefreshLayout;

	public static ProductsEditFragment newInstance()
    {
        return new ProductsEditFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); 	
        setStyle(0, R.style.Theme_Optimus_DialogFragment_FullScreen); 
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	    return inflater.inflate(R.layout.fragment_dispatch_products_edit, container, false); 
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
    	super.onViewCreated(view, savedInstanceState);
    	try
    	{
            swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setEnabled(false);

	    	list= view.findViewById(R.id.list); 
	    	lit_total= view.findViewById(R.id.lit_total);	    	
	    	view.findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
	    	
	    	view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View v) 
				{
					try
					{
						// Sums the edited rows; for example, rows of 3, 5 and 2 give 10, and
						// saving goes ahead only if Total is also 10.
						Long _total = 0L;

						for(JsonNode node : products_array)
					    {
							_total += node.get("Quantity").asLong();
					    }
					    
					    // Long.equals compares values; == on two boxed Longs would compare object
					    // identity.
					    if(Total.equals(_total))
					    {
							// For each row, finds the parent order with the same OrderID, then
							// that order's first item with ProductID, and overwrites its Quantity;
							// the breaks stop at the first match at each level.
							for(JsonNode node : products_array)
						    {
								for(JsonNode _node : ((ProductsFragment) fragment).nodes)
								{
									if(node.get("OrderID").asLong() == _node.get("OrderID").asLong())
									{
										for(JsonNode _node2 : _node.get("Items"))
										{
											if(_node2.get("ProductID").asLong() == ProductID)
											{
												((ObjectNode)_node2).put("Quantity", node.get("Quantity").asLong());
												break;
											}
										}
							
										break;
									}
								}
						    }
							
							if(fragment!=null && fragment instanceof ProductsFragment)
							{
								// Sets the parent's aggregated row to _total, which equals Total
								// at this point.
								ObjectNode object = (ObjectNode) ((ProductsFragment) fragment).items_array.get(position);
								object.put("Quantity", _total);
							}
							
							dismiss();
					    }
					    else
					    {
					    	// #TOTAL# is replaced with the entered sum, so the user sees what the
					    	// rows currently add up to.
					    	Notifications.showNotification(getContext(), "", getString(R.string.dispatch_total_mismatch).replace("#TOTAL#", Long.toString(_total)), 2);
					    }
					}
					catch(Exception ex)  {optimus.AddError("Dispatch.ProductsEditFragment btn_save", ex.getMessage(), ex);  }
				}
			});
	    	
			// Rows are only built when the caller is a ProductsFragment; otherwise the list gets
			// no adapter and only the total is shown.
			if(fragment!=null && fragment instanceof ProductsFragment)
			{
				for(JsonNode node : ((ProductsFragment) fragment).nodes)
				{
					for(JsonNode _node : node.get("Items"))
					{
						// Every order item carrying this product adds its own row, with the
						// order's client, delivery place and ID copied alongside.
						if(_node.get("ProductID").asLong() == ProductID)
						{
							ObjectNode object = JsonNodeFactory.instance.objectNode();
							object.put("ClientName", node.get("ClientName").asText());
							object.put("DeliveryPlaceName", node.get("DeliveryPlaceName").asText());
							object.put("OrderID", node.get("OrderID").asLong());
							object.put("Quantity", _node.get("Quantity").asLong());
							
							products_array.add(object);
						}
					}
				}

				// The sorted result replaces the field, so both the adapter and the save handler,
				// which reads the field on each click, use the sorted array.
				products_array = Common.sort_array(products_array, "ClientName");
				mAdapter=new ProductsEditAdapter(getActivity(), products_array, this, ProductID);
				list.setAdapter(mAdapter);   
			}

	        lit_total.setText(Long.toString(Total));
	    	// Total is also kept on the label as its tag, as a Long.
	    	lit_total.setTag(Total);	    	
	    }
    	catch(Exception ex) { optimus.AddError("Dispatch.ProductsEditFragment", ex.getMessage(), ex);  }
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
        // A Dialog subclass is returned so the back key opens a confirmation instead of closing at
        // once.
        return new Dialog(getActivity(), getTheme())
        {
        	  @Override
        	  public void onBackPressed()
        	  {	        		  
        		  try
        		  {
    					Dialog mDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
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
									// Redraws the parent list from its own items_array; nothing
									// from products_array is copied, so unsaved edits are dropped.
									if(fragment!=null && fragment instanceof ProductsFragment)
									{
										((ProductsFragment) fragment).bindData();
									}
									
									// The confirmation closes first, then this fragment.
									mDialog.dismiss();
    	        		    		dismiss();
    	        		  		}
    	        		  		catch(Exception ex)  {optimus.AddError("DeliveryPlacePlacementAddFragment", ex.getMessage(), ex);  }
    						}
    					});
    					
    					// No only closes the confirmation and keeps the editor open.
    					mDialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener()
    					{
    						@Override
    						public void onClick(View v) { mDialog.dismiss(); }
    					});
    					
    					mDialog.show();
        		  }
        		  catch(Exception ex)  {optimus.AddError("DeliveryPlacePlacementAddFragment", ex.getMessage(), ex);  }
        	  }
    	};
	}
}
