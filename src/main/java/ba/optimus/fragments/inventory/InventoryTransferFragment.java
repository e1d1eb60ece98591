/*
 * Lets the user move one inventory resource from a source location to a destination location, then
 * posts that move to the server. onViewCreated wires the views and fixes the six destination
 * kinds. It then calls bindData, which fetches the resource's name, type, source kinds and
 * locations on an IO thread, and bindDestinationItems, which fills destination suggestions from
 * DL_Additional. Picking a source kind filters the locations. Picking a source location loads its
 * log entries into either a serial spinner (type 0) or a quantity limit (type 1), and the header
 * next button runs inventoryTransfer. The fields resource_type_id, source_items_node,
 * resource_items_node and max_total, plus the two text-box tags, carry state between these steps,
 * so a transfer needs bindData's answer and both items picked from their lists.
 */
package ba.optimus.fragments.inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.adapters.JsonNodeAdapter;
import ba.optimus.data.DL_Additional;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class InventoryTransferFragment extends BaseFragment {

    Spinner sp_source_option;
    Spinner sp_destination_option;
    Spinner sp_resource_item;
    AutoCompleteTextView txb_source_item;
    AutoCompleteTextView txb_destination_item;
    EditText et_note;
    EditText et_reference;
    EditText et_quantity;
    LinearLayout ll_resource_item;
    LinearLayout ll_quantity;
    TextView lit_header_title;
    TextView lit_quantity_total;
    SpinnerAdapter adapter_source_options;
    SpinnerAdapter adapter_destination_options;
    SpinnerAdapter adapter_resource_items;
    JsonNodeAdapter mAdapterSourceItems;
    JsonNodeAdapter mAdapterDestinationItems;
    /**
     * Parallel to the source spinner rows: the selected spinner position indexes this array to get
     * the chosen kind's id and name, both for filtering and for the posted payload.
     */
    SpinnerItem[] source_options;
    SpinnerItem[] destination_options;
    /**
     * Each entry's id is its own index, so a spinner position also indexes resource_items_node.
     */
    SpinnerItem[] resource_items;
    /**
     * The server's 'locations' array; entries are read for option_id, item_id, item_name,
     * total_quantity_available and a 'log' array.
     */
    JsonNode source_items_node;
    /**
     * The 'log' array of the picked source location; entries supply name and serial_number for the
     * spinner and a 'raw' JSON string that is parsed and extended on transfer.
     */
    JsonNode resource_items_node;
    Long resource_id;
    /**
     * Set from the server's resource_type: 0 transfers single pieces chosen by serial with a
     * quantity of 1, while 1 transfers a typed quantity bounded by max_total.
     */
    Long resource_type_id;
    /**
     * Quantity available at the picked source location, the upper bound checked in
     * inventoryTransfer; stays 0 until a source item is picked.
     */
    Double max_total = 0d;
    /**
     * Blocks a second POST while one is in flight; it is set just before subscribing and cleared
     * in both the error and the completion callback.
     */
    boolean transfer_running = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_inventory_transfer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Bundle.getLong returns 0 for a missing key, so a bundle without ResourceID yields 0;
            // without any arguments resource_id stays null.
            if(getArguments() != null)
                resource_id = getArguments().getLong("ResourceID");

            sp_source_option = view.findViewById(R.id.sp_source_option);
            sp_destination_option = view.findViewById(R.id.sp_destination_option);
            sp_resource_item = view.findViewById(R.id.sp_resource_item);
            txb_source_item = view.findViewById(R.id.txb_source_item);
            txb_destination_item = view.findViewById(R.id.txb_destination_item);
            lit_header_title = view.findViewById(R.id.lit_header_title);
            lit_quantity_total = view.findViewById(R.id.lit_quantity_total);
            ll_quantity = view.findViewById(R.id.ll_quantity);
            ll_resource_item = view.findViewById(R.id.ll_resource_item);
            et_quantity = view.findViewById(R.id.et_quantity);
            et_reference = view.findViewById(R.id.et_reference);
            et_note = view.findViewById(R.id.et_note);

            // The header's back arrow is hidden and its next arrow becomes the submit button for
            // the whole form.
            getView().findViewById(R.id.it_header_back).setVisibility(View.GONE);
            getView().findViewById(R.id.it_header_next).setVisibility(View.VISIBLE);

            getView().findViewById(R.id.it_header_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inventoryTransfer();
                }
            });

            // Bind static data
            destination_options = new SpinnerItem[6];
            // The array order is the spinner order, so the first entry is the default destination
            // kind that bindDestinationItems binds at the end of onViewCreated; each id is both
            // the kind passed to DL_Additional and the destination option_id sent to the server.
            destination_options[0] = new SpinnerItem(35L, getString(R.string.string_project).toUpperCase());
            destination_options[1] = new SpinnerItem(3L, getString(R.string.string_stock).toUpperCase());
            destination_options[2] = new SpinnerItem(61L, getString(R.string.string_asset).toUpperCase());
            destination_options[3] = new SpinnerItem(38L, getString(R.string.string_driver).toUpperCase());
            destination_options[4] = new SpinnerItem(18L, getString(R.string.string_tool).toUpperCase());
            destination_options[5] = new SpinnerItem(31L, getString(R.string.string_supplier).toUpperCase());
            adapter_destination_options = new SpinnerAdapter(getActivity(), R.layout.item_spinner_default, destination_options);
            sp_destination_option.setAdapter(adapter_destination_options);

            // The listener is registered in a posted Runnable, so it is added only after the
            // current message; the initial destination list comes from the direct
            // bindDestinationItems call below, not from this listener.
            sp_destination_option.post(new Runnable() {
                public void run() {
                    sp_destination_option.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            bindDestinationItems();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            });

            // Starts with an empty array so the box has an adapter before bindData answers;
            // bindSourceItems later replaces it with the filtered list.
            mAdapterSourceItems = new JsonNodeAdapter(getActivity(), R.layout.item_autocomplete, JsonNodeFactory.instance.arrayNode());
            txb_source_item.setAdapter(mAdapterSourceItems);
            txb_source_item.setThreshold(0);
            txb_source_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The picked row's id becomes the box's tag, which inventoryTransfer reads as
                    // the selected source item; the bind methods reset it to 0, meaning nothing
                    // picked.
                    Long source_id = (Long) parent.getAdapter().getItemId(position);
                    txb_source_item.setTag(source_id);
                    // Searches the full locations array for the entry whose item_id equals the
                    // picked id, e.g. picking id 42 selects the entry with item_id 42 and takes
                    // its log.
                    for (JsonNode source_item : source_items_node) {
                        if(source_item.get("item_id").asLong() == source_id) {
                            resource_items_node = source_item.get("log");

                            // Type 0 fills the serial spinner from the log, type 1 instead records
                            // the available total shown beside the quantity box.
                            if(resource_type_id == 0)
                                bindResourceItems();

                            if(resource_type_id == 1) {
                                max_total = source_item.get("total_quantity_available").asDouble();
                                bindQuantityTotal();
                            }
                            break;
                        }
                    }
                }
            });

            mAdapterDestinationItems = new JsonNodeAdapter(getActivity(), R.layout.item_autocomplete, JsonNodeFactory.instance.arrayNode());
            txb_destination_item.setAdapter(mAdapterDestinationItems);
            txb_destination_item.setThreshold(0);
            txb_destination_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Same scheme as the source box: the picked id is stored as the tag that
                    // inventoryTransfer validates and posts.
                    Long source_id = (Long) parent.getAdapter().getItemId(position);
                    txb_destination_item.setTag(source_id);
                }
            });

            // Source data arrives asynchronously from the server, while destination suggestions
            // are bound at once for the default destination kind.
            bindData();
            bindDestinationItems();

        } catch (Exception e) {
            optimus.AddError("InventoryTransferFragment", e.getMessage(), e);
        }
    }

    private void bindData() {
        try {
            // Without a network the screen keeps only the static destination list, and no source
            // data is requested.
            if(!Common.isNetworkAvailable()) {
                Notifications.showNotification(getActivity(), "", getString(R.string.string_internet_connection_not_available), 1);
                return;
            }
            // The loading indicator is hidden again by either the completion or the error callback
            // below.
            Notifications.showLoading(getActivity());
            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call()  {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("AccountID", optimus.getUser_2().account_id);
                        data.put("UserID", optimus.getUser_2().id);
                        data.put("ResourceID", resource_id);
                        // Runs on an IO thread through subscribeOn; the response text is parsed
                        // into a tree whose 'status_code' and 'obj' fields are read on the main
                        // thread.
                        return optimus.mapperTemp.readTree(new CustomHttpClient().post(optimus.URL + "inventory/GET_Resource_Transfer_Data", data.toString()));
                    } catch (Exception e) {
                        optimus.AddError("InventoryTransferFragment call", e.getMessage(), e);
                    }
                    // RxJava 2 does not accept null from fromCallable, so a failed request reaches
                    // the error consumer, which logs it and hides the loading indicator.
                    return null;
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>() {
                        @Override
                        public void accept(JsonNode root) {
                            try {
                                // The answer can arrive after the user has left the screen; the
                                // view and resource calls below need an attached fragment.
                                if(!isAdded()) return;
                                if(root == null) return;
                                // A status other than 200, or an empty obj below, leaves the form
                                // unbound without a message.
                                if(root.get("status_code").asInt() != 200) return;

                                JsonNode object = root.get("obj");

                                if(object.size() > 0) {
                                    lit_header_title.setText(object.get("resource_name").asText());
                                    resource_type_id = object.get("resource_type").asLong();

                                    source_items_node = object.get("locations");

                                    // Type 0 shows the serial spinner and hides the quantity row;
                                    // any other type shows the quantity row instead.
                                    if(resource_type_id == 0) {
                                        ll_resource_item.setVisibility(View.VISIBLE);
                                        ll_quantity.setVisibility(View.GONE);
                                    } else {
                                        ll_resource_item.setVisibility(View.GONE);
                                        ll_quantity.setVisibility(View.VISIBLE);
                                    }

                                    // Each kind's name is resolved with getIdentifier as a string
                                    // resource of this package and shown upper-cased; a name with
                                    // no such resource makes getString throw, ending the bind in
                                    // the catch below.
                                    source_options = new SpinnerItem[object.get("types").size()];
                                    int index = 0;
                                    for (JsonNode option : object.get("types")) {
                                        source_options[index] = new SpinnerItem(option.get("id").asLong(), getString(getResources().getIdentifier(option.get("name").asText(), "string", getActivity().getPackageName())).toUpperCase());
                                        index++;
                                    }
                                    adapter_source_options = new SpinnerAdapter(getActivity(), R.layout.item_autocomplete, source_options);
                                    sp_source_option.setAdapter(adapter_source_options);

                                    // Same posted registration as for the destination spinner, so
                                    // the first filtering comes from the direct bindSourceItems
                                    // call below rather than from the listener.
                                    sp_source_option.post(new Runnable() {
                                        public void run() {
                                            sp_source_option.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    bindSourceItems(source_items_node);
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {

                                                }
                                            });
                                        }
                                    });

                                    bindSourceItems(source_items_node);
                                }
                            } catch (Exception e) {
                                optimus.AddError("InventoryTransferFragment onNext", e.getMessage(), e);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) {
                            Exception error = new Exception(e.getMessage());
                            optimus.AddError("InventoryTransferFragment", error.getMessage(), error);
                            try {
                                Notifications.hideLoading(getActivity());
                            } catch (Exception ex) {
                                optimus.AddError("InventoryTransferFragment", ex.getMessage(), ex);
                            }
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            try {
                                Notifications.hideLoading(getActivity());
                            } catch (Exception e) {
                                optimus.AddError("InventoryTransferFragment", e.getMessage(), e);
                            }
                        }
                    });
        } catch (Exception e) {
            optimus.AddError("InventoryTransferFragment bindData", e.getMessage(), e);
        }
    }

    private void bindDestinationItems() {
        try {
            // The destination kind id is taken from the selected spinner position and converted
            // through its string form to int; the returned node is cast to ArrayNode, so a
            // non-array result ends in the catch.
            JsonNode temp = DL_Additional.GET_DestinationItems(Integer.parseInt(destination_options[sp_destination_option.getSelectedItemPosition()].getId().toString()));
            txb_destination_item.setText("");
            // Clearing the text and resetting the tag to 0 forces a new pick after each change of
            // kind, so inventoryTransfer rejects a destination from the previous list.
            txb_destination_item.setTag(0);
            mAdapterDestinationItems = new JsonNodeAdapter(getActivity(), R.layout.item_autocomplete, (ArrayNode) temp);
            txb_destination_item.setAdapter(mAdapterDestinationItems);
            txb_destination_item.setThreshold(1);
        } catch (Exception e) {
            optimus.AddError("InventoryTransferFragment bindDestinationItems", e.getMessage(), e);
        }
    }

    private void bindSourceItems(JsonNode source_items) {
        try {
            // The selected position indexes source_options, so this needs bindData to have built
            // that array first.
            Long option_id = source_options[sp_source_option.getSelectedItemPosition()].getId();

            ArrayNode temp = JsonNodeFactory.instance.arrayNode();
            for(JsonNode item : source_items) {
                // Keeps only locations of the selected source kind, e.g. with kind 3 selected an
                // entry whose option_id is 5 is left out.
                if(item.get("option_id").asLong() == option_id) {
                    ObjectNode object = JsonNodeFactory.instance.objectNode();
                    object.put("item_id", item.get("item_id").asInt());
                    object.put("item_name", item.get("item_name").asText());
                    // asLong truncates a fractional total, e.g. 7.5 is listed as 7; the exact
                    // value is read again from source_items_node when an item is picked.
                    object.put("item_quantity", item.get("total_quantity_available").asLong());
                    temp.add(object);
                }
            }
            txb_source_item.setText("");
            // Resetting the tag to 0 means a source picked under another kind no longer passes
            // validation.
            txb_source_item.setTag(0);
            mAdapterSourceItems = new JsonNodeAdapter(getActivity(), R.layout.item_autocomplete, temp);
            txb_source_item.setAdapter(mAdapterSourceItems);
            txb_source_item.setThreshold(1);
        } catch (Exception e) {
            optimus.AddError("InventoryTransferFragment bindSourceItems", e.getMessage(), e);
        }
    }

    private void bindResourceItems() {
        try {
            Long.parseLong(txb_destination_item.getTag().toString());

            int index = 0;
            // The array length follows the log's size, so an empty log gives an empty spinner.
            resource_items = new SpinnerItem[resource_items_node.size()];
            for (JsonNode resource_item : resource_items_node) {
                // The index serves as the id, so spinner position n maps back to log entry n when
                // inventoryTransfer reads the chosen piece.
                resource_items[index] = new SpinnerItem((long)index, resource_item.get("name").asText().toUpperCase(), resource_item.get("serial_number").asText().toUpperCase());
                index++;
            }

            adapter_resource_items = new SpinnerAdapter(getActivity(), R.layout.item_autocomplete, resource_items);
            sp_resource_item.setAdapter(adapter_resource_items);

        } catch (Exception e) {
            optimus.AddError("InventoryTransferFragment bindResourceItems", e.getMessage(), e);
        }
    }

    private void bindQuantityTotal() {
        try {
            // Shows the bound as a slash followed by Common.GenerateFormat of max_total, beside
            // the quantity box.
            lit_quantity_total.setText("/" + Common.GenerateFormat(max_total));
        } catch (Exception e) {
            optimus.AddError("InventoryTransferFragment bindQuantityTotal", e.getMessage(), e);
        }
    }

    private void inventoryTransfer() {
        try {
            // A tag of 0 means the user has not picked from the suggestion list; typed text alone
            // leaves the tag at 0.
            if(Integer.parseInt(txb_source_item.getTag().toString()) == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.string_source_item_not_selected), 2);
                return;
            }
            if(Integer.parseInt(txb_destination_item.getTag().toString()) == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.string_destination_item_not_selected), 2);
                return;
            }
            // Reference and note are both required and are copied into both transaction entries.
            if(et_reference.getText().toString().trim().equals("")) {
                Notifications.showNotification(getActivity(), "", getString(R.string.string_field_reference_mandatory), 2);
                return;
            }
            if(et_note.getText().toString().trim().equals("")) {
                Notifications.showNotification(getActivity(), "", getString(R.string.string_field_note_mandatory), 2);
                return;
            }
            // Only quantity resources check the typed amount, e.g. with max_total 12.5 the values
            // 0 and 15 are rejected and 5 is accepted; text that is not a number makes parseDouble
            // throw into the outer catch.
            if(resource_type_id == 1) {
                double entered_quantity = Double.parseDouble(et_quantity.getText().toString().trim());
                if(entered_quantity <= 0) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.invalid_quantity), 2);
                    return;
                }
                if(entered_quantity > max_total) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.string_explanation_transferred_quantity_exceeded), 2);
                    return;
                }
            }

            if (!Common.isNetworkAvailable()) {
                Notifications.showNotification(getActivity(), "", getString(R.string.string_internet_connection_not_available), 1);
                return;
            }

            // Checked after all validation, so a rejected form never sets the flag; a second tap
            // while the POST runs returns here.
            if(transfer_running) return;
            transfer_running = true;

            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call()  {
                    try {
                        ObjectNode object = JsonNodeFactory.instance.objectNode();
                        JsonNode raw = JsonNodeFactory.instance.objectNode();
                        Double quantity = 0d;
                        // Top-level payload: resource, type, source and destination as kind id
                        // plus item id, and later the extended raw log entry and the quantity.
                        object.put("resource_id", resource_id);
                        object.put("resource_type", resource_type_id);
                        object.put("source", JsonNodeFactory.instance.objectNode());
                        ((ObjectNode) object.get("source")).put("option_id", source_options[sp_source_option.getSelectedItemPosition()].getId());
                        ((ObjectNode) object.get("source")).put("item_id", Long.parseLong(txb_source_item.getTag().toString()));
                        object.put("destination", JsonNodeFactory.instance.objectNode());
                        ((ObjectNode) object.get("destination")).put("option_id", destination_options[sp_destination_option.getSelectedItemPosition()].getId());
                        ((ObjectNode) object.get("destination")).put("item_id", Long.parseLong(txb_destination_item.getTag().toString()));

                        // For single pieces the raw entry comes from the log entry at the serial
                        // spinner's position, and the quantity is fixed at 1.
                        if(resource_type_id == 0) {
                            raw = optimus.mapperTemp.readTree(resource_items_node.get(sp_resource_item.getSelectedItemPosition()).get("raw").asText());
                            quantity = 1d;
                        }

                        if(resource_type_id == 1) {
                            // For quantity resources the first log entry supplies raw and the
                            // quantity is the typed amount, e.g. 5 from the box.
                            raw = optimus.mapperTemp.readTree(resource_items_node.get(0).get("raw").asText());
                            quantity = Double.parseDouble(et_quantity.getText().toString());
                        }

                        // The two entries built below are appended to this array inside raw, so
                        // the posted raw holds whatever transactions the log entry already had
                        // plus this move.
                        JsonNode transactions = raw.get("transactions");

                        // Source side of the move, stamped with the current time and tagged
                        // resource_allocation_type_id 2; the destination side below mirrors it
                        // with 1.
                        ObjectNode s = JsonNodeFactory.instance.objectNode();
                        s.put("drc", System.currentTimeMillis());
                        s.put("option", JsonNodeFactory.instance.objectNode());
                        ((ObjectNode) s.get("option")).put("id", source_options[sp_source_option.getSelectedItemPosition()].getId());
                        ((ObjectNode) s.get("option")).put("name", source_options[sp_source_option.getSelectedItemPosition()].getName());
                        s.put("item", JsonNodeFactory.instance.objectNode());
                        ((ObjectNode) s.get("item")).put("id", ((Long) txb_source_item.getTag()).longValue());
                        ((ObjectNode) s.get("item")).put("name", txb_source_item.getText().toString());
                        s.put("resource_allocation_type_id", 2);
                        s.put("note", et_note.getText().toString());
                        s.put("reference", et_reference.getText().toString());

                        ObjectNode d = JsonNodeFactory.instance.objectNode();
                        d.put("drc", System.currentTimeMillis());
                        d.put("option", JsonNodeFactory.instance.objectNode());
                        ((ObjectNode) d.get("option")).put("id", destination_options[sp_destination_option.getSelectedItemPosition()].getId());
                        ((ObjectNode) d.get("option")).put("name", destination_options[sp_destination_option.getSelectedItemPosition()].getName());
                        d.put("item", JsonNodeFactory.instance.objectNode());
                        ((ObjectNode) d.get("item")).put("id", ((Long) txb_destination_item.getTag()).longValue());
                        ((ObjectNode) d.get("item")).put("name", txb_destination_item.getText().toString());
                        d.put("resource_allocation_type_id", 1);
                        d.put("note", et_note.getText().toString());
                        d.put("reference", et_reference.getText().toString());

                        ((ArrayNode) transactions).add(s);
                        ((ArrayNode) transactions).add(d);

                        object.put("raw", raw);
                        object.put("quantity", quantity);

                        // The log object is wrapped with the current user's account and user ids,
                        // as in the GET request of bindData.
                        JSONObject data = new JSONObject();
                        data.put("AccountID", optimus.getUser_2().account_id);
                        data.put("UserID", optimus.getUser_2().id);
                        data.put("log", object);
                        return optimus.mapperTemp.readTree(new CustomHttpClient().post(optimus.URL + "inventory/POST_Resource_Transfer_Data", data.toString()));
                    } catch (Exception e) {
                        optimus.AddError("InventoryTransferFragment inventoryTransfer call", e.getMessage(), e);
                    }
                    // Returning null makes RxJava 2 call the error consumer, which clears
                    // transfer_running and shows a server error.
                    return null;
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>() {
                        @Override
                        public void accept(JsonNode root) {
                            try {
                                if(!isAdded()) return;
                                if (root == null) {
                                    Notifications.showNotification(getActivity(), "", getString(R.string.string_server_error), 1);
                                    return;
                                }

                                // On status 200 a RESOURCE_TRANSFERRED broadcast is sent and the
                                // fragment pops itself off the back stack; other statuses keep the
                                // form open for another try once completion clears the flag.
                                if (root.get("status_code").asInt() == 200) {
                                    Common.send_broadcast("RESOURCE_TRANSFERRED", null, null);
                                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                                }
                            } catch (Exception e) {
                                optimus.AddError("InventoryTransferFragment inventoryTransfer onNext", e.getMessage(), e);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) {
                            // Clearing the flag here lets the user submit again after a failed
                            // request.
                            transfer_running = false;
                            Exception error = new Exception(e.getMessage());
                            optimus.AddError("InventoryTransferFragment inventoryTransfer", error.getMessage(), error);
                            try {
                                if(isAdded())
                                    Notifications.showNotification(getActivity(), "", getString(R.string.string_server_error), 1);
                            } catch (Exception ex) {
                                optimus.AddError("InventoryTransferFragment inventoryTransfer", ex.getMessage(), ex);
                            }
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            // Runs after a successful emission, so the flag is cleared whether or
                            // not the server answered 200.
                            transfer_running = false;
                            try {
                                Notifications.hideLoading(getActivity());
                            } catch (Exception e) {
                                optimus.AddError("InventoryTransferFragment inventoryTransfer", e.getMessage(), e);
                            }
                        }
                    });
        } catch (Exception e) {
            optimus.AddError("InventoryTransferFragment inventoryTransfer", e.getMessage(), e);
        }
    }

}
