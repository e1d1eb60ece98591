/*
 * Shows the lines of the current order (optimus.getOrder()) and lets the user change quantities by
 * search, barcode scan or an on-screen keypad. onViewCreated wires the views and subscribes to
 * RxBus. ORDER_SAVED rebuilds the list through bindTotals, ORDER_UPDATED refreshes only the total
 * through bindTitle, and PRODUCT_SCANNED flows through productScanned into addProduct. Search
 * typing and keypad presses are both debounced through the shared handler: message 1 re-queries
 * products and message 2 writes the typed quantity into the order. The adapter's ProductID and
 * selectedView mark the row being edited, with 0 meaning none. Submit checks every line's Quantity
 * against OrderQuantity before opening the preview.
 */
package ba.optimus.fragments.orders.approvement;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.activities.orders.approvement.BarcodeActivity;
import ba.optimus.adapters.orders.approvement.OrderItemsAdapter;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.bloutooth_scanner.BluetoothScanner;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.products.normal.DialogProduct;
import ba.optimus.interfaces.callBackFunction;
import ba.optimus.models.OrderItem;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;

import io.reactivex.functions.Consumer;

/**
 * Fragment whose list, totals button and keypad all read and write the single order returned by
 * optimus.getOrder(); it holds no order copy of its own.
 */
public class OrderItemsFragment extends BaseFragment{

    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;
    SearchView mSearchView;
    /**
     * Container of the keypad buttons; each touchable child gets its click handler in
     * set_keyboard_actions, and a pull-to-refresh hides it.
     */
    public LinearLayout ll_numbers;
    LinearLayout ll_menu;
    Button btn_submit;
    /**
     * Suggestion adapter for the search box; it starts with no cursor and gets a new one each time
     * the handler handles message 1.
     */
    SimpleCursorAdapter mAdapterProducts;
    /**
     * Last non-empty search text, or null when the box is empty; the handler passes it to
     * DL_Products.GET when message 1 fires.
     */
    String mCurFilter;
    /**
     * Recreated by every bindTotals call; its ProductID and selectedView fields are the selection
     * that the keypad, the scan flow and handler message 2 act on.
     */
    OrderItemsAdapter mOrderItemsAdapter;

    /**
     * Stays null unless the device maker matches and the EMDK permission was already held when
     * onCreate ran.
     */
    private EMDKWrapper emdkWrapper = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.contains("Zebra Technologies") || manufacturer.contains("Motorola Solutions")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if ( ContextCompat.checkSelfPermission(getActivity(), "com.symbol.emdk.permission.EMDK") != PackageManager.PERMISSION_GRANTED ) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{"com.symbol.emdk.permission.EMDK"}, 1);
                    return;
                }
            }
            emdkWrapper = new EMDKWrapper();
            // The manager is delivered later through EMDKWrapper.onOpened, not returned here.
            EMDKManager.getEMDKManager(this.getContext(), this.emdkWrapper);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.order_items_fragment,container,false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{
            ll_numbers = (LinearLayout) view.findViewById(R.id.ll_numbers);

            // getView() already returns the inflated view here, because onViewCreated runs after
            // onCreateView has returned it.
            ll_menu = (LinearLayout) getView().findViewById(R.id.ll_menu);

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(R.color.warning, R.color.color_checked, R.color.info, R.color.primary);

            // Pull-to-refresh rebuilds the list from the order, which clears the selected row, and
            // hides the keypad. bindTotals also stops the spinner.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    bindTotals();
                    ll_numbers.setVisibility(View.GONE);
                }
            });



            btn_submit = (Button) getView().findViewById(R.id.btn_submit);

            list = (ListView) getView().findViewById(R.id.list);

            // Maps the name, code and barcode columns of each product row to the three text views
            // of the suggestion layout.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(), R.layout.autocomplete_products, null,
                    new String[] { "name","code","barcode" },
                    new int[] { R.id.name,R.id.code,R.id.barcode}, 0) {
                // Routes changeCursor to swapCursor, so the adapter never closes the cursor it
                // replaces; the handler closes old cursors itself after swapping.
                @Override
                public void changeCursor(Cursor cursor) {
                    super.swapCursor(cursor);
                }
            };

            mSearchView = (SearchView) getView().findViewById(R.id.mSearchView);

            // Keeps the search field expanded instead of showing only the search icon.
            mSearchView.setIconified(false);
            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true stops SearchView from rewriting the query when a suggestion
                    // is highlighted with the keyboard.
                    return true;
                }
                @Override
                public boolean onSuggestionClick(int position) {
                    try{
                        // Without an adapter or a cursor there is no row to read, so the click is
                        // swallowed.
                        if(mSearchView.getSuggestionsAdapter()==null) return true;
                        if(mSearchView.getSuggestionsAdapter().getCursor()==null) return true;

                        ObjectNode node = JsonNodeFactory.instance.objectNode();
                        // Reads product_id from the suggestion cursor at the clicked position. The
                        // other fields start at zero so the dialog opens with an empty entry.
                        mSearchView.getSuggestionsAdapter().getCursor().moveToPosition(position);
                        node.put("ProductID",mSearchView.getSuggestionsAdapter().getCursor().getLong(mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("product_id") ));
                        node.put("Price_WS", 0.0 );
                        node.put("UserDiscountPercentage", 0.0);
                        node.put("Quantity", 0.0 );
                        node.put("OrderQuantity", 0.0 );
                        node.put("Note","" );
                        node.put("custom",false);

                        DialogProduct mDialogProduct = new DialogProduct();
                        // The reload callback is empty, so this fragment's list is not refreshed
                        // by the dialog's callback.
                        mDialogProduct.showDialog(getActivity(), node, new callBackFunction() {
                            @Override
                            public void reload() {

                            }
                        });

                        // Clearing the query fires onQueryTextChange with empty text. That sets
                        // mCurFilter to null and schedules another suggestion query.
                        mSearchView.setQuery("", false);
                        mSearchView.clearFocus();
                    }
                    catch (Exception e){
                        optimus.AddError("OrderItems",e.getMessage(),e);
                    }
                    return true;
                }
            });
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                public boolean onQueryTextChange(String newText) {
                    try{
                        // Called when the search text has changed. Update
                        // the search filter and schedule a new query with it.
                        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                        // Don't do anything if the filter hasn't actually changed.
                        if (mCurFilter == null && newFilter == null) {
                            return true;
                        }
                        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                            return true;
                        }
                        // Each change cancels any pending message 1 and posts a new one after 500
                        // ms. Typing "abc" quickly therefore runs a single query, for "abc".
                        mCurFilter = newFilter;
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                    catch (Exception e){
                        optimus.AddError("OrderItems",e.getMessage(),e);
                    }
                    return true;
                }
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Submitting only hides the keyboard; suggestions keep following the typed
                    // text.
                    mSearchView.clearFocus();
                    return true;
                }
            });

            btn_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Stays true only if no order line has Quantity below OrderQuantity.
                        Boolean sent = true;


                        for (OrderItem item : optimus.getOrder().items) {
                            // Each line's data is a JSON string. A line whose JSON lacks Quantity
                            // or OrderQuantity throws here, the catch logs it, and no preview
                            // opens.
                            JsonNode nodeItem = optimus.mapperTemp.readTree(item.data) ;
                            // For example, Quantity 3 with OrderQuantity 5 stops the loop at that
                            // line and shows the warning. Only the first short line is reported.
                            if( nodeItem.get("Quantity").asDouble() < nodeItem.get("OrderQuantity").asDouble() )
                            {
                                sent = false;

                                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                dialog.setContentView(R.layout.dialog_yesno);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                //This will remove the dim around your dialog
                                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                // Back cannot dismiss the dialog, so the user has to choose one of
                                // its buttons.
                                dialog.setCancelable(false);
                                ((TextView) dialog.findViewById(butterknife.R.id.title)).setText(getString(R.string.required));
                                ((TextView) dialog.findViewById(butterknife.R.id.text)).setText(getString(R.string.msg_edit_item));

                                dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Yes still opens the preview, so the warning does not
                                        // block submitting; No leaves the user on the list.
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit)
                                                .add(R.id.mainLayout, new OrderPreviewFragment(), "ORDERPREVIEW")
                                                .addToBackStack(null)
                                                .commit();
                                        dialog.dismiss();
                                    }
                                });
                                dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();
                                break;
                            }
                        }
                        // This reaches the preview directly only when every line has at least its
                        // ordered quantity.
                        if(sent){
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit)
                                    .add(R.id.mainLayout, new OrderPreviewFragment(),"ORDERPREVIEW")
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }
                    catch (Exception e){
                        optimus.AddError("OrderItems btn_submit",e.getMessage(),e);
                    }
                }
            });

            // This must run after list, btn_submit and swipeRefreshLayout are assigned above,
            // because bindTotals uses all three.
            bindTotals();

            // Needs ll_numbers, which is found at the top of this method.
            set_keyboard_actions();

            // restore old api
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Below Lollipop, the search text color is forced to black.
                EditText txtSearch = (( EditText) mSearchView.findViewById(R.id.search_src_text));
                txtSearch.setTextColor(Color.BLACK);
             }
            // autocomplete style
            SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
            // The lookup can return null for this id, so the dropdown background is set only when
            // the view exists.
            if(autoComplete!=null) autoComplete.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_custom));

            mSearchView.setSuggestionsAdapter(mAdapterProducts);
            mSearchView.clearFocus();


            // Events are handled on the subscriber's callback. isAdded drops those that arrive
            // after the fragment is detached, when getView and getString could fail.
            RxBus.subscribe(0,this, new Consumer<Object>() {
                @Override
                public void accept(final Object o) {
                    try {
                        if(!isAdded()) return;
                        final EventData data = (EventData) o;
                        // ---------------------------------
                        // ------ ORDER
                        // ---------------------------------
                        if (data.message == "ORDER_SAVED") bindTotals();
                        // Refreshes only the total and the empty state, without rebuilding the
                        // adapter, so the selected row and its views stay valid.
                        if (data.message == "ORDER_UPDATED") bindTitle();
                        if (data.message == "PRODUCT_SCANNED"){
                            // A null node means the scanned barcode was not found. The highlight
                            // is removed and ProductID is cleared, so the keypad ignores presses
                            // until another row is selected.
                            if(data.node==null){
                                Notifications.showNotification(getContext(),"",getString(R.string.barcode_not_found_in_db),2);
                                if(mOrderItemsAdapter.selectedView!=null) mOrderItemsAdapter.selectedView.setBackgroundResource(R.drawable.item_order_background);
                                mOrderItemsAdapter.ProductID = 0L;
                                return;
                            }
                            else{
                                // check item in order
                                productScanned(data.node);
                            }
                        }
                    }
                    catch (Exception e){
                        optimus.AddError("OrderItems onReceive",e.getMessage(),e);
                    }
                }
            });

            // menu
            getView().findViewById(R.id.btn_menu).setVisibility(View.VISIBLE);
            // The menu panel holds the scanner choices; each choice below hides it again after
            // acting.
            getView().findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ll_menu.setVisibility(View.VISIBLE);
                }
            });
            getView().findViewById(R.id.btn_menu_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ll_menu.setVisibility(View.GONE);
                }
            });
            // bluetooth
            getView().findViewById(R.id.btn_bluetooth_scanner).setVisibility(View.VISIBLE);
            // Adds the Bluetooth scanner fragment over mainLayout on the back stack, so Back
            // returns to this list.
            getView().findViewById(R.id.btn_bluetooth_scanner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                                .add(R.id.mainLayout,new BluetoothScanner(),"bluetoothScanner")
                                .addToBackStack(null)
                                .commit();
                        ll_menu.setVisibility(View.GONE);
                    }
                    catch (Exception e){
                        optimus.AddError("OrderItems btn_bluetooth_device",e.getMessage(),e);
                    }
                }
            });
            // camera
            getView().findViewById(R.id.btn_camera_scanner).setVisibility(View.VISIBLE);
            // Opens the camera barcode screen as a separate activity.
            getView().findViewById(R.id.btn_camera_scanner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        Intent intent = new Intent(getActivity(), BarcodeActivity.class);
                        startActivity(intent);
                        ll_menu.setVisibility(View.GONE);
                    }
                    catch (Exception e){
                        optimus.AddError("OrderItems btn_camera",e.getMessage(),e);
                    }
                }
            });

        }
        catch (Exception e){
            optimus.AddError("OrderItems",e.getMessage(),e);
        }
    }
    /**
     * Receives the EMDK manager so that onDestroy can release it. The scan and close callbacks are
     * empty, so scanned data does not reach this fragment through this class.
     */
    public class EMDKWrapper implements EMDKManager.EMDKListener, Scanner.DataListener {

        EMDKManager emdkManager = null;

        @Override
        public void onOpened(EMDKManager manager) {
            // Keeps the delivered manager; until this runs, emdkManager is null and onDestroy
            // skips the release.
            emdkManager = manager;
        }

        /**
         * Does not clear emdkManager, so onDestroy still calls release on the stored reference.
         */
        @Override
        public void onClosed() {
        }

        @Override
        public void onData(ScanDataCollection scanDataCollection) {
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a wrapper created in onCreate whose manager has opened has one to release.
        if(this.emdkWrapper!=null && this.emdkWrapper.emdkManager!=null) this.emdkWrapper.emdkManager.release();
    }
    /**
     * Rebuilds the list adapter from the order lines, clears the selection, stops the refresh
     * spinner, writes the total on the submit button and switches between the empty notice and the
     * bottom controls. It does nothing when the fragment is not added or there is no order.
     */
    public void bindTotals(){
        try {
            if(!isAdded()) return;
            if(optimus.getOrder() !=null) {
                // A new adapter means that any selectedView from the old one no longer belongs to
                // the visible list, which is why ProductID is reset right after.
                mOrderItemsAdapter = new OrderItemsAdapter(getActivity(), R.layout.autocomplete_products, optimus.getOrder().items,this,false);
                list.setAdapter(mOrderItemsAdapter);

                mOrderItemsAdapter.ProductID = 0L; //reset product scanner

                swipeRefreshLayout.setRefreshing(false);

                // buttons
                btn_submit.setText(Html.fromHtml(getString(R.string.lbl_order_total) + ": " + Common.GenerateFormat(optimus.getUser_2().TOTALS_WITH_TAX ? optimus.getOrder().GrandTotal : optimus.getOrder().Total)));

                // With at least one line, the list controls are shown; with none, only the empty
                // notice is shown.
                if (optimus.getOrder().items.size() > 0){
                    getView().findViewById(R.id.ll_list_empty).setVisibility(View.GONE);
                    getView().findViewById(R.id.ll_bottom_controls).setVisibility(View.VISIBLE);
                }
                else {
                    getView().findViewById(R.id.ll_list_empty).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.ll_bottom_controls).setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e){
            optimus.AddError("OrderItems",e.getMessage(),e);
        }
    }
    /**
     * Same as bindTotals without recreating the adapter or resetting ProductID, used when only the
     * order's amounts changed.
     */
    public void bindTitle(){
        try {
            if(!isAdded()) return;
            if(optimus.getOrder() !=null){

                swipeRefreshLayout.setRefreshing(false);

                // buttons
                btn_submit.setText(Html.fromHtml(getString(R.string.lbl_order_total) + ": " + Common.GenerateFormat(optimus.getUser_2().TOTALS_WITH_TAX ? optimus.getOrder().GrandTotal : optimus.getOrder().Total)));

                if (optimus.getOrder().items.size() > 0){
                    getView().findViewById(R.id.ll_list_empty).setVisibility(View.GONE);
                    getView().findViewById(R.id.ll_bottom_controls).setVisibility(View.VISIBLE);
                }
                else {
                    getView().findViewById(R.id.ll_list_empty).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.ll_bottom_controls).setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e){
            optimus.AddError("OrderItems",e.getMessage(),e);
        }
    }

    // barcodes
    private void productScanned(JsonNode nodeProduct){
        try{
            // getItem is looked up by the scanned ProductID; a null result means the product is
            // not yet in the order.
            OrderItem item = optimus.getOrder().getItem(nodeProduct.get("ProductID").asLong());

            // if item not exists in order set qty = 1, if item exists set qty+1
            ObjectNode nodeRead;
            if(item!=null) nodeRead = (ObjectNode) optimus.mapperTemp.readTree(item.data);
            else nodeRead =  (ObjectNode) nodeProduct;

            if(item!=null){
                // The increment uses the line's Quantity field, not the Quantity stored in its
                // JSON.
                nodeRead.put("Quantity", item.Quantity + 1.0);
                nodeRead.put("Name", nodeProduct.get("Name").asText());
                nodeRead.put("InputType", "barcode_scanner");
            }
            else {
                nodeRead.put("OrderQuantity", 0.0);
                nodeRead.put("Quantity", 1);
                nodeRead.put("InputType", "barcode_scanner");
            }

            // ask before going one over the ordered quantity
            if( nodeRead.get("OrderQuantity").asDouble() > 0.0 && (nodeRead.get("Quantity").asDouble() - nodeRead.get("OrderQuantity").asDouble()) == 1.0 ) {
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.dialog_yesno);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                //This will remove the dim around your dialog
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.setCancelable(false);
                ((TextView) dialog.findViewById(butterknife.R.id.title)).setText(nodeProduct.get("Name").asText());
                ((TextView) dialog.findViewById(butterknife.R.id.text)).setText(getString(R.string.add_item_one_quantity));

                // A final copy is needed so that the click listener can capture the node.
                final ObjectNode node = nodeRead;

                dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addProduct(node);
                        dialog.dismiss();
                    }
                });
                // No dismisses the dialog and drops this scan; the order stays unchanged.
                dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            else addProduct(nodeRead);
        }
        catch (Exception e){
            optimus.AddError("OrderItems productScanned",e.getMessage(),e);
        }
    }
    /**
     * When the node's product is the selected row, it is written to the order and that row's views
     * are updated in place. Any other product clears the selection and asks before adding it.
     * Scanning a product that is already in the order but not selected therefore also goes through
     * the dialog.
     */
    private void addProduct(ObjectNode node){
        try{
            if(node.get("ProductID").asLong()==mOrderItemsAdapter.ProductID){
                // addItem receives the full node, including the Quantity computed in
                // productScanned.
                optimus.getOrder().addItem(node);

                TextView t = (TextView) mOrderItemsAdapter.selectedView.findViewById(R.id.txt_item_qty_edittext);
                if(t==null) return;
                t.setText(Common.GenerateFormat(node.get("Quantity").asDouble()));
                // The tag holds the numeric quantity that handler message 2 reads back when the
                // keypad is used next.
                t.setTag(node.get("Quantity").asDouble());

                // make required if qty < orderQty
                if( node.get("Quantity").asDouble() >= node.get("OrderQuantity").asDouble() ) ((TextView) mOrderItemsAdapter.selectedView.findViewById(R.id.lbl_item_qty_label)).setTextColor( getResources().getColor(R.color.color_checked) );
                else ((TextView) mOrderItemsAdapter.selectedView.findViewById(R.id.lbl_item_qty_label)).setTextColor( getResources().getColor(R.color.color_required) );

            }
            else{
                // Clearing the selection first makes keypad presses a no-op while the dialog is
                // open.
                mOrderItemsAdapter.ProductID = 0L;
                // make dialog to save product
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.dialog_yesno);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                //This will remove the dim around your dialog
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.setCancelable(false);
                ((TextView) dialog.findViewById(butterknife.R.id.title)).setText(node.get("Name").asText());
                ((TextView) dialog.findViewById(butterknife.R.id.text)).setText(getString(R.string.add_product_title));

                dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // bindTotals recreates the adapter so the list shows the line that was
                        // just added.
                        optimus.getOrder().addItem(node);
                        bindTotals();
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
        catch (Exception e){
            optimus.AddError("OrderItems addProduct",e.getMessage(),e);
        }
    }

    /**
     * Gives every touchable view inside ll_numbers the same click handler. The handler edits the
     * quantity text of the selected row and then schedules handler message 2, which writes that
     * quantity into the order.
     */
    private void set_keyboard_actions(){
        try{
            for (View v : ll_numbers.getTouchables()) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // No adapter, no selected product, or no selected row view means there
                            // is nothing to edit.
                            if (mOrderItemsAdapter == null) return;
                            if (mOrderItemsAdapter.ProductID == 0) return;
                            if (mOrderItemsAdapter.selectedView == null) return;

                            String value = "";
                            // A touchable that is not a Button gives an empty value, which falls
                            // to the default branch.
                            if (view instanceof Button) value = ((Button) view).getText().toString();
                            TextView t = (TextView) mOrderItemsAdapter.selectedView.findViewById(R.id.txt_item_qty_edittext);
                            if(t==null) return;

                            // Keeps only digits and dots of the current text, for example "x12.5"
                            // becomes "12.5".
                            String old = t.getText().toString().replaceAll("[^0-9.]", "");

                            switch (value){
                                case "-":
                                    // "3" becomes "2.0"; anything below 1, such as "0.5", or
                                    // non-numeric text becomes "0".
                                    if (Common.isNumeric(old) && Double.parseDouble(old) >= 1) value = Double.toString(Double.parseDouble(old) - 1);
                                    else value = "0";
                                    break;
                                case "+":
                                    // "2" becomes "3.0"; non-numeric text becomes "0".
                                    if (Common.isNumeric(old)) value = Double.toString(Double.parseDouble(old) + 1);
                                    else value = "0";
                                    break;
                                case "C":
                                case "c":
                                    // Works as a backspace. "12.5" becomes "12." and then drops
                                    // the dangling dot to give "12", while "7" becomes "" and then
                                    // "0". An empty old value throws here and is logged by the
                                    // catch.
                                    value = old.substring(0, old.length() - 1);
                                    if(value.length() > 0 && value.charAt(value.length() - 1) == '.') value = value.substring(0, value.length() - 1);
                                    if (value.equals(""))  value = "0";
                                    break;
                                default:
                                    // A digit replaces a zero value, so "0" and "5" give "5", and
                                    // a dot gives "0.". In every other case the key is appended,
                                    // so "12" and "3" give "123", and "0." and "5" give "0.5".
                                    if ( old.equals("0") || old.equals("0.00")) {
                                        if (value.equals(".")) value = "0" + value;
                                    }
                                    else{
                                        value = old + value;
                                    }
                                    break;
                            }
                            // If Common.isNumeric rejects the result, the text and tag are left
                            // unchanged.
                            if(!Common.isNumeric(value)) return;

                            t.setText(value);
                            // The tag keeps the parsed number, which is what handler message 2
                            // reads; the visible text is only display.
                            t.setTag(Double.parseDouble(value));
                            handler.removeMessages(2);
                            // Each press cancels the pending commit and re-posts it after 300 ms,
                            // so a quick run of presses writes the order once with the final
                            // value.
                            handler.sendEmptyMessageDelayed(2, 300);
                        }
                        catch (Exception e){
                            optimus.AddError("OrderItems keyboardHandler",e.getMessage(),e);
                        }
                    }
                });
            }
        }
        catch (Exception e){
            optimus.AddError("OrderItems set_keyboard_actions",e.getMessage(),e);
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. Message 1 refreshes the suggestions and message 2 commits the
     * keypad quantity.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
            {
                // swapCursor returns the previous cursor without closing it; closing it here
                // releases the old query result.
                Cursor oldCursor = mAdapterProducts.swapCursor(DL_Products.GET(mCurFilter,false,false, 0L,0L,0L,false,false,0,0L,false,false,true));
                if (oldCursor != null) oldCursor.close();
            }
            if (msg.what == 2)
            {
                try{
                    if(mOrderItemsAdapter.selectedView==null) return;
                    TextView t = (TextView) mOrderItemsAdapter.selectedView.findViewById(R.id.txt_item_qty_edittext);
                    // A null tag means no keypad value has been set on this row yet, so there is
                    // nothing to commit.
                    if(t.getTag()==null) return;

                    // The Double stored as the tag is turned back into text, filtered to digits
                    // and dots, and parsed again.
                    Double qty = Double.parseDouble(mOrderItemsAdapter.selectedView.findViewById(R.id.txt_item_qty_edittext).getTag().toString().replaceAll("[^0-9.]", ""));

                    // The line's stored JSON is the base, so fields other than Quantity and
                    // InputType keep their current values.
                    OrderItem item = optimus.getOrder().getItem(mOrderItemsAdapter.ProductID);
                    JsonNode node = optimus.mapperTemp.readTree(item.data);
                    ((ObjectNode) node).put("Quantity",qty);
                    ((ObjectNode) node).put("InputType","keyboard");

                    // A positive quantity goes through addItem with the updated node. Zero only
                    // sets the line's Quantity field to 0 and recalculates the order totals, so
                    // the node is not passed to addItem.
                    if(qty>0) optimus.getOrder().addItem((ObjectNode) node);
                    else {
                        optimus.getOrder().getItem(mOrderItemsAdapter.ProductID).Quantity = 0;
                        optimus.getOrder().CalculateTotal(true,true);
                    }

                    // make required if qty < orderQty
                    if ( qty >= node.get("OrderQuantity").asDouble()) ((TextView) mOrderItemsAdapter.selectedView.findViewById(R.id.lbl_item_qty_label)).setTextColor(getResources().getColor(R.color.color_checked));
                    else ((TextView) mOrderItemsAdapter.selectedView.findViewById(R.id.lbl_item_qty_label)).setTextColor(getResources().getColor(R.color.color_required));

                }
                catch (Exception e){
                    optimus.AddError("OrderItems handler",e.getMessage(),e);
                }
            }
        }
    };
}
