/*
 * Shows today's route as a full-screen dialog: one row per planned stop, plus counters for visits,
 * stops and the share of stops already visited. generate_list reads today's visits and the current
 * route on an io thread, adds an address to each route node, and hands one ObjectNode to a
 * main-thread consumer that rebuilds ll_container from scratch. The list is built once in
 * onViewCreated and again whenever RxBus delivers VISIT_STARTED, VISIT_COMPLETED or ORDER_SAVED.
 * Tapping a stop with no visit yet either opens ProcessesFragment or a popup that starts a visit,
 * an order, placement or price entry. These steps work through the shared optimus.getVisit() and
 * optimus.getOrder() state.
 */
package ba.optimus.fragments.routes;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.activities.visits.VisitActivity;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Reports;
import ba.optimus.data.DL_Routes;
import ba.optimus.data.DL_Visits;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePlacementAddFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePriceAddFragment;
import ba.optimus.fragments.deliveryplaces.PlacementAddFragment;
import ba.optimus.fragments.processes.ProcessesFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.models.Order;
import ba.optimus.models.Visit;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TodayWorkflowFragment extends BaseDialogFragment {


    /**
     * Holds one inflated row and one spacer per route node; cleared at the start of every rebuild
     * so repeated refreshes do not stack rows.
     */
    LinearLayout ll_container;
    /**
     * Formats epoch milliseconds as hour:minute in the device's default time zone, e.g. a start
     * time of 08:30 local shows as "08:30". Used only inside the main-thread consumer.
     */
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The FullScreen_Dialog style must be set here in onCreate, before the dialog is created,
        // or it has no effect.
        setStyle(STYLE_NORMAL, R.style.FullScreen_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.process_menu_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            ll_container = getView().findViewById(R.id.ll_container);

            // The empty placeholder starts visible and is hidden by the list consumer only once a
            // route with at least one node arrives, so a missing or empty route leaves it showing.
            getView().findViewById(R.id.no_data).setVisibility(View.VISIBLE);

            // Generate list
            generate_list();

            // Subscribes this fragment under key 0 so visit and order changes made in other
            // screens refresh the list.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(final Object stickyEvent) {
                    try{

                        // Events can arrive after the fragment is detached; returning here avoids
                        // touching getView() when there is no view.
                        if (!isAdded())
                            return;


                        EventData data = (EventData) stickyEvent;

                        // Only these three messages trigger a reload; any other EventData message
                        // is ignored.
                        if (data.message == "VISIT_STARTED"
                                || data.message == "VISIT_COMPLETED" || data.message == "ORDER_SAVED") {
                            generate_list();
                        }
                    }catch (Exception e) {
                        // A ClassCastException from a non-EventData event lands here and is only
                        // logged.
                        optimus.AddError("TodayWorkflowFragment onReceive", e.getMessage(), e);
                    }
                }
            });

        }catch (Exception e) {
            optimus.AddError("TodayWorkflowFragment", e.getMessage(), e);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Loads and renders today's route asynchronously. The database work runs in a Callable on
     * Schedulers.io() and the view work runs on the Android main thread, so the UI never blocks on
     * the queries. Each call rebuilds the whole list and does not diff against the previous one.
     */
    private void generate_list () {

        try{

            final java.util.concurrent.Callable<ObjectNode> call = new java.util.concurrent.Callable<ObjectNode>() {
                @Override
                public ObjectNode call() {

                    // The two counters are put first, so a failure later in the try block still
                    // returns an object with zero counts instead of an exception.
                    ObjectNode obj = JsonNodeFactory.instance.objectNode();
                    obj.put("count_locations", 0);
                    obj.put("count_visits", 0);

                    try {

                        // Start of today
                        Calendar cal = Calendar.getInstance();
                        // Builds the range [midnight today, midnight + 24 h) in local time, which
                        // is passed to DL_Visits.GET as start and end.
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);

                        Long start_Dt = cal.getTimeInMillis();

                        cal.add(Calendar.HOUR_OF_DAY, 24);
                        Long end_Dt = cal.getTimeInMillis();

                        // Today's visits
                        Cursor cur = DL_Visits.GET(start_Dt, end_Dt);
                        // The cursor is turned into JSON and closed right away, so no cursor
                        // outlives this background call.
                        ArrayNode visits = Common.cur2ArrayNode(cur);
                        cur.close();

                        // Get Route
                        ObjectNode json_route = DL_Routes.GET_Route_Current();

                        // Counts visits whose item_id matches a route node's delivery_place_id and
                        // whose option_id is 18, the same OptionID the click handlers assign when
                        // a delivery place is found.
                        int count_visits = 0;

                        if (json_route != null)
                            for (JsonNode visit : visits) {
                                for (JsonNode node : json_route.get("nodes")) {
                                    if (node.get("delivery_place_id").asLong() == visit.get("item_id").asLong() && visit.get("option_id").asInt() == 18) {
                                        count_visits++;
                                        // The break stops after the first matching node, so each
                                        // visit counts at most once. Two visits to the same stop
                                        // still count twice; for example, visits at A, A and B on
                                        // a route with nodes A and C give 2.
                                        break;
                                    }
                                }
                            }



                        // Generate Address
                        if (json_route != null)
                            for (JsonNode node : json_route.get("nodes")) {
                                // Adds an "address" field to each route node in place, resolved
                                // through two DL_Clients lookups and set to "" when no place is
                                // found. The row builder reads this field later.
                                DeliveryPlace place = DL_Clients.GET_BY_id(DL_Clients.GET_DeliveryPlace_id(node.get("delivery_place_id").asLong()));
                                ((ObjectNode)node).put("address", place != null ? place.Address : "");
                            }


                        // count_locations is the number of route nodes, or 0 when there is no
                        // route or it has no "nodes" array.
                        obj.put("count_locations", (json_route != null && json_route.has("nodes") ? json_route.get("nodes").size():0));
                        obj.put("count_successfully_visits", count_visits);
                        obj.put("count_visits", visits.size());
                        // When json_route is null, Jackson stores a NullNode under "route". The
                        // consumer therefore tests obj.get("route").isNull() and not a Java null.
                        obj.put("route", json_route);
                        obj.put("visits", visits);

                    }catch (Exception e) {
                        optimus.AddError("TodayWorkflowFragment call", e.getMessage(), e);
                    }

                    // Returned even after a caught error. An early failure yields only the two
                    // zero counters with no route or visits.
                    return obj;

                }
            };


            // fromCallable defers the query until subscription; subscribeOn moves it off the main
            // thread and observeOn brings the result back for view updates.
            Observable.fromCallable(call)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer<JsonNode>()
            {

                @Override
                public void accept(JsonNode obj) throws Exception {

                    try{

                        // Define Inflater
                        LayoutInflater lInflater = LayoutInflater.from(getActivity());
                        View view;

                        // Clears old rows first so a refresh from an RxBus event replaces the list
                        // instead of appending to it.
                        ll_container.removeAllViews();

                        ((TextView)getView().findViewById(R.id.tv_route_name)).setText(obj.path("route").path("name").asText());

                        // Hide empty placeholder
                        if (!obj.get("route").isNull() && obj.get("route").get("nodes").size() > 0)
                            getView().findViewById(R.id.no_data).setVisibility(View.GONE);


                        // Fills the summary boxes. Completion is visited stops × 100 / stops; for
                        // example, 3 visited of 4 stops gives 300 / 4 = 75, shown through
                        // GenerateFormat with " %". The division runs only when count_locations is
                        // above 0, so a zero count never reaches it.
                        if (obj.get("count_locations") != null)
                        {
                            ((TextView)getView().findViewById(R.id.tv_visits)).setText(obj.get("count_visits").asText());
                            ((TextView)getView().findViewById(R.id.tv_locations)).setText(obj.get("count_locations").asText());
                            if (obj.get("count_locations").asInt() > 0)
                                ((TextView)getView().findViewById(R.id.tv_completion)).setText(Common.GenerateFormat((double) obj.get("count_successfully_visits").asInt() * 100 / obj.get("count_locations").asInt()) + " %");
                        }

                        // Without a route only the summary stays; no rows are built.
                        if (obj.get("route").isNull())
                            return;


                        //Generate Items
                        for (int index = 0; index < obj.get("route").get("nodes").size(); index++)
                        {
                            ////Inflate route item
                            view = lInflater.inflate(R.layout.visit_menu_row, ll_container, false);
                            ((TextView)view.findViewById(R.id.tv_order_number)).setBackgroundResource(R.drawable.circle_gray_shape);

                            // Subtitle reads as "planned <HH:mm of start_time> for <duration>",
                            // using the node's start_time in epoch milliseconds and passing its
                            // duration value straight to convertDurationtoString.
                            String subtitle = getString(R.string.planed) + " " + tf.format(obj.get("route").get("nodes").get(index).get("start_time").asLong()) + " " + getString(R.string.for1) + " " +  Common.convertDurationtoString(obj.get("route").get("nodes").get(index).get("duration").asLong());

                            ((TextView)view.findViewById(R.id.tv_id)).setText(obj.get("route").get("nodes").get(index).get("name").asText());
                            ((TextView)view.findViewById(R.id.tv_client)).setText(obj.get("route").get("nodes").get(index).get("note").asText());
                            ((TextView)view.findViewById(R.id.tv_date)).setText(subtitle);
                            ((TextView)view.findViewById(R.id.tv_client)).setText(obj.get("route").get("nodes").get(index).get("address").asText());
                            ((TextView)view.findViewById(R.id.tv_order_number)).setText((index + 1) + "");


                            // Check if have visit
                            boolean have_visit = false;
                            // Finds the first today's visit to this stop, using the same
                            // delivery_place_id = item_id and option_id 18 match as the background
                            // count. Only that first visit fills the row.
                            for (int vind = 0; vind < obj.get("visits").size(); vind++)
                                if (obj.get("route").get("nodes").get(index).get("delivery_place_id").asLong() == obj.get("visits").get(vind).get("item_id").asLong()
                                        && obj.get("visits").get(vind).get("option_id").asInt() == 18 /*option_id*/) {

                                    have_visit = true;


                                    ((TextView)view.findViewById(R.id.tv_visit_time)).setText(tf.format(obj.get("visits").get(vind).get("start_dt").asLong()));
                                    ((TextView)view.findViewById(R.id.tv_visit_duration)).setText(Common.convertDurationtoString((obj.get("visits").get(vind).get("end_dt").asLong() - obj.get("visits").get(vind).get("start_dt").asLong()) / 1000));
                                    ((TextView)view.findViewById(R.id.tv_order_number)).setBackgroundResource(R.drawable.circle_green_shape);
                                    // Shows orders totalled by DL_Reports over the visit's start
                                    // and end time for this item_id, against the node's target.
                                    // For example, "<order_totals1> 120 <of> 500" when the target
                                    // is 500.
                                    String planed_order_total = getString(R.string.order_totals1) + " " + Common.GenerateFormat(DL_Reports.GetOrderTotals(obj.get("visits").get(vind).get("start_dt").asLong(), obj.get("visits").get(vind).get("end_dt").asLong(), 0L, obj.get("visits").get(vind).get("item_id").asLong(), 0L, "0", 0L)) + " " + getString(R.string.of) + " " + Common.GenerateFormat(obj.get("route").get("nodes").get(index).get("target").asDouble());
                                    ((TextView)view.findViewById(R.id.tv_order_total)).setText(planed_order_total);

                                    break;
                                }


                            //!have visit
                            if (!have_visit)
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {

                                        try{

                                            // Get obj
                                            final ObjectNode obj = (ObjectNode) v.getTag();


                                            // When USE_PROCESS is set, the stop opens
                                            // ProcessesFragment over main_fragment on the back
                                            // stack and the popup below is never built.
                                            if(optimus.getUser_2().USE_PROCESS) {
                                                final ProcessesFragment ficu = new ProcessesFragment();
                                                ficu.ClientID = obj.get("client_id").asLong();
                                                ficu.DeliveryPlaceID= obj.get("delivery_place_id").asLong();
                                                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_fragment, ficu, "PROCESSES").addToBackStack(null)
                                                        .commit();
                                                return;
                                            }

                                            // The popup is a plain full-screen Dialog with a
                                            // transparent background and no dimming, so the route
                                            // list stays visible behind it.
                                            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                                            dialog.setContentView(R.layout.process_popup);

                                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                                            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.process_select);
                                            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.what_functionality);
                                            ((TextView) dialog.findViewById(R.id.btn_visit)).setText(R.string.menu_new_visit);
                                            ((TextView) dialog.findViewById(R.id.btn_order)).setText(R.string.make_order);
                                            ((TextView) dialog.findViewById(R.id.btn_placement)).setText(R.string.product_placement);
                                            ((TextView) dialog.findViewById(R.id.btn_placement_delivery_place)).setText(R.string.dp_product_placement);
                                            ((TextView) dialog.findViewById(R.id.btn_price)).setText(R.string.product_price);
                                            ((TextView) dialog.findViewById(R.id.btn_client)).setText(R.string.client);

                                            // The client button is always shown. The order button
                                            // is hidden without ORDERS, and the placement and
                                            // price buttons are made visible only when the
                                            // matching currentUser flag is set.
                                            dialog.findViewById(R.id.btn_client).setVisibility(View.VISIBLE);

                                            //Check right for order
                                            if (!optimus.currentUser.ORDERS)
                                                dialog.findViewById(R.id.btn_order).setVisibility(View.GONE);

                                            //Product Placement
                                            if (optimus.currentUser.PRODUCT_PLACEMENT)
                                                dialog.findViewById(R.id.btn_placement_delivery_place).setVisibility(View.VISIBLE);
                                            //Product Placement MB
                                            if (optimus.currentUser.PLACEMENT)
                                                dialog.findViewById(R.id.btn_placement).setVisibility(View.VISIBLE);
                                            // Product Price
                                            if (optimus.currentUser.PRODUCT_PRICE)
                                                dialog.findViewById(R.id.btn_price).setVisibility(View.VISIBLE);


                                            dialog.findViewById(R.id.btn_visit).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    try{

                                                        // No active visit
                                                        if (optimus.getVisit() == null) {

                                                            optimus.setVisit(new Visit());

                                                            // Set value
                                                            optimus.getVisit().client = DL_Clients.GetByClientID(obj.get("client_id").asLong());
                                                            optimus.getVisit().delivery_place = DL_Clients.GetByDeliveryPlaceID(obj.get("delivery_place_id").asLong());
                                                            // The location lookup uses the negated
                                                            // delivery_place_id; for example, stop 25 queries
                                                            // location -25.
                                                            optimus.getVisit().location = DL_Clients.GET_Location_ByID((obj.get("delivery_place_id").asLong() * -1));

                                                            // The three checks run in order and each overwrites
                                                            // ItemID and OptionID, so the last non-null wins:
                                                            // location (31) over delivery place (18) over client
                                                            // (38). For example, a found client and delivery
                                                            // place with no location gives the DeliveryPlaceID
                                                            // with 18.
                                                            if (optimus.getVisit().client != null) {
                                                                optimus.getVisit().ItemID = optimus.getVisit().client.ClientID;
                                                                optimus.getVisit().OptionID = 38;
                                                            }

                                                            if (optimus.getVisit().delivery_place != null) {
                                                                optimus.getVisit().ItemID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                                                                optimus.getVisit().OptionID = 18;
                                                            }

                                                            if (optimus.getVisit().location != null) {
                                                                optimus.getVisit().ItemID = optimus.getVisit().location.LocationID;
                                                                optimus.getVisit().OptionID = 31;
                                                            }

                                                            Intent ac = new Intent(getActivity(), VisitActivity.class);
                                                            // VisitActivity is started only after optimus holds
                                                            // the filled Visit.
                                                            startActivity(ac);

                                                            dialog.dismiss();

                                                        } else {
                                                            Notifications.showNotification(getActivity(), "", getString(R.string.visitStarted), 0);
                                                        }

                                                    }catch (Exception e) {
                                                        optimus.AddError("TodayWorkflowFragment", e.getMessage(), e);
                                                    }

                                                }
                                            });

                                            dialog.findViewById(R.id.btn_order).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    try{

                                                        // No active order
                                                        if (optimus.getOrder() == null) {

                                                            // Blocks new orders when AccessLevelID_MB is -1, or
                                                            // when it is set but ORDERS is false, and shows a
                                                            // warning instead.
                                                            if(optimus.getUser_2().AccessLevelID_MB == -1 || (optimus.getUser_2().AccessLevelID_MB > -1 && optimus.getUser_2().ORDERS == false)) {
                                                                Notifications.showNotification(getActivity(), "", getString(R.string.not_have_access_warning_order), 2);
                                                                return;
                                                            }

                                                            // A fresh order from Order.create_new_order becomes
                                                            // the shared current order. The checks below give
                                                            // the delivery place (18) priority over the client
                                                            // (38).
                                                            optimus.setOrder(Order.create_new_order());

                                                            optimus.getOrder().client = DL_Clients.GetByClientID(obj.get("client_id").asLong());
                                                            optimus.getOrder().delivery_place = DL_Clients.GetByDeliveryPlaceID(obj.get("delivery_place_id").asLong());

                                                            if (optimus.getOrder().client != null) {
                                                                optimus.getOrder().ItemID = optimus.getOrder().client.ClientID;
                                                                optimus.getOrder().OptionID = 38;
                                                            }

                                                            if (optimus.getOrder().delivery_place != null) {
                                                                optimus.getOrder().ItemID = optimus.getOrder().delivery_place.DeliveryPlaceID;
                                                                optimus.getOrder().OptionID = 18;
                                                            }

                                                            // Stores the filled order again through the setter
                                                            // before OrderActivity reads it.
                                                            optimus.setOrder(optimus.getOrder());

                                                            Intent ac = new Intent(getActivity(), OrderActivity.class);
                                                            startActivity(ac);

                                                            dialog.dismiss();

                                                        } else {
                                                            // An order is already in progress, so no new one is
                                                            // created and the user is notified.
                                                            Notifications.showNotification(getActivity(), "", getString(R.string.created_order), 2);
                                                        }

                                                    }catch (Exception e) {
                                                        optimus.AddError("TodayWorkflowFragment", e.getMessage(), e);
                                                    }

                                                }
                                            });



                                            dialog.findViewById(R.id.btn_client).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    try{

                                                        Intent intent = new Intent(getContext(), ClientActivity.class);
                                                        intent.putExtra("SELECTED_TAB", 0);
                                                        intent.putExtra("ID", obj.get("client_id").asLong());
                                                        // ClientActivity receives both the client id under
                                                        // "ID" and the value DL_Clients.GET_id returns for
                                                        // it under "_id", and opens on tab 0.
                                                        intent.putExtra("_id",  DL_Clients.GET_id(obj.get("client_id").asLong()));
                                                        startActivity(intent);

                                                    }catch (Exception e) {
                                                        optimus.AddError("TodayWorkflowFragment", e.getMessage(), e);
                                                    }

                                                }
                                            });



                                            dialog.findViewById(R.id.btn_placement_delivery_place).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    try{

                                                        // With no active visit, placement entry first opens
                                                        // an implicit visit stamped with the current time
                                                        // and tied to this stop's delivery place. With the
                                                        // visit in place, the placement dialog then shows.
                                                        if (optimus.getVisit() == null) {

                                                            optimus.setVisit(new Visit());
                                                            optimus.getVisit().startDT = System.currentTimeMillis();

                                                            // Set value
                                                            optimus.getVisit().client = DL_Clients.GetByClientID(obj.get("client_id").asLong());
                                                            optimus.getVisit().delivery_place = DL_Clients.GetByDeliveryPlaceID(obj.get("delivery_place_id").asLong());

                                                            if (optimus.getVisit().delivery_place != null) {
                                                                optimus.getVisit().ItemID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                                                                optimus.getVisit().OptionID = 18;
                                                            }

                                                            DeliveryPlacePlacementAddFragment dpcaf = DeliveryPlacePlacementAddFragment.newInstance();
                                                            dpcaf.activity = (AppCompatActivity) getActivity();

                                                            dpcaf.show(getFragmentManager(), "deliveryPlacePlacementAddFragment");

                                                            dialog.dismiss();

                                                        } else {

                                                            //Placement
                                                            if (optimus.getVisit().OptionID == 18 && optimus.getVisit().ItemID == obj.get("delivery_place_id").asLong()) {
                                                                DeliveryPlacePlacementAddFragment dpcaf = DeliveryPlacePlacementAddFragment.newInstance();

                                                                dpcaf.activity = (AppCompatActivity) getActivity();

                                                                dpcaf.show(getFragmentManager(), "deliveryPlacePlacementAddFragment");

                                                                dialog.dismiss();
                                                            } else {
                                                                Notifications.showNotification(getActivity(), "", getString(R.string.visitStarted), 0);
                                                            }

                                                        }

                                                    }catch (Exception e) {
                                                        optimus.AddError("TodayWorkflowFragment", e.getMessage(), e);
                                                    }

                                                }
                                            });


                                            dialog.findViewById(R.id.btn_placement).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    try{

                                                        // Same rule as the delivery-place placement button:
                                                        // create a visit for this stop when none exists,
                                                        // otherwise require the active visit to be for this
                                                        // delivery place.
                                                        if (optimus.getVisit() == null) {

                                                            optimus.setVisit(new Visit());
                                                            optimus.getVisit().startDT = System.currentTimeMillis();

                                                            // Set value
                                                            optimus.getVisit().client = DL_Clients.GetByClientID(obj.get("client_id").asLong());
                                                            optimus.getVisit().delivery_place = DL_Clients.GetByDeliveryPlaceID(obj.get("delivery_place_id").asLong());

                                                            if (optimus.getVisit().delivery_place != null) {
                                                                optimus.getVisit().ItemID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                                                                optimus.getVisit().OptionID = 18;
                                                            }

                                                            PlacementAddFragment pcaf = PlacementAddFragment.newInstance();
                                                            pcaf.activity = (AppCompatActivity) getActivity();

                                                            pcaf.show(getFragmentManager(), "placementAddFragment");

                                                            dialog.dismiss();

                                                        } else {
                                                            //Placement
                                                            if (optimus.getVisit().OptionID == 18 && optimus.getVisit().ItemID == obj.get("delivery_place_id").asLong()) {
                                                                PlacementAddFragment pcaf = PlacementAddFragment.newInstance();

                                                                pcaf.activity = (AppCompatActivity) getActivity();

                                                                pcaf.show(getFragmentManager(), "placementAddFragment");

                                                                dialog.dismiss();
                                                            } else {
                                                                Notifications.showNotification(getActivity(), "", getString(R.string.visitStarted), 0);
                                                            }

                                                        }
                                                    }catch (Exception e) {
                                                        optimus.AddError("TodayWorkflowFragment", e.getMessage(), e);
                                                    }
                                                }
                                            });


                                            dialog.findViewById(R.id.btn_price).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    try{

                                                        // Price entry follows the same flow: start a visit
                                                        // for this stop if none is active, or reuse the
                                                        // active one only when it matches this delivery
                                                        // place.
                                                        if (optimus.getVisit() == null) {

                                                            optimus.setVisit(new Visit());
                                                            optimus.getVisit().startDT = System.currentTimeMillis();


                                                            // Set value
                                                            optimus.getVisit().client = DL_Clients.GetByClientID(obj.get("client_id").asLong());
                                                            optimus.getVisit().delivery_place = DL_Clients.GetByDeliveryPlaceID(obj.get("delivery_place_id").asLong());

                                                            if (optimus.getVisit().delivery_place != null) {
                                                                optimus.getVisit().ItemID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                                                                optimus.getVisit().OptionID = 18;
                                                            }

                                                            DeliveryPlacePriceAddFragment dppaf = DeliveryPlacePriceAddFragment.newInstance();
                                                            dppaf.activity = (AppCompatActivity) getActivity();

                                                            dppaf.show(getFragmentManager(), "deliveryPlacePriceAddFragment");

                                                            dialog.dismiss();

                                                        } else {


                                                            // Price for the visit's delivery place
                                                            if (optimus.getVisit().OptionID == 18 && optimus.getVisit().ItemID == obj.get("delivery_place_id").asLong()) {
                                                                DeliveryPlacePriceAddFragment dppaf = DeliveryPlacePriceAddFragment.newInstance();
                                                                dppaf.activity = (AppCompatActivity) getActivity();

                                                                dppaf.show(getFragmentManager(), "deliveryPlacePriceAddFragment");

                                                                dialog.dismiss();
                                                            } else {
                                                                Notifications.showNotification(getActivity(), "", getString(R.string.visitStarted), 0);
                                                            }

                                                        }

                                                    }catch (Exception e) {
                                                        optimus.AddError("TodayWorkflowFragment", e.getMessage(), e);
                                                    }
                                                }
                                            });


                                            // The dialog shows only after every button's
                                            // visibility and listener is set.
                                            dialog.show();

                                        }catch (Exception e) {
                                            optimus.AddError("TodayWorkflowFragment", e.getMessage(), e);
                                        }

                                    }
                                });








                            // The tag carries the route node, including the added address, to the
                            // click handler above.
                            view.setTag(obj.get("route").get("nodes").get(index));
                            ll_container.addView(view);

                            //Add Space
                            View space = lInflater.inflate(R.layout.two_space_small, ll_container, false);
                            ll_container.addView(space);

                        }
                    }catch (Exception e) {
                        optimus.AddError("TodayWorkflowFragment", e.getMessage(), e);
                    }
                }
            }, new io.reactivex.functions.Consumer<java.lang.Throwable>() {
                @Override
                public void accept(java.lang.Throwable throwable) throws Exception {

                        // Errors from the Observable chain itself are logged by message only; the
                        // list is left as it was before this refresh.
                        Exception e = new Exception(throwable.getMessage());
                        optimus.AddError("TodayWorkflowFragment Throwable", e.getMessage(), e);
                }
            });

        }catch (Exception e) {
            optimus.AddError("TodayWorkflowFragment", e.getMessage(), e);
        }
    }



}
