/*
 * A dialog for entering one competitor placement record: the user picks a competition loaded from
 * the local database for CategoryID, a position type, a zone (offered only for position type 0), a
 * value and a note. Pressing OK writes these into the shared `item` JSON object and puts it into
 * the parent DeliveryPlacePlacementAddFragment's `data` list, replacing entries with the same
 * competition, then refreshes the parent and pops the back stack. The products inside `item` are
 * listed as editable rows; text watchers write price and value edits straight back into `item`,
 * and tapping a row opens DeliveryPlacePlacementAddClientProductFragment on that product node. A
 * planogram for the chosen competition, or the category-wide one, is shown in a child fragment.
 * The caller must set `fragment`, `item` and `CategoryID` before the view is created.
 */
package ba.optimus.fragments.deliveryplaces;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Planograms;
import ba.optimus.fragments.planogram.PlanogramFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

public class DeliveryPlacePlacementAddClientFragment extends BaseDialogFragment {
    /**
     * Filters both the competition list and the planogram lookup; both are read in onViewCreated,
     * so it must be set before the dialog is shown.
     */
    public Long CategoryID = 0L;
    /**
     * Parent screen; the OK handler casts it to DeliveryPlacePlacementAddFragment and edits its
     * `data` list, so any other type makes saving fail with a logged ClassCastException.
     */
    public Fragment fragment = null;
    /**
     * Entry being edited, holding a "products" array. If it already has "competition_id" the form
     * opens prefilled as an edit. Choosing a competition replaces it with a new empty object. It
     * must be non-null before onViewCreated, because it is read there without a check.
     */
    public ObjectNode item;
    SearchableSpinner sp_competitions;
    SearchableSpinner sp_zones;
    SearchableSpinner sp_position_types;
    LinearLayout ll_container;
    LinearLayout ll_zone;
    EditText txb_value;
    EditText txb_note;

    SearchableSpinnerAdapter adapter_competitions;
    SearchableSpinnerAdapter adapter_zones;
    SearchableSpinnerAdapter adapter_position_types;

    /**
     * These lists back the three adapters; their positions match spinner positions, which is how
     * stored ids are turned into selections.
     */
    ArrayList<SpinnerItem> zones_items = new ArrayList<>();
    ArrayList<SpinnerItem> competition_items = new ArrayList<>();
    ArrayList<SpinnerItem> position_type_items = new ArrayList<>();

    /**
     * Takes no arguments; callers set the public fields on the returned instance.
     */
    static DeliveryPlacePlacementAddClientFragment newInstance() {
        return new DeliveryPlacePlacementAddClientFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied in onCreate so the theme is in place before the dialog window is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_AlertDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_delivery_place_placement_add_client, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All setup runs in one try block, so an exception stops the remaining setup and is only
        // logged through optimus.AddError.
        try {
            sp_zones = (SearchableSpinner) getView().findViewById(R.id.sp_zones);
            sp_zones.setTitle(getString(R.string.str356));
            sp_competitions = (SearchableSpinner) getView().findViewById(R.id.sp_competitions);
            sp_competitions.setTitle(getString(R.string.str40));
            sp_position_types = (SearchableSpinner) getView().findViewById(R.id.sp_position_types);
            sp_position_types.setTitle(getString(R.string.str568));
            ll_zone = (LinearLayout) getView().findViewById(R.id.ll_zone);
            // Fixed zones A to E with ids 0 to 4; the id is what gets stored as zone_id.
            zones_items = new ArrayList<>();
            zones_items.add(new SpinnerItem(0L, "A", "-"));
            zones_items.add(new SpinnerItem(1L, "B", "-"));
            zones_items.add(new SpinnerItem(2L, "C", "-"));
            zones_items.add(new SpinnerItem(3L, "D", "-"));
            zones_items.add(new SpinnerItem(4L, "E", "-"));
            adapter_zones = new SearchableSpinnerAdapter(getActivity(), zones_items);
            sp_zones.setAdapter(adapter_zones);
            // Position type id 0 shows the zone row and id 1 hides it, which decides whether a
            // real zone is saved.
            position_type_items = new ArrayList<>();
            position_type_items.add(new SpinnerItem(0L, getContext().getString(R.string.str664), ""));
            position_type_items.add(new SpinnerItem(1L, getContext().getString(R.string.str470), ""));
            adapter_position_types = new SearchableSpinnerAdapter(getActivity(), position_type_items);
            sp_position_types.setAdapter(adapter_position_types);
            // The listener is attached in a posted runnable, which runs only after onViewCreated
            // returns, so the setSelection calls made further down in this method happen before it
            // is registered.
            sp_position_types.post(new Runnable() {
                public void run() {
                    sp_position_types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // Toggles the zone row. Until this listener fires, the row keeps
                                // whatever visibility the layout gives it.
                                if (((SpinnerItem)sp_position_types.getSelectedItem()).getId() == 0) {
                                    ll_zone.setVisibility(View.VISIBLE);
                                } else {
                                    ll_zone.setVisibility(View.GONE);
                                }
                            }catch (Exception ex){
                                optimus.AddError("DeliveryPlacePlacementAddFragment sp_position_types post",ex.getMessage(),ex);
                            }
                        }
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });

            // Empty search text with the category filter. A "-" placeholder with id -1 goes first,
            // so position 0 never holds a real competition and OK rejects it.
            Cursor competition_cursor = DL_Additional.Get_Competitions("", CategoryID);
            competition_items.add(new SpinnerItem(-1L, "-", "-"));
            while (competition_cursor.moveToNext()) {
                competition_items.add(
                        new SpinnerItem(competition_cursor.getLong(competition_cursor.getColumnIndex("competition_id")), competition_cursor.getString(competition_cursor.getColumnIndex("name")), competition_cursor.getString(competition_cursor.getColumnIndex("address")))
                );
            }
            competition_cursor.close();
            adapter_competitions = new SearchableSpinnerAdapter(getActivity(), competition_items);
            sp_competitions.setAdapter(adapter_competitions);
            // Deferred like the position-type listener. Each later competition change starts a new
            // entry: fresh `item` with an empty products array, zone reset to A, cleared fields,
            // rebuilt rows, reloaded planogram, then focus on the value field with the keyboard
            // forced open.
            sp_competitions.post(new Runnable() {
                public void run() {
                    sp_competitions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // Runs before `item` is replaced; it depends only on the newly
                                // selected competition.
                                find_planogram();
                                item = JsonNodeFactory.instance.objectNode();
                                item.put("products",JsonNodeFactory.instance.arrayNode());
                                sp_zones.setSelection(0);
                                txb_note.setText("");
                                txb_value.setText("");
                                bindData();
                                txb_value.requestFocus();
                                txb_value.selectAll();
                                InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                // SHOW_FORCED keeps the soft keyboard open even though the focus
                                // change was made in code and not by a touch.
                                imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }catch (Exception ex){
                                optimus.AddError("DeliveryPlacePlacementAddFragment sp_competitions post",ex.getMessage(),ex);
                            }
                        }
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });

            // These lookups come after the listeners are declared but still before either can run,
            // since both are only registered in posted runnables.
            ll_container = (LinearLayout) getView().findViewById(R.id.ll_container);
            txb_value = (EditText) getView().findViewById(R.id.txb_value);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);

            // Edit mode. Each spinner is moved to the first entry whose id equals the stored id.
            // If none matches, the selection is left as it was. For example, a stored zone_id of
            // -1, saved while the zone row was hidden, matches no zone.
            if (item.get("competition_id")!=null){
                txb_value.setText(item.get("value").asText());
                txb_note.setText(item.get("note").asText());
                for (int i = 0; i < competition_items.size(); i++) {
                    if (competition_items.get(i).getId() == item.get("competition_id").asLong()) {
                        sp_competitions.setSelection(i);
                        break;
                    }
                }
                for (int i = 0; i < position_type_items.size(); i++) {
                    if (position_type_items.get(i).getId() == item.get("position_type_id").asLong()) {
                        sp_position_types.setSelection(i);
                        break;
                    }
                }
                for (int i = 0; i < zones_items.size(); i++) {
                    if (zones_items.get(i).getId() == item.get("zone_id").asLong()) {
                        sp_zones.setSelection(i);
                        break;
                    }
                }
                // Shows the product rows that the loaded entry already has.
                bindData();
            }
            // Loads the planogram for the current selection: the restored competition in edit
            // mode, otherwise whatever the spinner starts on.
            find_planogram();
            getView().findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The value must pass Common.isNumeric and must not parse to zero. For
                        // example, "0" or "abc" shows str663 and stops here.
                        if (!Common.isNumeric(txb_value.getText()) || Double.parseDouble(txb_value.getText().toString())==0){
                            Notifications.showNotification(getActivity(),"",getString(R.string.str663),2);
                            return;
                        }
                        // Stops saving when no real competition is chosen, including the "-"
                        // placeholder with id -1.
                        if (competition_items.size()==0 || ((SpinnerItem)sp_competitions.getSelectedItem()).getId() <= 0){
                            Notifications.showNotification(getActivity(),"",getString(R.string.str291),2);
                            return;
                        }
                        // Removes parent entries whose competition_id equals the selected one, so
                        // the item added below takes their place instead of sitting beside them.
                        for (int i = 0; i <  ((DeliveryPlacePlacementAddFragment)fragment).data.size(); i++) {
                            if (((DeliveryPlacePlacementAddFragment)fragment).data.get(i).get("competition_id").asLong()==((SpinnerItem)sp_competitions.getSelectedItem()).getId()) {
                                ((DeliveryPlacePlacementAddFragment)fragment).data.remove(i);
                            }
                        }

                        // `item` is put into the parent list itself, so later changes to this
                        // object also show up in the parent's data.
                        item.put("competition_id",((SpinnerItem)sp_competitions.getSelectedItem()).getId());
                        item.put("competition_name",((SpinnerItem)sp_competitions.getSelectedItem()).getName());
                        item.put("zone_id",((SpinnerItem)sp_zones.getSelectedItem()).getId());
                        item.put("zone_name",((SpinnerItem)sp_zones.getSelectedItem()).getName());
                        item.put("position_type_id",((SpinnerItem)sp_position_types.getSelectedItem()).getId());
                        item.put("position_type_name",((SpinnerItem)sp_position_types.getSelectedItem()).getName());
                        // The value is stored as a double parsed from the text already checked
                        // above.
                        item.put("value",Double.parseDouble(txb_value.getText().toString()));
                        item.put("note",txb_note.getText().toString());

                        // Overrides the zone written above. When the row is hidden (position type
                        // 1), zone_id becomes -1 and zone_name becomes "-", so the zone left in
                        // the spinner is ignored.
                        if (ll_zone.getVisibility()==View.VISIBLE){
                            item.put("zone_id",((SpinnerItem)sp_zones.getSelectedItem()).getId());
                            item.put("zone_name",((SpinnerItem)sp_zones.getSelectedItem()).getName());
                        }else {
                            item.put("zone_id",-1);
                            item.put("zone_name","-");
                        }
                        ((DeliveryPlacePlacementAddFragment)fragment).data.add(item);

                        ((DeliveryPlacePlacementAddFragment)fragment).bindData();
                        // Closes this screen through the activity's back stack rather than
                        // dismiss(), after the parent has already been rebound.
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    }catch (Exception ex){
                        optimus.AddError("DeliveryPlacePlacementAddClientFragment btn_ok",ex.getMessage(),ex);
                    }
                }
            });
            // The add button is hidden, although its handler stays wired.
            getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        DeliveryPlacePlacementAddClientProductFragment fragment = DeliveryPlacePlacementAddClientProductFragment.newInstance();
                        // Gives the product fragment this fragment as its parent, an empty item,
                        // and the selected competition id as its context.
                        fragment.fragment = DeliveryPlacePlacementAddClientFragment.this;
                        fragment.item = JsonNodeFactory.instance.objectNode();
                        fragment.CompetitionID = ((SpinnerItem)sp_competitions.getSelectedItem()).getId();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.main_container, fragment, "deliveryPlacePlacementAddClientProductFragment").addToBackStack(null)
                                .commit();
                    }catch (Exception ex){
                        optimus.AddError("DeliveryPlacePlacementAddClientFragment btn_add",ex.getMessage(),ex);
                    }
                }
            });
        }catch (Exception ex){
            optimus.AddError("DeliveryPlacePlacementAddClientFragment onViewCreated",ex.getMessage(),ex);
        }

    }

    /**
     * Rebuilds every product row from `item.products`: it clears the container, then inflates a
     * row plus a divider for each product. The two edit fields are tagged with the product_id so
     * the watchers can find their product.
     */
    public void bindData() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ll_container.removeAllViews();
            // An empty products array leaves the container empty.
            for (int i = 0; i < item.get("products").size(); i++) {
                View child = inflater.inflate(R.layout.item_row_deliveryplaces_placement_competitor_product, ll_container, false);
                String product_name = item.get("products").get(i).get("product_name").asText();

                ((TextView) child.findViewById(R.id.txb_product_name)).setText(product_name);

                ((TextView) child.findViewById(R.id.lbl_column_1)).setText(getString(R.string.str629));
                ((TextView) child.findViewById(R.id.lbl_column_2)).setText(getString(R.string.str628));

                ((EditText) child.findViewById(R.id.txb_column_1)).setText(item.get("products").get(i).get("price").asText());
                ((EditText) child.findViewById(R.id.txb_column_2)).setText(item.get("products").get(i).get("value").asText());
                // The watchers read these Long tags to find the product in the array.
                child.findViewById(R.id.txb_column_1).setTag(item.get("products").get(i).get("product_id").asLong());
                child.findViewById(R.id.txb_column_2).setTag(item.get("products").get(i).get("product_id").asLong());

                //Image
                if (product_name.length() > 1) {
                    // The short label is the first two characters, so "Cola" becomes "Co"; names
                    // of one character or none are shown whole.
                    product_name = product_name.substring(0, 2);
                }

                ((TextView) child.findViewById(R.id.txb_short_name)).setText(product_name);

                // The tag is the node from the products array itself, so the product fragment
                // opened below works on the same object that `item` holds.
                child.setTag(item.get("products").get(i));
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            DeliveryPlacePlacementAddClientProductFragment fragment = DeliveryPlacePlacementAddClientProductFragment.newInstance();
                            fragment.fragment = DeliveryPlacePlacementAddClientFragment.this;
                            // Reads the product node from the tapped row's tag.
                            fragment.item = (ObjectNode) view.getTag();
                            fragment.CompetitionID = ((SpinnerItem)sp_competitions.getSelectedItem()).getId();
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.main_container, fragment, "deliveryPlacePlacementAddClientProductFragment").addToBackStack(null)
                                    .commit();
                        }catch (Exception ex){
                            optimus.AddError("DeliveryPlacePlacementAddClientFragment bindData onClick",ex.getMessage(),ex);
                        }
                    }
                });

                //Watcher-i
                ((EditText) child.findViewById(R.id.txb_column_1)).addTextChangedListener(new CustomTextWatcher(((EditText) child.findViewById(R.id.txb_column_1)),0));
                ((EditText) child.findViewById(R.id.txb_column_2)).addTextChangedListener(new CustomTextWatcher(((EditText) child.findViewById(R.id.txb_column_2)),1));

                ll_container.addView(child);

                //Add divider
                View child2 = inflater.inflate(R.layout.item_row_deliveryplaces_placement_horizontal_devide, ll_container, false);
                ll_container.addView(child2);
            }
        }catch (Exception ex){
            optimus.AddError("DeliveryPlacePlacementAddClientFragment bindData",ex.getMessage(),ex);
        }
    }

    /**
     * Keeps one product field in sync: the tag holds the product_id, and after each edit the first
     * product with that id gets the parsed number in "price" (type 0) or "value" (type 1).
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;
        private int mType =0;
        public CustomTextWatcher(EditText e,int type) {
            mEditText = e;
            mType = type;
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        public void afterTextChanged(Editable s) {
            try {
                // The Long tag is unboxed for the comparison with asLong() below.
                Long id = (Long) mEditText.getTag();
                for (int i = 0; i < item.get("products").size(); i++) {
                    if (item.get("products").get(i).get("product_id").asLong()==id) {
                        if (mType==0){
                            ((ObjectNode) item.get("products").get(i)).put("price", Double.parseDouble(mEditText.getText().toString()));
                        }
                        if (mType==1){
                            ((ObjectNode) item.get("products").get(i)).put("value", Double.parseDouble(mEditText.getText().toString()));
                        }
                        // Stops at the first product with a matching id; any later duplicates are
                        // not updated.
                        break;
                    }
                }
            }catch (Exception ex){
                optimus.AddError("DeliveryPlacePlacementAddClientFragment afterTextChanged",ex.getMessage(),ex);
            }
        }
    }

    /**
     * Shows or hides the planogram panel. It first queries by visit, selected competition and
     * category; if there is no row or the documents are empty, it queries again with competition
     * 0. Without an active visit it returns and leaves the panel unchanged.
     */
    private void find_planogram() {
        try {
            if (optimus.getVisit() == null) return;

            // The visit's ItemID and OptionID are passed together with the competition and
            // CategoryID; the constant 10L is passed as given.
            Cursor cursor = DL_Planograms.GET(optimus.getVisit().ItemID, optimus.getVisit().OptionID, ((SpinnerItem)sp_competitions.getSelectedItem()).getId(),CategoryID,10L);
            // "documents" holds JSON; a parsed size of 0 (an empty array) counts as having no
            // planogram, just like a missing row.
            if (cursor==null || !cursor.moveToFirst() || optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("documents"))).size()==0){
                if (cursor != null) cursor.close();
                // Falls back to competition id 0 with the same visit and category.
                cursor = DL_Planograms.GET(optimus.getVisit().ItemID, optimus.getVisit().OptionID, 0L,CategoryID,10L);
            }
            if (cursor != null && cursor.moveToFirst()) {
                ArrayNode documents = (ArrayNode) optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("documents")));
                if(documents.size()>0) {
                    // The panel is shown only when the fallback or first result contains at least
                    // one document.
                    getView().findViewById(R.id.planogram_fragment).setVisibility(View.VISIBLE);
                    FragmentManager childFragMan = getChildFragmentManager();
                    PlanogramFragment pf = new PlanogramFragment();
                    pf.documents = documents;
                    // Passes the planogram row id and the parsed documents to the child before it
                    // is attached.
                    pf.id = cursor.getLong(cursor.getColumnIndex("id"));

                    FragmentTransaction childFragTrans = childFragMan.beginTransaction();
                    // replace swaps out any planogram already shown, so repeated competition
                    // changes leave only one child.
                    childFragTrans.replace(R.id.planogram_fragment, pf, "planogramFragment");
                    childFragTrans.commit();
                    // Runs the child transaction right away so the planogram is attached before
                    // this method returns.
                    childFragMan.executePendingTransactions();
                }else{
                    getView().findViewById(R.id.planogram_fragment).setVisibility(View.GONE);
                }
            }else{
                getView().findViewById(R.id.planogram_fragment).setVisibility(View.GONE);
            }
            // Closes whichever cursor was used last; the first cursor is already closed when the
            // fallback query runs.
            cursor.close();
        } catch (Exception ex) {
            optimus.AddError("PlacementStateAddFragment check_planogram",ex.getMessage(),ex);
        }
    }
}
