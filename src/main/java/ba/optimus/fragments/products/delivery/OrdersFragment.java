/*
 * Lists the orders of one day for a chosen host, taken from stored route data. The user picks a
 * host from a dialog built from the current user's shared hosts, and a date from a date picker.
 * Each choice stores its id or its millis in the matching label's tag and calls getData. getData
 * queries DL_Routes.GET_ORDERS with both tags and flattens the Orders of each route whose latest
 * log entry has Status 1 into summary nodes for the adapter. An RxBus subscription reloads when
 * "DISPATCH_UPDATED" arrives; until a host is picked, lit_host has no tag and getData passes a
 * null host id.
 */
package ba.optimus.fragments.products.delivery;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.Products.delivery.OrdersAdapter;
import ba.optimus.data.DL_Routes;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OrdersFragment extends BaseFragment {
    ListView list;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView lit_date;
    TextView lit_host;
    /**
     * Day.month.year format used for the date label.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    OrdersAdapter mAdapter;
    /**
     * Replaced by a new array on every getData call and swapped into the adapter.
     */
    ArrayNode nodes;
    Calendar calendar;
    Dialog dialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dispatch_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            //HOST
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_host_select);
            dialog.setCancelable(true);

            LayoutInflater _inflater = LayoutInflater.from(getActivity());
            LinearLayout lay = dialog.findViewById(R.id.ll_container);
            lay.removeAllViews();

            // Add the user's hosts to the dialog
            if (optimus.getUser_2().data != null && optimus.getUser_2().data.get("shared").get("hosts") != null) {
                for (int i = 0; i < optimus.getUser_2().data.get("shared").get("hosts").size(); i++) {
                    View v = _inflater.inflate(R.layout.item_list_row, lay, false);

                    String hostname = optimus.getUser_2().data.get("shared").get("hosts").get(i).get("name").asText();
                    TextView txt_host = v.findViewById(R.id.lit_text);
                    txt_host.setText(hostname.toUpperCase());

                    // Sets the one-letter avatar only for a non-empty name, which avoids substring
                    // failing on an empty string.
                    if (hostname.length() > 0) {
                        TextView txt_order = v.findViewById(R.id.lit_avatar);
                        txt_order.setText(hostname.substring(0, 1));
                    }

                    // The whole host node is kept as the tag, because the click reads both "name"
                    // and "id" from it.
                    v.setTag(optimus.getUser_2().data.get("shared").get("hosts").get(i));

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // lit_host is assigned further down in this method; this click can
                                // only run after that assignment.
                                lit_host.setText(((JsonNode) v.getTag()).get("name").asText().toUpperCase());
                                lit_host.setTag(((JsonNode) v.getTag()).get("id").asLong());
                                // The host id tag is set before getData, because getData reads it.
                                getData();
                                dialog.dismiss();
                            } catch (Exception ex) {
                                optimus.AddError("OsmMapFragment", ex.getMessage(), ex);
                            }
                        }
                    });
                    lay.addView(v);
                    lay.addView(_inflater.inflate(R.layout.row_separator, lay, false));
                }
            }
            swipeRefreshLayout = getView().findViewById(R.id.activity_main_swipe_refresh_layout);
            swipeRefreshLayout.setEnabled(false);

            nodes = JsonNodeFactory.instance.arrayNode();
            mAdapter = new OrdersAdapter(getActivity(), nodes, this);
            // Time is truncated to midnight so the date tag holds start-of-day millis.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            list = getView().findViewById(R.id.list);
            list.setAdapter(mAdapter);
            list.setDivider(new ColorDrawable(Color.TRANSPARENT));
            list.setClipToPadding(false);
            list.setDividerHeight(5);

            lit_date = getView().findViewById(R.id.lit_date);
            //Set current date
            lit_date.setText(df.format(calendar.getTimeInMillis()));
            // The tag holds the date as a long, read back by the date click and by getData.
            lit_date.setTag(calendar.getTimeInMillis());
            lit_host = getView().findViewById(R.id.lit_host);

            lit_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The calendar is reset from the tag, so the picker opens on the date
                    // currently shown.
                    calendar.setTimeInMillis(((long) v.getTag()));
                    DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            // Time fields are zeroed again so the tag keeps the same start-of-day
                            // form as the initial value.
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            lit_date.setText(df.format(calendar.getTimeInMillis()));
                            lit_date.setTag(calendar.getTimeInMillis());
                            getData();
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), "");
                }
            });

            lit_host.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                }
            });

            RxBus.subscribe(0, this, new Consumer<Object>() {
                public void accept(Object event) {
                    try {
                        // Skips the reload when the fragment is no longer attached.
                        if (!isAdded()) return;

                        // Reloads after OrderFragment reports a delivery through the
                        // "DISPATCH_UPDATED" message.
                        if (((EventData) event).message == "DISPATCH_UPDATED") {
                            getData();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("OrdersFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("OrdersFragment", ex.getMessage(), ex);
        }
    }

    public void getData() {
        try {
            // Both tags are read as Long; the host tag is null until a host has been picked.
            Cursor cursor = DL_Routes.GET_ORDERS((Long) lit_host.getTag(), (Long) lit_date.getTag());
            nodes = JsonNodeFactory.instance.arrayNode();

            if (cursor != null) {
                try {
                while (cursor.moveToNext()) {
                    // Each row's "data" column holds JSON with a "log" array, and only its last
                    // entry is looked at.
                    ArrayNode newnodes = (ArrayNode) optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("data"))).get("log");

                    // The route is used only when its latest log entry has Status 1; earlier
                    // entries are ignored, so statuses [1, 1, 2] skip the route.
                    if (newnodes.get(newnodes.size() - 1).get("Status").asInt() == 1) {
                        for (JsonNode log : newnodes.get(newnodes.size() - 1).get("Orders")) {
                            ObjectNode node = JsonNodeFactory.instance.objectNode();
                            // Each summary node joins the route id with the order's id, client and
                            // place names, item count and full order JSON; an order with 4 Items
                            // gets items_count 4.
                            node.put("route_id", cursor.getLong(cursor.getColumnIndex("route_id")));
                            node.put("order_id", log.get("OrderID"));
                            node.put("client_name", log.get("ClientName"));
                            node.put("delivery_place_name", log.get("DeliveryPlaceName"));
                            node.put("items_count", log.get("Items").size());
                            node.put("order", log);

                            nodes.add(node);
                        }
                    }
                }
                } finally {
                    // The finally block closes the cursor even when parsing a row throws.
                    cursor.close();
                }
            }

            // With a null cursor the adapter receives an empty array, so the list is cleared.
            mAdapter.swapItems(nodes);
        } catch (Exception ex) {
            optimus.AddError("OrdersFragment getData", ex.getMessage(), ex);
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
}
