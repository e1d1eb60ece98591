/*
 * Edits the header of the order held by optimus.getOrder(): client, delivery place, the three
 * dates, status, type, payment method, note, order code and a drawn signature. onViewCreated looks
 * up the views, then calls bindTotals, bindData, bindListeners, saveOrder and bindPaymentMethods
 * in that order. Each change is written into the shared order object and handed back through
 * optimus.setOrder. Status, type, payment method, order code and signature live in the order's
 * Relations JSON string, which bindData reads and saveOrder rebuilds. The three item lists run
 * parallel to their spinners, so a spinner position indexes straight into its list. The submit
 * button saves the order and stacks OrderViewFragment on top.
 */
package ba.optimus.fragments.orders.template;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.Base64;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;

import ba.optimus.R;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderEditFragment extends BaseFragment {
	/**
	 * Each field stores the id of its chosen row as text in contentDescription, and "0" means
	 * nothing is chosen; the delivery-place filter reads the client field's value to decide
	 * whether to query at all.
	 */
	AutoCompleteTextView txb_client,txb_deliveryplace;
	ImageButton btn_clear_client,btn_clear_deliveryplace;
	TextView lit_orderdate,lit_deliverydate,lit_paymentdate;
	EditText txb_note,txb_order_code;
	/**
	 * Set to the current date and time when the view is created; the order-date picker opens on
	 * it, and onDateSet overwrites only its year, month and day, so the time of day is kept.
	 */
	Calendar c;
	ImageView img_signature;
	/**
	 * One formatter shared by the order, payment and delivery labels; the order stores its dates
	 * as epoch milliseconds.
	 */
	SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
	SimpleCursorAdapter mAdapterClients,mAdapterDeliveryPlaces;
	SearchableSpinner sp_status,sp_order_type,sp_payment_method;
	SearchableSpinnerAdapter adapter_order_status,adapter_order_type,adapter_payment_method;
	/**
	 * The three lists run parallel to their spinners: saveOrder uses a spinner's selected position
	 * as the index into the matching list.
	 */
	ArrayList<SpinnerItem> order_type_items=new ArrayList<SpinnerItem>();
	ArrayList<SpinnerItem> order_status_items=new ArrayList<SpinnerItem>();
	ArrayList<SpinnerItem> payment_method_items=new ArrayList<SpinnerItem>();
	Button btn_submit;
	/**
	 * Stays 0 unless the fragment arguments carry "order_template_id"; it filters the client
	 * suggestions and is written into Relations on every save.
	 */
	Long order_template_id = 0L;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_order_edit, container, false);
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		try {
			// The id is read only when the arguments exist and contain the key; otherwise it keeps
			// its default of 0.
			if(getArguments() != null) {
				if(getArguments().get("order_template_id") != null) {
					order_template_id = getArguments().getLong("order_template_id");
				}
			}
			
			txb_client=(AutoCompleteTextView) getView().findViewById(R.id.txb_client);
			txb_deliveryplace=(AutoCompleteTextView) getView().findViewById(R.id.txb_deliveryplace);
			txb_client.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.search_dropdown_list_style));
			txb_deliveryplace.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.search_dropdown_list_style));
			
			btn_clear_client=(ImageButton) getView().findViewById(R.id.btn_clear_client);
			btn_clear_deliveryplace=(ImageButton) getView().findViewById(R.id.btn_clear_deliveryplace);
			
			lit_orderdate=(TextView) getView().findViewById(R.id.lit_orderdate);
			lit_deliverydate=(TextView) getView().findViewById(R.id.lit_deliverydate);
			lit_paymentdate=(TextView) getView().findViewById(R.id.lit_paymentdate);
			
			img_signature=(ImageView) getView().findViewById(R.id.img_signature);

			txb_note=(EditText) getView().findViewById(R.id.txb_note);
			txb_order_code=(EditText) getView().findViewById(R.id.txb_order_code);
			sp_status=(SearchableSpinner) getView().findViewById(R.id.sp_status);
			sp_order_type=(SearchableSpinner) getView().findViewById(R.id.sp_order_type);
			sp_payment_method=(SearchableSpinner) getView().findViewById(R.id.sp_payment_method);
			
			c = Calendar.getInstance();
			
			btn_submit=(Button) getView().findViewById(R.id.btn_submit);
			
			// The cancel-order button in the shared layout is not used by this screen, so it is
			// hidden.
			getView().findViewById(R.id.btn_cancel_order).setVisibility(View.GONE);
			
			bindTotals();
			// bindData sets the note, order code and spinner selections before bindListeners
			// attaches the text watchers, so restoring saved values does not trigger saves.
			bindData();
			bindListeners();
			
			// Runs once right after binding, so Relations holds the current status, type, order
			// code and the fixed default keys even if the user changes nothing;
			// payment_method_items is still empty here, so the payment fields are skipped.
			saveOrder();

			// The payment spinner depends on the order's client, so it is filled last and is
			// rebuilt whenever the client changes.
			bindPaymentMethods();

		}catch (Exception ex){
			// Any exception during setup is logged, and whatever steps had not yet run stay
			// unbound.
			optimus.AddError("OrderEdit onViewCreated",ex.getMessage(),ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Only sets the submit button's caption; no totals are computed here.
	 */
	public void bindTotals(){
		try {
			btn_submit.setText(getString(R.string.btn_apply));
		}catch (Exception ex){
			optimus.AddError("OrderEdit bindTotals",ex.getMessage(),ex);
		}
	}

	private void bindData() {
		try {

			// Only a new order (OrderID 0) with no client yet gets a default delivery date, the
			// result of Common.getNextBusinessDay for today; an existing order keeps its stored
			// date.
			if(optimus.getOrder().OrderID == 0 && optimus.getOrder().client == null) {
				optimus.getOrder().DeliveryDate = Common.getNextBusinessDay(new Date(),false);
			}

			lit_orderdate.setText(df.format(optimus.getOrder().OrderDate));
			lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
			lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));
			txb_note.setText(optimus.getOrder().Note);
			
			// If this cursor is null, adapter_order_status stays null, the status spinner gets a
			// null adapter, and the status-selection code below skips itself through its null
			// checks.
			Cursor mCursor =  DL_Additional.Get_OrderStatus();
			if (mCursor != null) {
				while (mCursor.moveToNext()) {
					order_status_items.add(new SpinnerItem(mCursor.getLong(mCursor.getColumnIndex("order_status_id")), mCursor.getString(mCursor.getColumnIndex("name"))));
				}
				mCursor.close();
				
				adapter_order_status=new SearchableSpinnerAdapter(getActivity(), order_status_items);
			}
			sp_status.setAdapter(adapter_order_status);

			Cursor mCursor_order_types =  DL_Additional.Get_Order_Types();
			while (mCursor_order_types.moveToNext()) {
				// Each type row supplies an id, a name and a code; saveOrder later copies all
				// three into Relations.
				order_type_items.add(new SpinnerItem(mCursor_order_types.getLong(mCursor_order_types.getColumnIndex("order_type_id")), mCursor_order_types.getString(mCursor_order_types.getColumnIndex("name")), mCursor_order_types.getString(mCursor_order_types.getColumnIndex("code"))));
			}
			mCursor_order_types.close();


			// With no stored order types, three built-in entries are used, with ids 0, 1 and 5 and
			// the same values as their codes.
			if(order_type_items.size() == 0) {
				order_type_items.add(new SpinnerItem((long) 0, getString(R.string.app_type_0),"0"));
				order_type_items.add(new SpinnerItem((long) 1, getString(R.string.app_type_1),"1"));
				order_type_items.add(new SpinnerItem((long) 5, getString(R.string.app_type_5),"5"));
			}

			adapter_order_type=new SearchableSpinnerAdapter(getActivity(), order_type_items);
			sp_order_type.setAdapter(adapter_order_type);

			// A user ORDER_STATUS above 1 preselects the status with that id. The loop counts
			// positions up to the first match; with ids [1, 3, 4] and ORDER_STATUS 3 it stops at
			// 1. With no match the count ends equal to the list size, and nothing is selected.
			if(optimus.currentUser.ORDER_STATUS > 1) {
				if(adapter_order_status != null) {
					int position_status = 0;

					for(SpinnerItem s : order_status_items) {
						if(s.getId() == optimus.currentUser.ORDER_STATUS) {
							break;
						}
						position_status++;
					}

					if(position_status < order_status_items.size()) { sp_status.setSelection(position_status); }
				}
			}

			// The Relations selections below run after the user default, so a status saved on the
			// order overrides the user's preferred status. A JSONException skips every Relations
			// step that has not yet run and is logged.
			try {
				JSONObject jOrderRelations = new JSONObject(optimus.getOrder().Relations);

				if(adapter_order_type!=null) {
					if(jOrderRelations.has("OrderTypeID")) {
						int position_type=0;

						for (SpinnerItem s : order_type_items) {
							// getId() returns a Long, and comparing it with the int from getInt
							// unboxes it, so ids are compared by value.
							if (s.getId() == jOrderRelations.getInt("OrderTypeID")) { break; }
							position_type++;
						}

						if(position_type < order_type_items.size()) {
							sp_order_type.setSelection(position_type);
						}
					}
				}

				if(adapter_order_status!=null) {
					if(jOrderRelations.has("OrderStatusID")) {

						int position_type=0;
						for (SpinnerItem s : order_status_items) {
							if (s.getId() == jOrderRelations.getInt("OrderStatusID")) { break; }
							position_type++;
						}
						if(position_type < order_status_items.size()) { sp_status.setSelection(position_type); }
					}
				}

				// isNull is true both for a missing key and for a JSON null. The stored text is
				// Base64-encoded PNG data written by the signature dialog below; it is decoded and
				// shown.
				if(!jOrderRelations.isNull("Signature")) {
					byte[] decode=Base64.decode(jOrderRelations.getString("Signature").getBytes());
					img_signature.setImageBitmap(BitmapFactory.decodeByteArray(decode, 0, decode.length));
				}

				// Restored before the text watchers exist, so filling the field does not call
				// saveOrder.
				if(!jOrderRelations.isNull("OrderCode")) {
					txb_order_code.setText(jOrderRelations.getString("OrderCode"));
				}

			} catch (JSONException e) {
				optimus.AddError("OrderEdit bindData",e.getMessage(),e);
			}
		}catch (Exception ex){
			optimus.AddError("OrderEdit bindData",ex.getMessage(),ex);
		}
	}
	
	/**
	 * One day in milliseconds, 86,400,000. The cast applies to 1000 before the multiplications, so
	 * the whole product is computed as a long.
	 */
	private Long day = (long) 1000*60*60*24;
	
	private void bindListeners(){
		try {
			// Clearing the client also clears the delivery place, because places are looked up per
			// client. Both ids go back to "0", the client-related order fields are reset, and the
			// payment spinner is rebuilt, which leaves it empty now that there is no client.
			btn_clear_client.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						txb_client.setText("");
						txb_client.setContentDescription("0");
						
						txb_deliveryplace.setText("");
						txb_deliveryplace.setContentDescription("0");

						if(optimus.getOrder() != null) {
							optimus.getOrder().ItemID = 0L;
							optimus.getOrder().OptionID = 0;
							
							optimus.getOrder().client = null;
							optimus.getOrder().delivery_place = null;
							optimus.getOrder().PaymentMethodID = 0;
						}
						
						// Hands the modified order back through setOrder, as every change in this
						// class does.
						optimus.setOrder(optimus.getOrder());

						bindPaymentMethods();
					}catch (Exception ex){optimus.AddError("OrderEdit btn_clear_client",ex.getMessage(),ex);}
				}
			});
			
			btn_clear_deliveryplace.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						txb_deliveryplace.setText("");
						txb_deliveryplace.setContentDescription("0");

						if(optimus.getOrder() != null) {
							// Order fields change only when OptionID is 18, the value set whenever
							// a delivery place is chosen; after a client pick OptionID is 38 and
							// ItemID holds the client id, so those fields are left as they are.
							if(optimus.getOrder().OptionID == 18) {
								optimus.getOrder().OptionID = 0;
								optimus.getOrder().ItemID = 0L;
								optimus.getOrder().delivery_place = null;
							}
						}
						
						optimus.setOrder(optimus.getOrder());
					}catch (Exception ex){optimus.AddError("OrderEdit btn_clear_deliveryplace",ex.getMessage(),ex);}
				}
			});

			// Starts with no cursor; the filter provider supplies cursors as the user types. Each
			// row shows the name, code and address columns in three text views, and the _id column
			// of the clicked row becomes the item-click id.
			mAdapterClients = new SimpleCursorAdapter(getActivity(), R.layout.list_row_autocomplete,null,new String[] { "name", "code","address" }, new int[] { R.id.tit, R.id.tit2,R.id.tit3 }, 0);
			mAdapterClients.setFilterQueryProvider(new FilterQueryProvider(){ 
				@Override public Cursor runQuery(CharSequence constraint) { 
					try {
						// Queries with the field's current trimmed text rather than the constraint
						// argument, limited by order_template_id. After an exception it returns
						// null, and no suggestions are shown.
						return DL_Clients.GET_BY_TEMPLATE_ID(txb_client.getText().toString().trim(), order_template_id);
					}catch (Exception ex){optimus.AddError("OrderEdit mAdapterClients",ex.getMessage(),ex);}
					return null;
				}
			}); 
			
			// Puts the chosen row's name into the field as its text, or "" if the column cannot be
			// read.
			mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter(){ 
				public CharSequence convertToString(Cursor cursor) { 
					try	{
						final int columnIndex = cursor.getColumnIndexOrThrow("name");
						return cursor.getString(columnIndex);
					} catch(Exception ex){}
					
					return "";
				}
			});
			
			mAdapterDeliveryPlaces = new SimpleCursorAdapter(getActivity(), R.layout.list_row_autocomplete,null,new String[] { "name", "code","address" }, new int[] { R.id.tit, R.id.tit2,R.id.tit3 }, 0);
			mAdapterDeliveryPlaces.setFilterQueryProvider(new FilterQueryProvider(){
				@Override public Cursor runQuery(CharSequence constraint) {
					try {
						// Places are offered only after a client id above 0 is stored in the
						// client field. Before that the provider returns null, and a non-numeric
						// value throws and is logged.
						if(Long.parseLong(txb_client.getContentDescription().toString())>0) { 
							// The query uses the order's client, or 0 when it has none, together
							// with the typed text with its whitespace stripped.
							return DL_Clients.Get_DeliveryPlacesByClientID(optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0, txb_deliveryplace.getText().toString().replaceAll("^\\s+", "").trim());	
						}
					}catch (Exception ex){optimus.AddError("OrderEdit mAdapterDeliveryPlaces",ex.getMessage(),ex);}
	        		
					return null; 
	    		} 
			});
			mAdapterDeliveryPlaces.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter(){ 
		        public CharSequence convertToString(Cursor cursor) { 
		        	try	{
		        		final int columnIndex = cursor.getColumnIndexOrThrow("name");
		                return cursor.getString(columnIndex);
		        	} catch(Exception ex){}
	        		
	        		return "";
	        	}
			});
			
			txb_client.setAdapter(mAdapterClients);
			// AutoCompleteTextView applies values below 1 as 1, so suggestions appear after the
			// first typed character.
			txb_client.setThreshold(0);
			txb_client.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					try {
						// Records the picked client's _id, which the delivery-place filter above
						// checks.
						txb_client.setContentDescription(Long.toString(id));

						// The delivery text is cleared only if a place was chosen, but the stored
						// id always goes back to "0", so the next place search runs against the
						// new client.
						if(Long.parseLong(txb_deliveryplace.getContentDescription().toString())>0) {
							txb_deliveryplace.setText("");
						}
						txb_deliveryplace.setContentDescription("0");
						
						// Loads the full client by row id; ItemID and OptionID then refer to the
						// client until a delivery place is chosen.
						optimus.getOrder().client = DL_Clients.GET(id);
						optimus.getOrder().ItemID = optimus.getOrder().client.ClientID;
						optimus.getOrder().OptionID = 38;

						if(optimus.getUser_2().account_data != null) {
							optimus.getUser_2().account_data.get("preferedOrderStatusID");
						}

						if(optimus.getUser_2().account_data != null) {
							optimus.getUser_2().account_data.get("preferedPaymentMethodID");
						}
						    
						if(optimus.getOrder() != null) {
							// Totals are recalculated only when the order already has items.
							if(optimus.getOrder().items.size() > 0) {
								optimus.getOrder().CalculateTotal(true, true);
							}
						}
						
		    			optimus.setOrder(optimus.getOrder());

						// The new client's payment methods replace those of the previous client.
						bindPaymentMethods();
						
						if(optimus.currentUser.has_delivery_place) {
							long selected_client = 0;
							selected_client = optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0;
							// With an empty filter this lists every delivery place of the client.
							// If there are none or several, focus moves to the delivery field so
							// the user can pick or type.
							Cursor mCursor = DL_Clients.Get_DeliveryPlacesByClientID(selected_client, "");
							
							// A single delivery place is selected automatically
							if(mCursor.getCount() == 1) {
								if(mCursor.moveToFirst()) {
									txb_deliveryplace.setContentDescription(mCursor.getString(mCursor.getColumnIndex("_id")));	
									txb_deliveryplace.setText(mCursor.getString(mCursor.getColumnIndex("name")));	
									
									// The _id of the place row is turned into a delivery-place id
									// through Get_DeliveryPlaceID, and that id is then used to
									// load the full place. The manual pick below uses the same
									// mapping.
									optimus.getOrder().ItemID = DL_Clients.Get_DeliveryPlaceID(mCursor.getLong(mCursor.getColumnIndex("_id")));
									optimus.getOrder().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getOrder().ItemID);
									optimus.getOrder().OptionID = 18;
									
					    			optimus.setOrder(optimus.getOrder());
					    			
					    			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
								}
							} else { txb_deliveryplace.requestFocus(); }
							
							mCursor.close();
						}else {
							((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txb_client.getWindowToken(), 0);
						}
						
					}catch (Exception ex){optimus.AddError("OrderEdit txb_client",ex.getMessage(),ex);}
				}
			});
			
			txb_deliveryplace.setAdapter(mAdapterDeliveryPlaces);
			txb_deliveryplace.setThreshold(0);
			txb_deliveryplace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					try {
						// Kept as text so the field shows a chosen place; clearing the client or
						// the place resets it to "0".
						txb_deliveryplace.setContentDescription(Long.toString(id));
						optimus.getOrder().ItemID = DL_Clients.Get_DeliveryPlaceID(id);
						optimus.getOrder().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getOrder().ItemID);
						optimus.getOrder().OptionID = 18;
						
		    			optimus.setOrder(optimus.getOrder());
		    			
		    			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
					}catch (Exception ex){optimus.AddError("OrderEdit txb_deliveryplace",ex.getMessage(),ex);}
						
				}
			});
			
			// Built once, opening on c's date at bind time; the same dialog is shown on every tap.
			final DatePickerDialog datePickerDialogOrderDate = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
					try {
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, monthOfYear);
						c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		
						// A new order date resets both the payment and the delivery dates to
						// exactly one day after it.
						optimus.getOrder().OrderDate = c.getTimeInMillis();
						optimus.getOrder().PaymentDate = optimus.getOrder().OrderDate + (1 * day);
						optimus.getOrder().DeliveryDate = optimus.getOrder().OrderDate + (1 * day);
						
						optimus.setOrder(optimus.getOrder());
						
						lit_orderdate.setText(df.format(optimus.getOrder().OrderDate));
					}catch (Exception ex){optimus.AddError("OrderEdit DatePickerDialog",ex.getMessage(),ex);}
				}
		
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			
			lit_orderdate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the tag "0" when showing the dialog.
					datePickerDialogOrderDate.show(getFragmentManager(),"0");
				}
			});
			
			lit_paymentdate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A new dialog and picker are built on each tap, so the picker range
						// always matches the current user setting.
						final Dialog dialog = new Dialog(getActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.dialog_numberpicker);
						TextView dialog_title=(TextView) dialog.findViewById(R.id.title);
						dialog_title.setText(getString(R.string.app_payment_term));
						TextView dialog_text=(TextView) dialog.findViewById(R.id.text);
						dialog_text.setText(getString(R.string.app_days));
						final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberpicker);

						dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The term is the label shown, not the picker index. Days * day
								// runs in long arithmetic: 365 days is 31,536,000,000 ms, past int.
								optimus.getOrder().PaymentDate = optimus.getOrder().OrderDate + (Long.parseLong(np.getDisplayedValues()[np.getValue()]) * day);
								lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
								optimus.setOrder(optimus.getOrder());
								dialog.dismiss();
							}});
						dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {dialog.dismiss();}});
						dialog.show();
						
						// Weekly steps up to 21 days when SHOW_FILTER_CATEGORIES is set, otherwise daily steps up to 365
						int max_value = 365;
						int item = 1;
						
						if(optimus.getUser_2().SHOW_FILTER_CATEGORIES) {
							max_value = 21;
							item = 7;
						}
						
						// The picker shows max_value/item labels: 365/1 gives "1" to "365", and
						// 21/7 gives the three labels "7", "14" and "21".
						String[] nums = new String[max_value/item];

						for(int i=0; i<nums.length; i++) {
							nums[i] = String.valueOf((i+1) * item);
						}

						np.setWrapSelectorWheel(false);
						// Indexes run from 0 to length-1, that is 0 to 364, or 0 to 2 in weekly
						// mode; setMaxValue comes before setDisplayedValues so the range already
						// fits the array when the labels are set.
						np.setMaxValue(nums.length-1);
						np.setMinValue(0);
						np.setDisplayedValues(nums);

						// Recolour the selector wheel and make its input field numeric
						for (int i = 0; i < np.getChildCount(); i++) {
							View child = np.getChildAt(i);
							if (child instanceof EditText){
								try{
									// Reaches the NumberPicker's private paint through reflection.
									// Any failure is swallowed and the picker keeps its default
									// look.
									Field selectorWheelPaintField = np.getClass().getDeclaredField("mSelectorWheelPaint");
								    selectorWheelPaintField.setAccessible(true);
								    Paint selectorWheelPaintField_ = ((Paint)selectorWheelPaintField.get(np));
								    selectorWheelPaintField_.setColor(getResources().getColor(R.color.black_op_8));

								    ((EditText)child).setTextColor(getResources().getColor(R.color.black_op_8));
								    ((EditText)child).setInputType(InputType.TYPE_CLASS_NUMBER);
								    np.invalidate();
								    break;
								 } catch(Exception e){}
							}
						}

						// The picker value is an index into nums, not the label it shows. This
						// selects the entry for the whole-day gap between the two dates, each floored
						// to days since the epoch in UTC: order at day 19000 plus 10 h and payment at
						// day 19003 plus 2 h gives a gap of 3, the entry "3" at index 2.
						np.setValue((int) (((optimus.getOrder().PaymentDate/day) - (int) (optimus.getOrder().OrderDate/day)) / item) - 1);
						
					} catch (Exception ex){
	    				optimus.AddError("OrderEdit lit_paymentdate",ex.getMessage(),ex);
	    			}
				}
			});
			
			lit_deliverydate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						final Dialog dialog = new Dialog(getActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.dialog_numberpicker);
						TextView dialog_title=(TextView) dialog.findViewById(R.id.title);
						dialog_title.setText(getString(R.string.app_delivery_term));
						TextView dialog_text=(TextView) dialog.findViewById(R.id.text);
						dialog_text.setText(getString(R.string.app_days));
						final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberpicker);
						// Unlike the payment picker, this one shows no custom labels, so its value
						// is the number of days itself, from 0 to 365.
						np.setMaxValue(365);
						np.setMinValue(0);
						np.setWrapSelectorWheel(false);
						
						// Recolour the selector wheel and make its input field numeric
						for (int i = 0; i < np.getChildCount(); i++) {
							View child = np.getChildAt(i);
							if (child instanceof EditText){
								try{
									Field selectorWheelPaintField = np.getClass().getDeclaredField("mSelectorWheelPaint");
								    selectorWheelPaintField.setAccessible(true);
								    Paint selectorWheelPaintField_ = ((Paint)selectorWheelPaintField.get(np));
								    selectorWheelPaintField_.setColor(getResources().getColor(R.color.black_op_8));
								    
								    ((EditText)child).setTextColor(getResources().getColor(R.color.black_op_8));
								    ((EditText)child).setInputType(InputType.TYPE_CLASS_NUMBER);
								    np.invalidate();
								    break;
								 } catch(Exception e){}
							}
						}

						// Starts at the whole-day gap between the floored dates: delivery on day
						// 19005 and order on day 19000 give 5.
						np.setValue((int) ((optimus.getOrder().DeliveryDate/day) - (int) (optimus.getOrder().OrderDate/day)));

						dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// np.getValue() multiplied by the Long day is computed in long
								// arithmetic; 0 sets the delivery date equal to the order date.
								optimus.getOrder().DeliveryDate = optimus.getOrder().OrderDate + (np.getValue() * day);
								lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));
								optimus.setOrder(optimus.getOrder());
								dialog.dismiss();
							}});
						dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {dialog.dismiss();}});
						dialog.show();
					} catch (Exception ex){
	    				optimus.AddError("OrderEdit lit_deliverydate",ex.getMessage(),ex);
	    			}
				}
			});
			
			// Every edit calls saveOrder, which copies the whole note into Note and rebuilds
			// Relations.
			txb_note.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					saveOrder();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					saveOrder();
				}
			});

			// Each change to the order code rebuilds Relations with the new "OrderCode" value.
			txb_order_code.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					saveOrder();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					saveOrder();
				}
			});
			
			// Attaching the listener is posted to the view's message queue, so it happens after
			// the current setup pass instead of during it; from then on, each type selection is
			// saved at once.
			sp_order_type.post(new Runnable() {
				public void run() {
					sp_order_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(final AdapterView<?> parent, final View view, int pos, long pos_long) {
							saveOrder();
						}

						public void onNothingSelected(final AdapterView<?> parent) {
						}
					});
				}
			});
			
			// Same deferred attachment for the status spinner; each status selection is saved at
			// once.
			sp_status.post(new Runnable() {
				public void run() {
					sp_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(final AdapterView<?> parent, final View view, int pos, long pos_long) {
							saveOrder();
						}

						public void onNothingSelected(final AdapterView<?> parent) {
						}
					});
				}
			});
			
			// Saves first, so the view fragment sees the current values.
			btn_submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						saveOrder();
						// Uses add rather than replace and puts the transaction on the back stack,
						// so Back removes OrderViewFragment and shows this screen again.
						getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.push_left_in,R.anim.push_right_out).add(R.id.frame, new OrderViewFragment(),"ORDERVIEW").addToBackStack(null).commit();
					} catch (Exception ex){
	    				optimus.AddError("OrderEdit btn_submit",ex.getMessage(),ex);
	    			}
				}
			});
			
			// Opens a full-screen drawing pad; Apply stores the drawing as the order's signature
			// and Cancel discards it.
			getView().findViewById(R.id.img_signature).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.signature_dialog);
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
					dialog.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								GestureOverlayView gestureOverlayView = (GestureOverlayView) dialog.findViewById(R.id.signature_pad);
								gestureOverlayView.setDrawingCacheEnabled(true);
						        // Copies the overlay's drawing cache into a bitmap that is both
						        // shown and stored.
						        Bitmap bm = Bitmap.createBitmap(gestureOverlayView.getDrawingCache());
						        
						        img_signature.setImageBitmap(bm);
						        
						        String encodedImageSignature = null;
 
				                ByteArrayOutputStream outputStreamSignature = new ByteArrayOutputStream();
				                // PNG is lossless, so the quality argument 100 has no effect; the
				                // bytes are Base64-encoded with android.util.Base64 and bindData
				                // decodes them when the screen is opened again.
				                bm.compress(Bitmap.CompressFormat.PNG, 100, outputStreamSignature);
				                encodedImageSignature = android.util.Base64.encodeToString(outputStreamSignature.toByteArray(), android.util.Base64.DEFAULT);
				                outputStreamSignature.close();
						        
						        if(optimus.getOrder() != null) {
									JSONObject jOrderRelations = new JSONObject(optimus.getOrder().Relations);
						        	// Only the "Signature" key is written here; the other
						        	// Relations keys are kept as they are.
						        	jOrderRelations.put("Signature", encodedImageSignature);
								    optimus.getOrder().Relations = jOrderRelations.toString();
								    optimus.setOrder(optimus.getOrder());
								}
							} catch (Exception e) {
								optimus.AddError("OrderEdit",e.getMessage(),e);
							}
							// The dialog closes even when encoding or saving failed; the failure
							// is only logged.
							dialog.dismiss();
						}});
	                dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {dialog.dismiss();}});
					dialog.show();
				}
			});
		}catch (Exception ex){
			optimus.AddError("OrderEdit",ex.getMessage(),ex);
		}
	}

	private void bindPaymentMethods() {
		try {
			// The spinner and the item list are emptied first, so with no client or a null cursor
			// the spinner stays empty and saveOrder skips the payment fields.
			sp_payment_method.setAdapter(new SearchableSpinnerAdapter(getActivity(), new ArrayList<SpinnerItem>()));
			payment_method_items=new ArrayList<SpinnerItem>();

			if(optimus.getOrder().client != null) {

				Cursor mCursor =  DL_Additional.Get_PaymentMethodsByClientID(optimus.getOrder().client.ClientID);
				if (mCursor != null) {
					while (mCursor.moveToNext()) {
						payment_method_items.add(new SpinnerItem(mCursor.getLong(mCursor.getColumnIndex("payment_method_id")), mCursor.getString(mCursor.getColumnIndex("name"))));
					}
					mCursor.close();

					adapter_payment_method=new SearchableSpinnerAdapter(getActivity(), payment_method_items);
					sp_payment_method.setAdapter(adapter_payment_method);

					JSONObject jOrderRelations = new JSONObject(optimus.getOrder().Relations);

					if(adapter_payment_method!=null) {
						for(int i = 0; i < adapter_payment_method.getCount(); i++) {
							// Selects the order's PaymentMethodID first; a PaymentMethodID found
							// in Relations then overrides it, and either lookup leaves the
							// selection unchanged when no id matches.
							if(adapter_payment_method.getItem(i).getId() == optimus.getOrder().PaymentMethodID) {
								sp_payment_method.setSelection(i);
								break;
							}
						}
					}

					if(adapter_payment_method!=null) {
						if(jOrderRelations.has("PaymentMethodID")) {
							int position_type=0;

							for (SpinnerItem s : payment_method_items) {
								if (s.getId() == jOrderRelations.getInt("PaymentMethodID")) { break; }
								position_type++;
							}

							if(position_type < payment_method_items.size()) {
								sp_payment_method.setSelection(position_type);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			optimus.AddError("OrderEdit bindPaymentMethods",e.getMessage(),e);
		}
	}
	
	/**
	 * Rebuilds Relations from the current widgets on every call: list-backed values are written
	 * only for non-empty lists, while the template id, NoteVisit, the zeroed direction and
	 * warehouse keys and OrderCode are written every time.
	 */
	private void saveOrder() {
		try {
			if(optimus.getOrder() != null) {
				try {

					JSONObject jOrderRelations = new JSONObject(optimus.getOrder().Relations);
					jOrderRelations.put("order_template_id", order_template_id);
					jOrderRelations.put("NoteVisit",false);

					if(order_status_items != null) {
						if(order_status_items.size() > 0) {
							// Both the OrderStatusID field and the Relations entries come from the
							// item at the spinner's selected position, so the list and the adapter
							// must stay in the same order.
							optimus.getOrder().OrderStatusID = order_status_items.get(sp_status.getSelectedItemPosition()).getId().intValue();
							jOrderRelations.put("OrderStatusID",order_status_items.get(sp_status.getSelectedItemPosition()).getId());
							jOrderRelations.put("OrderStatusName",order_status_items.get(sp_status.getSelectedItemPosition()).getName());
						}
					}

					if(payment_method_items != null) {
						if(payment_method_items.size() > 0) {
							// The chosen payment method is stored in both the order field and
							// Relations, matching the two sources bindPaymentMethods reads.
							optimus.getOrder().PaymentMethodID = payment_method_items.get(sp_payment_method.getSelectedItemPosition()).getId().intValue();
							jOrderRelations.put("PaymentMethodID",payment_method_items.get(sp_payment_method.getSelectedItemPosition()).getId());
							jOrderRelations.put("PaymentMethodName",payment_method_items.get(sp_payment_method.getSelectedItemPosition()).getName());
						}
					}

					if(order_type_items != null) {
						if(order_type_items.size() > 0) {
							jOrderRelations.put("OrderTypeID",order_type_items.get(sp_order_type.getSelectedItemPosition()).getId());
							jOrderRelations.put("OrderTypeName",order_type_items.get(sp_order_type.getSelectedItemPosition()).getName());
							jOrderRelations.put("OrderTypeCode",order_type_items.get(sp_order_type.getSelectedItemPosition()).getCode());
						}
					}

					// These direction and warehouse keys are reset to 0 or "" on every save,
					// whatever Relations held before.
					jOrderRelations.put("Direction_ID",0L);
					jOrderRelations.put("Direction_Code","");
					jOrderRelations.put("Direction_Name","");
					jOrderRelations.put("WarehouseID",0L);
					jOrderRelations.put("Warehouse_Code","");
					jOrderRelations.put("Warehouse_Name","");

					// Copied even when empty, so clearing the field stores "".
					jOrderRelations.put("OrderCode",txb_order_code.getText().toString());

					// Relations and Note are written together, then the order is handed back once.
					optimus.getOrder().Relations = jOrderRelations.toString();
					optimus.getOrder().Note = txb_note.getText().toString();
			    	optimus.setOrder(optimus.getOrder());
				} catch (Exception e) {
					optimus.AddError("OrderEdit",e.getMessage(),e);
				}
			}
		}catch (Exception ex){
			optimus.AddError("OrderEdit",ex.getMessage(),ex);
		}
	}
}
