/*
 * Shows a read-only summary of the order returned by optimus.getOrder() and lets the user save it
 * when the order qualifies. onViewCreated binds the text views and starts DetailsTask. Its
 * doInBackground is empty, so onPostExecute fills the totals, dates, client and delivery place
 * names and the names from the Relations JSON on the UI thread. The submit button is wired to
 * saveOrder only for an existing order with items and Sync equal to 0. saveOrder runs a chain of
 * checks and stops with a notification at the first failure. Otherwise it assigns location and
 * Relations fields on the object getOrder() returns and stores it with DL_Orders.AddOrUpdate.
 */
package ba.optimus.fragments.orders.template;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ba.optimus.R;
import ba.optimus.activities.orders.template.OrderActivity;
import ba.optimus.data.DL_Orders;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderViewFragment extends BaseFragment {

    Button btn_submit;
    TextView lit_orderdate, lit_paymentdate, lit_deliverydate, lit_order_status, lit_order_type,lit_payment_method, lit_warehouse,lit_note,lit_client, lit_delivery_place, lit_direction, lit_total, lit_tax, lit_grand_total, lit_discount, lit_discount_percentage;
    /**
     * Fed the numeric OrderDate, PaymentDate and DeliveryDate values, which SimpleDateFormat's
     * Object overload treats as milliseconds since the epoch; the output is day, month and
     * four-digit year separated by dots.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    @Override
    public View onCreateView(   LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.order_view_fragment,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{

            // getView() returns the view from onCreateView at this point; a missing id yields null
            // here and fails later when the field is used.
            lit_orderdate = getView().findViewById(R.id.lit_orderdate);
            lit_deliverydate = getView().findViewById(R.id.lit_deliverydate);
            lit_paymentdate = getView().findViewById(R.id.lit_paymentdate);
            lit_order_status = getView().findViewById(R.id.lit_order_status);
            lit_order_type = getView().findViewById(R.id.lit_order_type);
            lit_payment_method = getView().findViewById(R.id.lit_payment_method);
            lit_client = getView().findViewById(R.id.lit_client);
            lit_delivery_place = getView().findViewById(R.id.lit_delivery_place);
            lit_note = getView().findViewById(R.id.lit_note);
            lit_direction = getView().findViewById(R.id.lit_direction);
            lit_warehouse = getView().findViewById(R.id.lit_warehouse);

            lit_total = getView().findViewById(R.id.lit_total);
            lit_tax = getView().findViewById(R.id.lit_tax);
            lit_grand_total = getView().findViewById(R.id.lit_grand_total);
            lit_discount = getView().findViewById(R.id.lit_discount);
            lit_discount_percentage = getView().findViewById(R.id.lit_discount_percentage);

            ImageView btn_back =  getView().findViewById(R.id.btn_back);



            btn_submit = getView().findViewById(R.id.btn_submit);
            // The thread-pool executor runs the task in parallel instead of on AsyncTask's serial
            // queue; with an empty doInBackground, the only effect is that the views are filled in
            // a later UI-thread callback.
            new DetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }catch (Exception e){
            // Any failure is logged under this tag, and the screen stays with its layout defaults.
            optimus.AddError("OrderPreviewFragment",e.getMessage(),e);
        }
    }
    /**
     * Exists only to defer filling the views to onPostExecute; it takes no input and produces no
     * result.
     */
    private class DetailsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {
            try{
                btn_submit.setText(getString(R.string.ADD_ORDER_SUBMIT));
                // The button text is always set, but a click does something only when the order
                // exists, has at least one item and Sync is 0.
                if(optimus.getOrder() != null && optimus.getOrder().items.size() > 0 && optimus.getOrder().Sync == 0) {
                    btn_submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveOrder();
                        }
                    });
                }
                // No null check on the order from here on; if getOrder() returns null, this line
                // throws, the outer catch logs it and none of the fields below are filled.
                lit_total.setText(Common.GenerateFormat(optimus.getOrder().Total));
                lit_tax.setText(Common.GenerateFormat(optimus.getOrder().TaxTotal));
                lit_grand_total.setText(Common.GenerateFormat(optimus.getOrder().GrandTotal));
                lit_discount.setText(Common.GenerateFormat(optimus.getOrder().DiscountTotal));
                lit_discount_percentage.setText(Common.GenerateFormat(optimus.getOrder().DiscountPercentage));
                lit_orderdate.setText(df.format(optimus.getOrder().OrderDate));
                lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
                lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));
                // Client and delivery place are optional; when null, their text views keep
                // whatever the layout set.
                if(optimus.getOrder().client != null)
                                lit_client.setText(optimus.getOrder().client.Name);
                if(optimus.getOrder().delivery_place != null)
                                lit_delivery_place.setText(optimus.getOrder().delivery_place.Name);
                lit_note.setText(optimus.getOrder().Note);

                // Parsed separately, so a malformed Relations string is only logged and the fields
                // already filled above stay. Each name is shown only when its key exists.
                try{
                    JSONObject obj_Relation = new JSONObject(optimus.getOrder().Relations);
                    if (obj_Relation.has("OrderTypeName"))
                        lit_order_type.setText(obj_Relation.getString("OrderTypeName"));
                    if (obj_Relation.has("OrderStatusName"))
                        lit_order_status.setText(obj_Relation.getString("OrderStatusName"));
                    if (obj_Relation.has("PaymentMethodName"))
                        lit_payment_method.setText(obj_Relation.getString("PaymentMethodName"));
                    if (obj_Relation.has("Direction_Name"))
                        lit_direction.setText(obj_Relation.getString("Direction_Name"));
                    if (obj_Relation.has("Warehouse_Name"))
                        lit_warehouse.setText(obj_Relation.getString("Warehouse_Name"));
                }catch (JSONException e) {
                    optimus.AddError("OrderPreviewFragment",e.getMessage(),e);
                }

            }catch (Exception e){
                optimus.AddError("OrderPreviewFragment",e.getMessage(),e);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }
    /**
     * Checks run in a fixed order and the first failure shows a level-2 notification and returns,
     * so at most one message appears per click. Save and navigation happen only after every check
     * passes.
     */
    private void saveOrder(){
        try{
            if(optimus.getOrder() != null) {
                // check if order can be stored
                if(optimus.getOrder().client == null){
                    Notifications.showNotification(getActivity(),"",getString(R.string.errorCantSaveOnClientNull),2);
                    return;
                }
                // A delivery place is required only when the current user has has_delivery_place
                // set.
                if(optimus.currentUser.has_delivery_place && optimus.getOrder().delivery_place == null){
                    Notifications.showNotification(getActivity(),"",getString(R.string.errorCantSaveOnDeliveryPlaceNull),2);
                    return;
                }
                if(optimus.getOrder().items.size() == 0){
                    Notifications.showNotification(getActivity(),"",getString(R.string.errorItemsEmpty),2);
                    return;
                }
                // Dates are compared as plain numbers, so a payment or delivery date equal to the
                // order date passes; only an earlier one is rejected.
                if(optimus.getOrder().PaymentDate < optimus.getOrder().OrderDate){
                    Notifications.showNotification(getActivity(),"",getString(R.string.errorPaymentDate),2);
                    return;
                }
                if(optimus.getOrder().DeliveryDate < optimus.getOrder().OrderDate){
                    Notifications.showNotification(getActivity(),"",getString(R.string.errorDeliveryDate),2);
                    return;
                }
                if(optimus.getOrder().client != null) {
                    // A limit of 0 or less means no limit. With MaxOrderCount 5, six items are
                    // rejected and five pass.
                    if (optimus.getOrder().client.MaxOrderCount > 0 && optimus.getOrder().client.MaxOrderCount < optimus.getOrder().items.size()) {
                        Notifications.showNotification(getActivity(), "", getString(R.string.errorMaxOrderCount), 2);
                        return;
                    }

                    // Same rule for value: GrandTotal above a positive MaxOrderValue is rejected,
                    // and an equal value passes.
                    if (optimus.getOrder().client.MaxOrderValue > 0 && optimus.getOrder().client.MaxOrderValue < optimus.getOrder().GrandTotal) {
                        Notifications.showNotification(getActivity(), "", getString(R.string.errorMaxOrderValue), 2);
                        return;
                    }
                }
                // Coordinates are stored as whole numbers scaled by 10^7, with the cast truncating
                // toward zero; a latitude of 12.5 becomes 125000000. A null location throws here
                // and the order is not saved.
                optimus.getOrder().Latitude = (long) (optimus.get_current_location().getLatitude() * 10000000);
                optimus.getOrder().Longitude = (long) (optimus.get_current_location().getLongitude() * 10000000);
                try {
                    // If Relations does not parse, the JSONException is logged, the direction
                    // check below is skipped and saving continues with Relations unchanged.
                    JSONObject obj_Relations = new JSONObject(optimus.getOrder().Relations);
                    // When the user setting MUST_HAVE_DIRECTION is on, a null or missing
                    // Direction_Code, or the string "0", blocks the save; the return leaves
                    // saveOrder entirely.
                    if(optimus.getUser_2().MUST_HAVE_DIRECTION && (obj_Relations.isNull("Direction_Code") || obj_Relations.getString("Direction_Code").equals("0"))){
                        Notifications.showNotification(getActivity(),"",getString(R.string.errorCantSaveOnDirectionNull),2);
                        return;
                    }

                    obj_Relations.put("DOE", optimus.getOrder().DOE);
                    // OrderID 0 marks a new order, sent as Action New with RefOrderID "0".
                    // Otherwise it is an edit referencing its own id, so OrderID 42 gives
                    // RefOrderID "42".
                    if(optimus.getOrder().OrderID == 0){
                        obj_Relations.put("Action", "New");
                        obj_Relations.put("RefOrderID", "0");
                    }else {
                        obj_Relations.put("Action", "Edit");
                        obj_Relations.put("RefOrderID", Long.toString(optimus.getOrder().OrderID));
                    }
                    // Written back as a string so the stored order carries DOE, Action and
                    // RefOrderID.
                    optimus.getOrder().Relations = obj_Relations.toString();
                }catch (JSONException e) {
                    optimus.AddError("OrderPreviewFragment",e.getMessage(),e);
                }
                // check if selected delivery place has no location
                if(optimus.getOrder().delivery_place != null)
                    Common.check_if_delivery_place_has_location(optimus.getOrder().delivery_place.ClientID,optimus.getOrder().delivery_place.DeliveryPlaceID);
                // Only a positive return value counts as success; zero or negative keeps the user
                // on this screen with an error.
                long CreateNewID = DL_Orders.AddOrUpdate(optimus.getOrder(),Boolean.TRUE);
                if(CreateNewID > 0){
                    // Uses the application context and its strings, which remain usable after the
                    // activity is finished just below.
                    Notifications.showNotification(optimus.getInstance().getApplicationContext(),"",optimus.getInstance().getString(R.string.messageOrderIsSent),0);
                    // Closes the screen only when hosted by OrderActivity; under any other host
                    // the fragment stays visible after saving.
                    if(getActivity() instanceof OrderActivity)
                        getActivity().finish();
                }else
                    Notifications.showNotification(getActivity(),"",getString(R.string.errorOrderNotSavedLocally),1);
            }
        }catch(Exception e){
            optimus.AddError("OrderPreviewFragment",e.getMessage(),e);
        }
    }
}
