/*
 * Lists the attributes saved for one delivery place and lets the user add one through a dialog
 * with two linked searchable spinners. The client and place ids come from the "ID" and "SecondID"
 * arguments. A CursorLoader fetches DL_Clients.Get_DeliveryPlaceAttributes for the place and feeds
 * PropertiesAdapter. On save, the attribute is either written directly and the list reloaded, or,
 * when the chosen value's JSON data has a true "approvement" flag, stored as a form with option
 * 115 for option 18, which is the pair DeliveryPlaceRequestsFragment queries. The requests button
 * opens that fragment with the same two ids.
 */
package ba.optimus.fragments.deliveryplaces;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ba.optimus.adapters.PropertiesAdapter;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Form;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DeliveryPlacePropertiesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<android.database.Cursor> {

    /**
     * Read from "ID" and only forwarded to the requests screen.
     */
    Long ClientID = 0L;
    Long DeliveryPlaceID = 0L;
    ListView list;
    /**
     * Replaced each time the add dialog opens; spinner positions index into it, so it must stay in
     * step with the adapter built from it.
     */
    ArrayList<SpinnerItem> properties_items = new ArrayList<SpinnerItem>();
    /**
     * Rebuilt on every property selection; the save handler reads the selected value from it by
     * position.
     */
    ArrayList<SpinnerItem> values_items = new ArrayList<SpinnerItem>();
    /**
     * The add dialog currently open; the save and cancel listeners close it through this field.
     */
    Dialog dialog;
    SearchableSpinnerAdapter adapter_properties_items;
    SearchableSpinnerAdapter adapter_values_items;
    PropertiesAdapter mAdapter;
    LoaderManager loaderManager;

    static SimpleDateFormat formatter = new SimpleDateFormat("EEE dd.MMM.yyyy");
    static SimpleDateFormat formatter_time = new SimpleDateFormat("HH:mm");

    public DeliveryPlacePropertiesFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_list, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // Each id is read only when its key is present, so a missing argument leaves the id at
            // 0.
            if (getArguments() != null && getArguments().get("ID") != null)
                ClientID = getArguments().getLong("ID");

            if (getArguments() != null && getArguments().get("SecondID") != null)
                DeliveryPlaceID = getArguments().getLong("SecondID");


            list = (ListView) getView().findViewById(R.id.list);

            getView().findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
            // dialog.show does not block, so bindData reloads the list at once, before any choice
            // is made; the direct-save branch reloads it again after writing.
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addProperty();
                    bindData();
                }
            });

            getView().findViewById(R.id.btn_requests).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_requests).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The requests screen receives the same "ID" and "SecondID" keys that this
                        // fragment read.
                        Bundle bundle = new Bundle();
                        bundle.putLong("ID", ClientID);
                        bundle.putLong("SecondID", DeliveryPlaceID);

                        String fragment_tag = "deliveryPlaceRequestsFragment";
                        Fragment fragment = new DeliveryPlaceRequestsFragment();
                        fragment.setArguments(bundle);

                        androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // Added on top of this fragment with a back-stack entry, so Back returns
                        // here.
                        fragmentTransaction.add(R.id.fragment_container, fragment, fragment_tag).addToBackStack(null).commit();

                    } catch (Exception ex) {

                    }
                }
            });


            // The adapter starts with no cursor; onLoadFinished supplies one.
            mAdapter = new PropertiesAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);

            // Prepare the loader.  Either re-connect with an existing one, or start a new one.
            loaderManager = getLoaderManager();
            // initLoader reconnects to an existing loader with id 0 if there is one; restartLoader
            // discards it and runs a fresh query.
            loaderManager.initLoader(0, null, this);

        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePropertiesFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Refreshing consists only of restarting the loader; any failure is logged.
     */
    public void bindData() {
        try {
            restartLoader();

        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePropertiesFragment", ex.getMessage(), ex);
        }
    }

    /**
     * A CursorLoader with no URI whose loadInBackground is overridden to query the local data
     * layer off the main thread; DeliveryPlaceID is read when each load runs.
     */
    public Loader<Cursor> onCreateLoader(int id, android.os.Bundle args) {
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                return DL_Clients.Get_DeliveryPlaceAttributes(DeliveryPlaceID);
            }
        };
    }

    /**
     * The empty label is shown only for a non-null cursor with zero rows; a null cursor hides it.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.lit_empty_result).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.lit_empty_result).setVisibility(View.GONE);
        }

    }

    /**
     * Drops the adapter's reference before the loader releases the old cursor.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    public void restartLoader() {
        loaderManager.restartLoader(0, null, this);
    }

    /**
     * Builds the add dialog: the property spinner is filled from the attributes for 18, each
     * property selection reloads the value spinner for that attribute, and save and cancel are
     * wired.
     */
    public void addProperty() {
        try {
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.item_property);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            SearchableSpinner sp_properties = (SearchableSpinner) dialog.findViewById(R.id.sp_properties);
            SearchableSpinner sp_values = (SearchableSpinner) dialog.findViewById(R.id.sp_values);

            Button btn_save = (Button) dialog.findViewById(R.id.btn_save);
            Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);

            properties_items = new ArrayList<>();
            android.database.Cursor cursor = DL_Additional.GET_Attributes(18L);
            // A null cursor leaves properties_items empty while the spinner keeps whatever adapter
            // the field held before, null on first use.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    properties_items.add(new SpinnerItem(cursor.getLong(cursor.getColumnIndex("attribute_id")), cursor.getString(cursor.getColumnIndex("name"))));
                }
                cursor.close();

                adapter_properties_items = new SearchableSpinnerAdapter(getActivity(), properties_items);
            }
            sp_properties.setAdapter(adapter_properties_items);


            sp_properties.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    try {
                        values_items = new ArrayList<>();
                        // position indexes properties_items, which the adapter lists in the same
                        // order.
                        android.database.Cursor cursor = DL_Additional.GET_Attribute_Values(properties_items.get(position).getId());
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                // Each value also carries its JSON data string, which is parsed at
                                // save time for the approvement flag.
                                values_items.add(new SpinnerItem(cursor.getLong(cursor.getColumnIndex("attribute_value_id")), cursor.getString(cursor.getColumnIndex("name")), "", "", cursor.getString(cursor.getColumnIndex("data"))));
                            }
                            cursor.close();

                            adapter_values_items = new SearchableSpinnerAdapter(getActivity(), values_items);
                        }
                        sp_values.setAdapter(adapter_values_items);

                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePropertiesFragment", ex.getMessage(), ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            btn_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // If no values were loaded, values_items.get throws; the error is logged
                        // and the dialog stays open.
                        SpinnerItem property_item = properties_items.get(sp_properties.getSelectedItemPosition());
                        SpinnerItem value_item = values_items.get(sp_values.getSelectedItemPosition());

                        // The flag becomes true only when data is non-null, parses as JSON,
                        // contains "approvement", and that field's asBoolean is true. For example,
                        // {"approvement":true} takes the form route, while a missing key or
                        // {"approvement":"no"} takes the direct route.
                        boolean approvment = false;
                        if (value_item.getData() != null) {
                            JsonNode parsedData = optimus.mapperTemp.readTree(value_item.getData());
                            if (parsedData.has("approvement"))
                                approvment = optimus.mapperTemp.readTree(value_item.getData()).get("approvement").asBoolean();
                        }

                        if (approvment) {
                            // The request form targets item DeliveryPlaceID under option 18; its
                            // data records the chosen ids and names with status 1.
                            Form form = new Form();
                            form.option_id = 115;

                            form.account_id = optimus.getUser_2().account_id;
                            form.user_id = optimus.getUser_2().id;
                            form.for_item_id = DeliveryPlaceID;
                            form.for_option_id = 18;

                            ObjectNode jsonObjToWrite = optimus.mapperTemp.createObjectNode();
                            jsonObjToWrite.put("attribute_id", property_item.getId());
                            jsonObjToWrite.put("attribute_name", property_item.getName());
                            jsonObjToWrite.put("attribute_value_id", value_item.getId());
                            jsonObjToWrite.put("attribute_value_name", value_item.getName());
                            jsonObjToWrite.put("status", 1);

                            form.data = jsonObjToWrite;

                            long id = DL_Forms.AddOrUpdate(form);
                            // The dialog closes only when AddOrUpdate returns a positive id; the
                            // list is not reloaded on this route.
                            if (id > 0) {
                                Notifications.showNotification(getActivity(), getString(R.string.summary), getString(R.string.instruction_report_saved), 0);

                                // Close current dialog
                                dialog.dismiss();
                            }
                        } else {

                            // Direct write of the attribute value for this place; only a result of
                            // exactly 1 counts as success.
                            long id = DL_Additional.AddOrUpdate_Attribute(property_item.getId(), value_item.getId(), DeliveryPlaceID);

                            if (id == 1) {
                                Notifications.showNotification(getActivity(), getString(R.string.summary), getString(R.string.stavka_je_sacuvana), 0);

                                // Close current dialog
                                dialog.dismiss();
                                // Reloads the list so the newly saved attribute appears.
                                bindData();
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePropertiesFragment", ex.getMessage(), ex);
                    }
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

        } catch (
                Exception ex) {
            optimus.AddError("DeliveryPlacePropertiesFragment", ex.getMessage(), ex);
        }
    }

}
