/*
 * Shows a full-screen, transparent quick-action dialog whose rows come from the current user's
 * flags and option permissions, and opens the chosen screen when a row is tapped. onViewCreated
 * wires the close icon and then calls createItems. createItems either hands control to a running
 * process, or fills the items list, reverses it, inflates one context_item row per entry and
 * stores that entry's int tag on the row. Each row's click handler captures the host activity,
 * dismisses the dialog and switches on the tag, either to start an activity or to add a fragment
 * to top_fragment_container with a back-stack entry. User, order and process state are read from
 * the static optimus helper rather than from fragment arguments.
 */
package ba.optimus.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ba.optimus.R;
import ba.optimus.activities.activities.ActivityActivity;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.activities.visits.VisitActivity;
import ba.optimus.fragments.activities.ActivityLogFragment;
import ba.optimus.fragments.approvement.ApprovementAddFragment;
import ba.optimus.fragments.deliveryplaces.CompetitionActivityAddFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePlacementAddFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePriceAddFragment;
import ba.optimus.fragments.deliveryplaces.OutOfStockAddFragment;
import ba.optimus.fragments.deliveryplaces.PlacementAddFragment;
import ba.optimus.fragments.deliveryplaces.PlacementStateAddFragment;
import ba.optimus.fragments.deliveryplaces.expiry_date.ExpirationDatesFragment;
import ba.optimus.fragments.deliveryplaces.store_audit.StoreAuditAddFragment;
import ba.optimus.fragments.distributors.DistributorEditFragment;
import ba.optimus.fragments.documents.ImagesFragment;
import ba.optimus.fragments.events.EventEditFragment;
import ba.optimus.fragments.expenses.ExpenseEditFragment;
import ba.optimus.fragments.locations.LocationEditFragment;
import ba.optimus.fragments.map.OsmMapFragment;
import ba.optimus.fragments.map.OsmMapFragmentv7;
import ba.optimus.fragments.marketing.materials.MaterialsAddFragment;
import ba.optimus.fragments.orders.dispatch.OrdersFragment;
import ba.optimus.fragments.orders.quantity_corrections.QuantityCorrectionsFragment;
import ba.optimus.fragments.polls.PollsFragment;
import ba.optimus.fragments.processes.ProcessRunningFragment;
import ba.optimus.fragments.processes.ProcessesFragment;
import ba.optimus.fragments.products.Product_Free_Action_Add_Fragment;
import ba.optimus.fragments.products.distribution.ProductDistributionAddFragment;
import ba.optimus.fragments.products.pickup.PickupsFragment;
import ba.optimus.fragments.products.reception.ReceptionsFragment;
import ba.optimus.fragments.promotions.PromotionSalesFragment;
import ba.optimus.fragments.proposals.ProposalEditFragment;
import ba.optimus.fragments.records.RecordsFragment;
import ba.optimus.fragments.retail_product_activity.RetailProductActivityFragment;
import ba.optimus.fragments.routes.TodayWorkflowFragment;
import ba.optimus.fragments.start.StartFragment;
import ba.optimus.fragments.start.Start_Stockman_Fragment;
import ba.optimus.helpers.AnimatedLinearLayout;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog fragment built on the app's BaseDialogFragment. Create it through newInstance and show it
 * as a dialog, because onCreateView reaches the window through getDialog(). It has no arguments
 * and no saved state of its own. Its content is decided each time the view is created, from
 * whatever optimus reports at that moment.
 */
public class ActionFragment extends BaseDialogFragment{
    /**
     * Column that receives one inflated row per menu entry. It is looked up in onViewCreated and
     * stays null before then, so createItems must run only after that lookup. It is emptied with
     * removeAllViews just before the rows are added.
     */
    AnimatedLinearLayout ll_container;
    /**
     * Scroll view wrapping the rows. After all rows are added it is scrolled to its bottom, which
     * is where the first entries appended to items end up once the list is reversed.
     */
    ScrollView sv_container;
    /**
     * Inflater taken from the host activity in onViewCreated. createItems uses it to inflate each
     * context_item row.
     */
    LayoutInflater layoutInflater;
    /**
     * Menu entries in the order createItems appends them. The list is reversed in place before
     * rendering, so the last entry appended (About) becomes the first row.
     */
    ArrayList<item> items = new ArrayList<>() ;
    /**
     * Factory with no arguments. Everything the dialog shows is read from the optimus helper when
     * its view is created, so nothing needs to be passed in here.
     */
    public static ActionFragment newInstance(){
        return new ActionFragment();
    }

    /**
     * setStyle has to be called here, before the dialog object exists. Otherwise the no-title
     * style and the black full-screen theme would not apply to the dialog's window.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog title area. The theme makes the window cover the whole
        // screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    /**
     * Gives the dialog window a transparent background, so only what fragment_action draws is
     * visible over the screen underneath. The layout is inflated with attachToRoot false because
     * the fragment manager attaches the returned view itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return inflater.inflate(R.layout.fragment_action, container, false);
    }

    /**
     * Adds nothing to the base behaviour. The menu is built once in onViewCreated and is not
     * rebuilt when the dialog resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs after onCreateView, so getView() is non-null here. It finds the row container and
     * scroll view, animates and wires the close icon, and then builds the menu. An exception
     * anywhere in this setup, such as a view id missing from the layout, is logged under
     * "ActionFragment". In that case createItems may never run, and the dialog stays open with no
     * rows.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The inflater comes from the activity rather than from the onCreateView parameter.
            // This one field is then reused for every row in createItems.
            layoutInflater = getActivity().getLayoutInflater();
            ll_container = getView().findViewById(R.id.ll_context);
            ll_container.setAnimationsEnabled(true);
            sv_container = getView().findViewById(R.id.sv_container);

            // Turns the close icon from 0 to 45 degrees about its own centre. Both pivots are 0.5
            // relative to the icon itself. The turn takes 500 ms.
            RotateAnimation ra = new RotateAnimation(0, 45, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(500);
            // fillAfter keeps the icon at 45 degrees once the animation ends, instead of letting
            // it snap back to 0.
            ra.setFillAfter(true);
            getView().findViewById(R.id.img_close).startAnimation(ra);
            // Tapping the close icon only dismisses the dialog. No menu action runs and no
            // fragment transaction is made.
            getView().findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Called last so that the container, scroll view and inflater set above are ready when
            // the rows are inflated.
            createItems();
        }catch (Exception ex){
            optimus.AddError("ActionFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Takes one of two paths. If a running process has logged steps, it shows no menu and
     * schedules a switch to ProcessRunningFragment. Otherwise it appends entries by the user's
     * rules and renders them bottom-up. Each entry's int tag is the key the click switch below
     * matches, so a new entry needs a matching case there; a tag with no case only dismisses the
     * dialog. Exceptions on either path are logged as "createItems".
     */
    private void createItems(){
        try {
            // A process with logged steps is running: open it instead of showing the menu
            if(optimus.getProcess() != null && optimus.getProcess().log.get("steps").size() > 0){
                // new Handler() binds to the looper of the calling thread, the main thread here
                // because this runs from onViewCreated. The run() below executes 50 ms later on
                // that thread, outside createItems' try block. This path appends no items, so the
                // dialog shows no rows while it waits.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog can be detached during the 50 ms wait. Without this check,
                        // getActivity() in the lines below would return null and throw.
                        if (getActivity() == null) {
                            return;
                        }

                        // Walks every fragment in the host's manager and removes each one except
                        // StartFragment instances and this dialog, each in its own committed
                        // transaction. The dialog is skipped here because dismiss() below takes it
                        // down.
                        List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
                        for (Fragment fr : list) {
                            if (!(fr instanceof StartFragment) && fr != ActionFragment.this) {
                                getActivity().getSupportFragmentManager().beginTransaction().remove(fr).commit();
                            }
                        }
                        // Pops the top back-stack entry synchronously. This happens before the new
                        // fragment is added, so the add below lands on the already reduced stack.
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                        ProcessRunningFragment fragment = new ProcessRunningFragment();
                        // The activity is captured before dismiss() so the add transaction keeps a
                        // host reference, whenever the dialog actually detaches.
                        FragmentActivity mActivity = getActivity();
                        dismiss();
                        // Adds ProcessRunningFragment rather than replacing what is in
                        // top_fragment_container, and records a back-stack entry so Back pops it
                        // off again. The tag "processRunningFragment" names it within the fragment
                        // manager.
                        mActivity.getSupportFragmentManager().beginTransaction().add(R.id.top_fragment_container,fragment, "processRunningFragment").addToBackStack(null).commit();


                    }
                }, 50);

            }else {
                // The processes entry (tag 35) is appended first, so after the reverse it is the
                // bottom row. It is offered whatever USE_PROCESS is. AccessLevelID_MB > -1 opens
                // most of the conditions below as a gate before the individual user flag.
                if(optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PROCESSES){
                    items.add(new item(getString(R.string.processes), "v", 35));
                }
                // When USE_PROCESS is false, the full set of entries is considered. Most need
                // AccessLevelID_MB > -1, a user flag and Common.check_option_permission accepting
                // that entry's option id with "add" and "true". For example, the new-order entry
                // (tag 1) needs ORDERS true and option 6 allowed. The else branch further down
                // gives USE_PROCESS users only the today-workflow entry.
                if(optimus.getUser_2().USE_PROCESS == false) {

                    if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ORDERS && Common.check_option_permission(6, "add", "true")) {
                        items.add(new item(getString(R.string.new_order), "v", 1));
                    }

                    // The visit entry (tag 2) starts VisitActivity when tapped rather than adding
                    // a fragment.
                    if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().VISITS && Common.check_option_permission(9, "add", "true")) {
                        items.add(new item(getString(R.string.visit_cust), "a", 2));
                    }
                    // The activity entry and the diary (case 12) have no flag or permission check,
                    // so every user on this branch gets them.
                    items.add(new item(getString(R.string.activity), "a", 41));
                    items.add(new item(getString(R.string.diary), "a", 12));

                    // The document entry (tag 3) opens ImagesFragment. Its option id, 8, is not
                    // the same as its tag; the option id goes to the permission check, while the
                    // tag goes to the click switch.
                    if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().DOCUMENTS && Common.check_option_permission(8, "add", "true")) {
                        items.add(new item(getString(R.string.document), "4", 3));
                    }

                    // Proposals (tag 20) need both the CAN_MANAGE_PROPOSAL flag and option 34.
                    if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().CAN_MANAGE_PROPOSAL && Common.check_option_permission(34, "add", "true")) {
                        items.add(new item(getString(R.string.new_proposal), "6", 20));
                    }

                    // The poll entry (tag 11) checks only the access level and the option
                    // permission, with no user flag. Expiration dates (45), quantity corrections
                    // (47), retail product activity (48), store audit (49) and approvals (50)
                    // below follow the same two-part check.
                    if (optimus.getUser_2().AccessLevelID_MB > -1 && Common.check_option_permission(33, "add", "true")) {
                        items.add(new item(getString(R.string.poll_add), "i", 11));
                    }
                    // Tags 13 to 18 cover the delivery-place forms: placement, plain placement,
                    // price, out of stock, placement state and competition activity. Each pairs
                    // its own user flag with its own option id, and three of them (16, 17, 18) use
                    // option ids in the sixties.
                    if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PRODUCT_PLACEMENT && Common.check_option_permission(49, "add", "true")) {
                        items.add(new item(getString(R.string.deliverypalce_placement), "G", 13));
                    }

                    if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PLACEMENT && Common.check_option_permission(48, "add", "true")) {
                        items.add(new item(getString(R.string.placement), "c", 14));
                    }

                    if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PRODUCT_PRICE && Common.check_option_permission(50, "add", "true")) {
                        items.add(new item(getString(R.string.product_price), "Q", 15));
                    }

                    if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().OUT_OF_STOCK && Common.check_option_permission(64, "add", "true")) {
                        items.add(new item(getString(R.string.out_of_stock), "Q", 16));
                    }

                    if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PLACEMENT_STATE && Common.check_option_permission(65, "add", "true")) {
                        items.add(new item(getString(R.string.placement_state), "Q", 17));
                    }

                    if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().COMPETITION_ACTIVITY && Common.check_option_permission(66, "add", "true")) {
                        items.add(new item(getString(R.string.competition_activity), "Q", 18));
                    }

                    // The distribution index entry (tag 24) opens ProductDistributionAddFragment
                    // when tapped.
                    if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().DISTRIBUTION_INDEX && Common.check_option_permission(41, "add", "true")) {
                        items.add(new item(getString(R.string.product_distribution_index), ">", 24));
                    }

                    // The distributor, event, marketing material, free product and location
                    // entries use tags 30, 32, 33, 34 and 31. In the click switch these open
                    // DistributorEditFragment, EventEditFragment, MaterialsAddFragment,
                    // Product_Free_Action_Add_Fragment and LocationEditFragment respectively.
                    if(optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().CAN_MANAGE_DISTRIBUTOR && Common.check_option_permission(39, "add", "true")){
                        items.add(new item(getString(R.string.add_new_distributor), ">", 30));
                    }

                    if(optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().CAN_MANAGE_EVENT && Common.check_option_permission(32, "add", "true")){
                        items.add(new item(getString(R.string.add_new_event), ">", 32));
                    }

                    if(optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().CAN_MANAGE_MARKETING_MATERIAL && Common.check_option_permission(37, "add", "true")){
                        items.add(new item(getString(R.string.add_new_marketing_material), ">", 33));
                    }

                    if(optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().CAN_ADD_FREE_PRODUCTS && Common.check_option_permission(40, "add", "true")){
                        items.add(new item(getString(R.string.add_new_free_product), ">", 34));
                    }

                    if(optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().CAN_MANAGE_LOCATION && Common.check_option_permission(31, "add", "true")){
                        items.add(new item(getString(R.string.add_new_location), ">", 31));
                    }

                    // Promotion sales (tag 43) and activity records (tag 44) each need their own
                    // flag, PROMOTION or RECORD, plus an option permission.
                    if(optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().PROMOTION && Common.check_option_permission(67, "add", "true")){
                        items.add(new item(getString(R.string.promotion_sales), ">", 43));
                    }

                    if(optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().RECORD && Common.check_option_permission(82, "add", "true")){
                        items.add(new item(getString(R.string.activity_records), ">", 44));
                    }

                    if(optimus.getUser_2().AccessLevelID_MB > -1 && Common.check_option_permission(84, "add", "true")){
                        items.add(new item(getString(R.string.action_manage_expiration_dates), ">", 45));
                    }
                    if(optimus.getUser_2().AccessLevelID_MB > -1 && Common.check_option_permission(89, "add", "true")){
                        items.add(new item(getString(R.string.quantity_corrections), ">", 47));
                    }

                    if(optimus.getUser_2().AccessLevelID_MB > -1 && Common.check_option_permission(91, "add", "true")){
                        items.add(new item(getString(R.string.retail_product_activity), ">", 48));
                    }

                    if(optimus.getUser_2().AccessLevelID_MB > -1 && Common.check_option_permission(92, "add", "true")){
                        items.add(new item(getString(R.string.store_audit), ">", 49));
                    }

                    if(optimus.getUser_2().AccessLevelID_MB > -1 && Common.check_option_permission(111, "add", "true")){
                        items.add(new item(getString(R.string.approve), ">", 50));
                    }

                    // Among the entries here that check an option permission, expenses (tag 42) is
                    // the only one that does not test AccessLevelID_MB. It needs only the EXPENSES
                    // flag and option 72.
                    if(optimus.getUser_2().EXPENSES && Common.check_option_permission(72, "add", "true")){
                        items.add(new item(getString(R.string.expences), ">", 42));
                    }

                    // access_level_id is a separate field from AccessLevelID_MB. A value of 13
                    // adds the pickup entry (tag 46) with no option-permission check.
                    if(optimus.getUser_2().access_level_id == 13){
                        items.add(new item(getString(R.string.pickup), ">", 46));
                    }

                    // A value of 12 adds orders (39) and reception (40). Because of the else-if,
                    // that level never gets the today-workflow entry on this branch, even when
                    // ROUTES is set. The today-workflow check asks for "view" permission on option
                    // 20, not "add".
                    if (optimus.getUser_2().access_level_id == 12) {
                        items.add(new item(getString(R.string.orders), ">", 39));
                        items.add(new item((getString(R.string.reception)), ">", 40));
                    }
                    else if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ROUTES && Common.check_option_permission(20, "view", "true")) {
                        items.add(new item(getString(R.string.today_workflow), ">", 38));
                    }
                }
                else{
                    // On the USE_PROCESS branch this is the only conditional entry besides
                    // processes, so such a user sees at most processes, today workflow and About.
                    if (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ROUTES && Common.check_option_permission(20, "view", "true")) {
                        items.add(new item(getString(R.string.today_workflow), ">", 38));
                    }
                }
                // About (tag 36) has no condition. The menu on this path therefore always has at
                // least one row.
                items.add(new item(getString(R.string.about_title), "v", 36));
                // Reverses the list in place so the last appended entry becomes the top row.
                // Example: a user who qualifies only for new order plus the unconditional entries
                // builds [new order 1, activity 41, diary 12, about 36]. The rows then read about,
                // diary, activity, new order from top to bottom, and the later scroll brings new
                // order into view at the bottom.
                Collections.reverse(items);
                // Clears any views already in the container, so the only rows present are the ones
                // inflated from items here.
                ll_container.removeAllViews();
                for (item i : items){
                    // Inflated against ll_container with attachToRoot false, so the row gets
                    // layout params suited to that container. It is attached explicitly by addView
                    // below, after its tag is set.
                    View v = layoutInflater.inflate(R.layout.context_item, ll_container, false);
                    TextView txt_title = v.findViewById(R.id.txt_title);
                    txt_title.setText(i.title);
                    // The listener reads the tag back from the clicked view when the tap happens.
                    // It therefore sees the value stored by setTag below, even though setTag runs
                    // after the listener is installed.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The activity is read before dismiss(). Each case below then uses
                                // mActivity as the intent context, for the fragment manager and
                                // for notifications, instead of calling getActivity() again.
                                final FragmentActivity mActivity = getActivity();
                                // Dismissing before the switch means every tap closes the menu.
                                // That includes taps whose action later fails, shows a
                                // notification instead, or matches no case.
                                dismiss();

                                // setTag stored an int, boxed to Integer, and the cast unboxes it.
                                // A tag that matches no case leaves the switch with the dialog
                                // dismissed and nothing opened.
                                int tag = (int) v.getTag();
                                switch (tag){
                                    case 1:{
                                        try {
                                            // With no current order held by optimus, a new
                                            // OrderActivity starts; otherwise Common.CheckOrder
                                            // handles the existing order. Failures here are logged
                                            // under "OrdersFragment" by this inner catch and do
                                            // not reach the outer handler.
                                            if (optimus.getOrder() == null) {
                                                Intent intent = new Intent(mActivity, OrderActivity.class);
                                                startActivity(intent);
                                            } else {
                                                Common.CheckOrder(mActivity);
                                            }
                                        } catch (Exception ex) {
                                            optimus.AddError("OrdersFragment", ex.getMessage(), ex);
                                        }
                                        break;
                                    }
                                    case 2:{
                                        // Starts VisitActivity on top of the host activity. Tag 37
                                        // below does exactly the same.
                                        startActivity(new Intent(mActivity, VisitActivity.class));
                                        break;
                                    }
                                    // Opens ImagesFragment tagged "IMAGES". Like the other
                                    // fragment cases, it is added on top of top_fragment_container
                                    // with a back-stack entry, so Back removes it again.
                                    case 3:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        ImagesFragment imagesFragment = new ImagesFragment();
                                        mActivity.getSupportFragmentManager().
                                                beginTransaction()
                                                .add(R.id.top_fragment_container,imagesFragment,"IMAGES")
                                                .addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    // Opens OsmMapFragment with OptionID 1 in its arguments,
                                    // tagged "MAP". Case 10 below uses the same class and tag but
                                    // passes 2.
                                    case 9:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        OsmMapFragment mapFragment = new OsmMapFragment();
                                        Bundle args = new Bundle();
                                        args.putInt("OptionID", 1);
                                        mapFragment.setArguments(args);
                                        mActivity.getSupportFragmentManager().beginTransaction().add(R.id.top_fragment_container, mapFragment, "MAP").addToBackStack(null).commit();
                                        break;
                                    }
                                    case 10:{//Map hosts
                                        // Requires the user's data map to hold a non-empty "hosts"
                                        // entry inside "shared". Each level is tested for null
                                        // first, so a missing level falls to the else branch
                                        // instead of throwing.
                                        if(optimus.getUser_2().data != null && optimus.getUser_2().data.get("shared") != null && optimus.getUser_2().data.get("shared").get("hosts") != null && optimus.getUser_2().data.get("shared").get("hosts").size() > 0){
                                            List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                            for(Fragment fr : list){
                                                if(!(fr instanceof StartFragment)){
                                                    mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                                }
                                            }
                                            OsmMapFragment mapFragment = new OsmMapFragment();
                                            Bundle args = new Bundle();
                                            args.putInt("OptionID", 2);
                                            mapFragment.setArguments(args);
                                            mActivity.getSupportFragmentManager().beginTransaction().add(R.id.top_fragment_container, mapFragment, "MAP").addToBackStack(null).commit();
                                        }
                                        else {
                                            // Without hosts the user gets a notification instead
                                            // of a map. return leaves onClick at once, which here
                                            // has the same effect as break because nothing follows
                                            // the switch.
                                            Notifications.showNotification(mActivity, "", getString(R.string.no_pos_hosts_found), 2);
                                            return;
                                        }
                                        break;
                                    }
                                    case 11: {
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for (Fragment fr : list) {
                                            if (!(fr instanceof StartFragment)) {
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        // Opens PollsFragment tagged "pollsFragment", added with a
                                        // back-stack entry like the other form screens.
                                        PollsFragment pollsFragment = new PollsFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, pollsFragment, "pollsFragment").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }

                                    case 12:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        ActivityLogFragment activityLogFragment = new ActivityLogFragment();
                                        // On a client's screen the diary is that client's (the intent's ID).
                                        if (mActivity instanceof ClientActivity) activityLogFragment.setArguments(mActivity.getIntent().getExtras());
                                        // Any host other than ClientActivity leaves
                                        // ActivityLogFragment with no arguments.
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, activityLogFragment, "ACTIVITYLOG").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    // Tags 13 to 18 each open one delivery-place form under its
                                    // own fragment tag. For example, 13 opens
                                    // DeliveryPlacePlacementAddFragment as "DELIVERY PLACE
                                    // PLACEMENTS" and 16 opens OutOfStockAddFragment as "OUT OF
                                    // STOCK".
                                    case 13:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        DeliveryPlacePlacementAddFragment deliveryPlacePlacementAddFragment =  new DeliveryPlacePlacementAddFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, deliveryPlacePlacementAddFragment, "DELIVERY PLACE PLACEMENTS").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    case 14:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        PlacementAddFragment placementAddFragment = new PlacementAddFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, placementAddFragment, "PLACEMENTS").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }

                                    case 15:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }

                                        DeliveryPlacePriceAddFragment deliveryPlacePriceAddFragment = new DeliveryPlacePriceAddFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, deliveryPlacePriceAddFragment, "PRICE ADD").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    case 16:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        OutOfStockAddFragment outOfStockAddFragment = new OutOfStockAddFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, outOfStockAddFragment, "OUT OF STOCK").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }

                                    case 17:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        PlacementStateAddFragment placementStateAddFragment = new PlacementStateAddFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, placementStateAddFragment, "PLACEMENT STATE").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    case 18:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        CompetitionActivityAddFragment competitionActivityAddFragment = new CompetitionActivityAddFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, competitionActivityAddFragment, "COMPETITION ACTIVITY").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    // Opens EventEditFragment tagged "EVENTS". Tag 32 opens the
                                    // same class under "EVENT ADD", so anything that finds these
                                    // fragments by tag has to allow for both names.
                                    case 19:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        EventEditFragment eventEditFragment = new EventEditFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, eventEditFragment, "EVENTS").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }

                                    case 20:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        ProposalEditFragment proposalEditFragment = new ProposalEditFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, proposalEditFragment, "PROPOSALS").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }

                                    // Opens MaterialsAddFragment tagged "MARKETING_MATERIALS". Tag
                                    // 33 opens the same class tagged "MARKETING MATERIAL ADD".
                                    case 21:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        MaterialsAddFragment materialsAddFragment = new MaterialsAddFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, materialsAddFragment, "MARKETING_MATERIALS").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    // Opens Product_Free_Action_Add_Fragment tagged
                                    // "PRODUCT_FREE". Tag 34 opens the same class tagged "FREE
                                    // PRODUCT ADD".
                                    case 23:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        Product_Free_Action_Add_Fragment productFreeAddFragment =  new Product_Free_Action_Add_Fragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, productFreeAddFragment, "PRODUCT_FREE").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    // Opens ProductDistributionAddFragment for the distribution
                                    // index entry, tagged "PRODUCT_DISTRIBUTION_INDEX".
                                    case 24:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        ProductDistributionAddFragment productDistributionAddFragment = new ProductDistributionAddFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, productDistributionAddFragment, "PRODUCT_DISTRIBUTION_INDEX").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    // Opens DistributorEditFragment with no arguments for adding a
                                    // distributor, tagged "DISTRIBUTOR ADD".
                                    case 30:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        DistributorEditFragment distributorEditFragment = new DistributorEditFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container,distributorEditFragment, "DISTRIBUTOR ADD").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    // Opens LocationEditFragment with no arguments for adding a
                                    // location, tagged "LOCATION ADD".
                                    case 31:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        LocationEditFragment locationEditFragment = new LocationEditFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container,locationEditFragment, "LOCATION ADD").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    case 32:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        EventEditFragment eventEditFragment = new EventEditFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container,eventEditFragment, "EVENT ADD").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    case 33:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                           if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                           }
                                        }
                                        MaterialsAddFragment materialsAddFragment = new MaterialsAddFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                               add(R.id.top_fragment_container,materialsAddFragment, "MARKETING MATERIAL ADD").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    case 34:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        Product_Free_Action_Add_Fragment productFreeAddFragment =  new Product_Free_Action_Add_Fragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, productFreeAddFragment, "FREE PRODUCT ADD").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }

                                    // Opens the process list, ProcessesFragment, tagged
                                    // "PROCESSES". This is the entry appended on both USE_PROCESS
                                    // branches.
                                    case 35:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        ProcessesFragment fragment = new ProcessesFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().add(R.id.top_fragment_container,fragment, "PROCESSES").addToBackStack(null).commit();
                                        break;
                                    }

                                    // The About entry opens OsmMapFragmentv7 with no arguments. It
                                    // uses the "MAP" tag, the same tag as the map cases 9 and 10.
                                    case 36:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        OsmMapFragmentv7 mapFragment = new OsmMapFragmentv7();
                                        mActivity.getSupportFragmentManager().beginTransaction().add(R.id.top_fragment_container, mapFragment, "MAP").addToBackStack(null).commit();
                                        break;
                                    }

                                    // Same action as tag 2: starts VisitActivity.
                                    case 37:{
                                        startActivity(new Intent(mActivity, VisitActivity.class));
                                        break;
                                    }

                                    // Opens TodayWorkflowFragment tagged "TODAY ROUTE". This is
                                    // the only entry the USE_PROCESS branch offers besides
                                    // processes and About.
                                    case 38:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        TodayWorkflowFragment todayWorkflowFragment = new TodayWorkflowFragment();
                                        mActivity.getSupportFragmentManager().
                                                beginTransaction()
                                                .add(R.id.top_fragment_container, todayWorkflowFragment, "TODAY ROUTE")
                                                .addToBackStack(null)
                                                .commit();
                                        break;
                                    }

                                    // The loop in the two stockman cases, 39 and 40, tests for
                                    // Start_Stockman_Fragment instead of StartFragment. These are
                                    // the entries added for access_level_id 12. This case opens
                                    // OrdersFragment tagged "ORDERS".
                                    case 39:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof Start_Stockman_Fragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        OrdersFragment ordersFragment = new OrdersFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().add(R.id.top_fragment_container, ordersFragment, "ORDERS").addToBackStack(null).commit();
                                        break;
                                    }
                                    // Opens ReceptionsFragment tagged "RECEPTION", with the same
                                    // Start_Stockman_Fragment test as case 39.
                                    case 40:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof Start_Stockman_Fragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        ReceptionsFragment receptionsFragment = new ReceptionsFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().add(R.id.top_fragment_container, receptionsFragment, "RECEPTION").addToBackStack(null).commit();
                                        break;
                                    }
                                    // Starts ActivityActivity rather than adding a fragment, so
                                    // the host's fragment back stack is left as it was.
                                    case 41:{
                                        startActivity(new Intent(mActivity, ActivityActivity.class));
                                        break;
                                    }
                                    // Opens ExpenseEditFragment with no arguments, tagged
                                    // "EXPENSES".
                                    case 42:{
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for(Fragment fr : list){
                                            if(!(fr instanceof StartFragment)){
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        ExpenseEditFragment editFragment = new ExpenseEditFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().add(R.id.top_fragment_container, editFragment, "EXPENSES").addToBackStack(null).commit();
                                        break;
                                    }
                                    // Tags 43 to 45 open PromotionSalesFragment, RecordsFragment
                                    // and ExpirationDatesFragment, each added with a back-stack
                                    // entry under its own tag.
                                    case 43: {
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for (Fragment fr : list) {
                                            if (!(fr instanceof StartFragment)) {
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        PromotionSalesFragment promotionSalesFragment = new PromotionSalesFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, promotionSalesFragment, "PROMOTION SALES").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    case 44: {
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for (Fragment fr : list) {
                                            if (!(fr instanceof StartFragment)) {
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        RecordsFragment recordsFragment = new RecordsFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, recordsFragment, "RECORDS").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    case 45: {
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for (Fragment fr : list) {
                                            if (!(fr instanceof StartFragment)) {
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        ExpirationDatesFragment fragment = new ExpirationDatesFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, fragment, "EXPIRATION DATES").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    // PickupsFragment here and QuantityCorrectionsFragment in case
                                    // 47 are built through their newInstance factories. The other
                                    // fragments in this switch use plain constructors.
                                    case 46: {
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for (Fragment fr : list) {
                                            if (!(fr instanceof StartFragment)) {
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        PickupsFragment fr = PickupsFragment.newInstance();

                                        mActivity.getSupportFragmentManager().beginTransaction().add(R.id.top_fragment_container, fr, "PICKUP").addToBackStack(null).commit();
                                        break;
                                    }
                                    case 47: {
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for (Fragment fr : list) {
                                            if (!(fr instanceof StartFragment)) {
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        QuantityCorrectionsFragment quantityCorrectionsFragment = QuantityCorrectionsFragment.newInstance();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, quantityCorrectionsFragment, "QUANTITY CORRECTIONS").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    // Tags 48 to 50 open RetailProductActivityFragment,
                                    // StoreAuditAddFragment and ApprovementAddFragment. Each is
                                    // added on top of top_fragment_container with a back-stack
                                    // entry.
                                    case 48: {
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for (Fragment fr : list) {
                                            if (!(fr instanceof StartFragment)) {
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        RetailProductActivityFragment retailProductActivityFragment = new RetailProductActivityFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, retailProductActivityFragment, "RETAIL PRODUCT ACTIVITY").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                    case 49: {
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for (Fragment fr : list) {
                                            if (!(fr instanceof StartFragment)) {
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        StoreAuditAddFragment fragment = new StoreAuditAddFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, fragment, "STORE AUDIT").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }

                                    case 50: {
                                        List<Fragment> list = mActivity.getSupportFragmentManager().getFragments();
                                        for (Fragment fr : list) {
                                            if (!(fr instanceof StartFragment)) {
                                                mActivity.getSupportFragmentManager().beginTransaction().remove(fr);
                                            }
                                        }
                                        ApprovementAddFragment fragment = new ApprovementAddFragment();
                                        mActivity.getSupportFragmentManager().beginTransaction().
                                                add(R.id.top_fragment_container, fragment, "APPROVEMENT").
                                                addToBackStack(null)
                                                .commit();
                                        break;
                                    }
                                }
                            }
                            catch (Exception ex) {
                                // Anything thrown while handling a tap and not caught by an inner
                                // handler is logged here as "createItems click". Examples are a
                                // null tag failing the unboxing cast, or a failed transaction. The
                                // dialog is usually already dismissed by this point.
                                optimus.AddError("createItems click", ex.getMessage(), ex);
                            }
                        }
                    });
                    // The tag set here is the value the click switch above reads and matches.
                    v.setTag(i.tag);
                    // Rows are added in the reversed order, so the first row added is the top one.
                    ll_container.addView(v);
                }
                // Posting the scroll 100 ms later lets it run after the newly added rows have been
                // laid out. FOCUS_DOWN then scrolls to the bottom, where the earliest appended
                // entries sit after the reverse.
                sv_container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sv_container.fullScroll(View.FOCUS_DOWN);
                    }
                }, 100);
            }
        }
        catch (Exception ex){
            optimus.AddError("createItems", ex.getMessage(), ex);
        }
    }
    /**
     * A menu entry. title is the text shown on its row, and tag is the int that the click switch
     * uses to pick the action.
     */
    private class item{
        public String title;
        public int tag;
        public item (String title, String icon, int tag){
            this.title = title;
            this.tag = tag;
        }
    }
}
