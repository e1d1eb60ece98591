/*
 * Shows a full-screen dialog for adding a product line to the owning EventEditFragment: the user
 * picks a competition, picks a product from an autocomplete list, and sets a value, price, used
 * amount, note, action flag, zone (A to E) and unit of measure. The UOM spinner and the
 * competition list are filled from queries once, when the view is built; product suggestions are
 * queried as the user types. The picked product travels in the product box's tag: Long 0 means
 * none, and an ObjectNode holds product_id and product_name. Submit validates the input, replaces
 * any line with the same product_id, re-sorts the list by product_name, redraws it and resets the
 * form.
 */
package ba.optimus.fragments.events;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.AutocompleteAdapter;
import ba.optimus.helpers.AutocompleteItem;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

public class EventAddProductFragment extends BaseDialogFragment {
    /**
     * Must be an EventEditFragment when submit runs; submit casts it to replace its products list,
     * call bindProducts and read the new count.
     */
    public Fragment fragment = null;

    /**
     * The first entry, added in onViewCreated, is id 0 shown as "-"; each query row follows it.
     */
    ArrayList<AutocompleteItem> competition_items = new ArrayList<>();
    AutocompleteAdapter adapter_competitions;

    AutoCompleteTextView txb_competitions, txb_products;
    SimpleCursorAdapter mAdapterProducts;
    Spinner sp_zones, sp_uom;
    EditText txb_value, txb_used, txb_note, txb_price;
    CheckBox chk_action;

    /**
     * Must be set before the view is created; when it has product_id the form is pre-filled from
     * value, note, price, used, product_name, action, zone_id and uom_id, the same keys submit
     * writes.
     */
    public ObjectNode item;

    SpinnerItem[] uom_items;
    SpinnerItem[] zone_items;

    static EventAddProductFragment newInstance() {
        return new EventAddProductFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int style = DialogFragment.STYLE_NORMAL;
        int theme = R.style.Theme_Optimus_DialogFragment_FullScreen;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_add_product, container, false);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            txb_competitions = (AutoCompleteTextView) getView().findViewById(R.id.txb_competitions);
            txb_products = (AutoCompleteTextView) getView().findViewById(R.id.txb_products);
            txb_value = (EditText) getView().findViewById(R.id.txb_value);
            txb_price = (EditText) getView().findViewById(R.id.txb_price);
            txb_used = (EditText) getView().findViewById(R.id.txb_used);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            chk_action = (CheckBox) getView().findViewById(R.id.chk_action);
            sp_zones = (Spinner) getView().findViewById(R.id.sp_zones);
            sp_uom = (Spinner) getView().findViewById(R.id.sp_uom);

            // The tags hold the picked item, or 0 when nothing is picked
            txb_competitions.setTag(Long.valueOf(0));
            txb_products.setTag(Long.valueOf(0));

            // Zone ids are 0 to 4 in array order, so a zone_id equals its spinner index: zone_id 2
            // selects "C".
            zone_items = new SpinnerItem[5];
            zone_items[0] = new SpinnerItem(Long.valueOf(0), "A", "A");
            zone_items[1] = new SpinnerItem(Long.valueOf(1), "B", "B");
            zone_items[2] = new SpinnerItem(Long.valueOf(2), "C", "C");
            zone_items[3] = new SpinnerItem(Long.valueOf(3), "D", "D");
            zone_items[4] = new SpinnerItem(Long.valueOf(4), "E", "E");

            SpinnerAdapter spin_adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_simple_item, zone_items);
            sp_zones.setAdapter(spin_adapter);

            Cursor uom_cr = DL_Additional.GET_UOM();
            // Positions run from 0 to count minus 1 while moveToNext walks the cursor, so each row
            // fills exactly one slot of an array sized to getCount; with no rows the spinner is
            // empty.
            uom_items = new SpinnerItem[uom_cr.getCount()];
            while (uom_cr.moveToNext()) {
                uom_items[uom_cr.getPosition()] = new SpinnerItem(Long.valueOf(uom_cr.getLong(uom_cr.getColumnIndex("uom_id"))), uom_cr.getString(uom_cr.getColumnIndex("name")), uom_cr.getString(uom_cr.getColumnIndex("name")));
            }
            uom_cr.close();

            SpinnerAdapter uom_adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_simple_item, uom_items);
            sp_uom.setAdapter(uom_adapter);

            if (item.get("product_id") != null) {
                txb_value.setText(item.get("value").asText());
                txb_note.setText(item.get("note").asText());
                txb_price.setText(item.get("price").asText());
                txb_used.setText(item.get("used").asText());
                txb_products.setTag(item);
                txb_products.setText(item.get("product_name").asText());
                chk_action.setChecked(item.get("action").asBoolean());

                // The search stops at the first id that matches; if none matches, the spinner
                // keeps its current selection.
                for (int i = 0; i < zone_items.length; i++) {
                    if ((zone_items[i].getId() == item.get("zone_id").asLong())) {
                        sp_zones.setSelection(i);
                        break;
                    }
                }

                // Same search for the unit of measure, matching uom_id against the ids read from
                // the UOM query.
                for (int i = 0; i < uom_items.length; i++) {
                    if ((uom_items[i].getId() == item.get("uom_id").asLong())) {
                        sp_uom.setSelection(i);
                        break;
                    }
                }
            }

            // Suggestion rows show the cursor's name and code columns; the adapter starts with no
            // cursor until the filter provider supplies one.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(), R.layout.item_autocomplete_suggestion,
                    null,
                    new String[]{"name", "code"},
                    new int[]{R.id.title, R.id.text2},
                    0);

            // Reads all competition rows once into memory; the list is filtered by
            // AutocompleteAdapter, not by a new query.
            Cursor cr = DL_Additional.Get_Competitions("", 0L);
            competition_items.add(new AutocompleteItem(Long.valueOf(0), "-"));
            while (cr.moveToNext()) {
                competition_items.add(new AutocompleteItem(cr.getLong(cr.getColumnIndex("competition_id")), cr.getString(cr.getColumnIndex("name")), cr.getString(cr.getColumnIndex("address"))));
            }
            cr.close();

            adapter_competitions = new AutocompleteAdapter(getActivity(), R.layout.item_autocomplete_suggestion, competition_items);
            // Choosing a competition stores the clicked row view's tag as the competition tag and
            // clears the product pick and every product field, so values entered for the earlier
            // competition are not carried over.
            txb_competitions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                    try {
                        txb_competitions.setTag(view.getTag());
                        txb_note.setText("");
                        txb_price.setText("");
                        txb_used.setText("");
                        txb_value.setText("");
                        txb_products.setTag(Long.valueOf(0));
                        txb_products.setText("");
                        chk_action.setChecked(false);

                        txb_products.requestFocus();
                    } catch (Exception ex) {
                        optimus.AddError("EventAddProductFragment", ex.getMessage(), ex);
                    }
                }
            });
            txb_competitions.setAdapter(adapter_competitions);
            txb_competitions.setThreshold(0);


            // Queries with the box's current trimmed text instead of the str argument; an
            // exception is logged and null is returned, leaving the list without rows.
            mAdapterProducts.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence str) {
                    try {
                        return DL_Products.GET_Free_Action(txb_products.getText().toString().trim());
                    } catch (Exception ex) {
                        optimus.AddError("EventAddProductFragment", ex.getMessage(), ex);
                    }
                    return null;
                }
            });
            // Puts the row's name column in the box when a suggestion is chosen, or an empty
            // string if the lookup fails.
            mAdapterProducts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                        optimus.AddError("EventAddProductFragment", ex.getMessage(), ex);
                    }
                    return "";
                }
            });
            // id is the clicked row's _id from the adapter cursor; the row is fetched again by
            // that id, and only a row that is found replaces the tag, so a failed lookup keeps the
            // earlier pick.
            txb_products.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                    try {
                        Cursor cursor = DL_Products.GET_Free_Action_ByID(id);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                ObjectNode row = JsonNodeFactory.instance.objectNode();
                                row.put("product_id", cursor.getLong(cursor.getColumnIndex("product_id")));
                                row.put("product_name", cursor.getString(cursor.getColumnIndex("product_name")));
                                txb_products.setTag(row);
                            }
                            cursor.close();
                        }
                        txb_value.requestFocus();
                    } catch (Exception ex) {
                        optimus.AddError("EventAddProductFragment", ex.getMessage(), ex);
                    }
                }
            });
            txb_products.setAdapter(mAdapterProducts);
            txb_products.setThreshold(0);
            txb_products.requestFocus();


            getView().findViewById(R.id.btn_submit).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Rejects anything but an ObjectNode tag, which covers text typed without
                        // picking a suggestion and the Long 0 left after a reset.
                        if (!(txb_products.getTag() instanceof ObjectNode) || TextUtils.isEmpty(txb_products.getTag().toString())) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_pick_product), 2);
                            return;
                        }
                        final ObjectNode row = (ObjectNode) txb_products.getTag();

                        // The value is required and must be numeric and nonzero, e.g. "0" fails
                        // and "3" passes; price and used are optional.
                        if (Common.isNumeric(txb_value.getText()) == false || Double.parseDouble(txb_value.getText().toString()) == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_enter_quantity), 2);
                            return;
                        }

                        // Drops the existing line with the same product_id so a resubmit replaces
                        // that product instead of listing it twice.
                        for (int i = 0; i < ((EventEditFragment) fragment).products.size(); i++) {
                            if ((((EventEditFragment) fragment).products.get(i).get("product_id")).asLong() == row.get("product_id").asLong()) {
                                ((EventEditFragment) fragment).products.remove(i);
                            }
                        }

                        ObjectNode product = JsonNodeFactory.instance.objectNode();

                        product.put("product_id", row.get("product_id").asLong());
                        product.put("product_name", row.get("product_name").asText());
                        // A non-numeric or empty price is stored as 0.00, e.g. "12.5" becomes 12.5
                        // and "" becomes 0.0; used below follows the same rule.
                        product.put("price", Common.isNumeric(txb_price.getText().toString()) == true ? Double.parseDouble(txb_price.getText().toString()) : 0.00);
                        product.put("value", Double.parseDouble(txb_value.getText().toString()));
                        product.put("used", Common.isNumeric(txb_used.getText().toString()) == true ? Double.parseDouble(txb_used.getText().toString()) : 0.00);
                        product.put("note", txb_note.getText().toString());
                        product.put("action", chk_action.isChecked());
                        // The zone and UOM id and name both come from the selected SpinnerItem, so
                        // pre-filling can later find the spinner positions by id.
                        product.put("zone_id", ((SpinnerItem) sp_zones.getSelectedItem()).getId());
                        product.put("zone_name", ((SpinnerItem) sp_zones.getSelectedItem()).getName());
                        product.put("uom_id", ((SpinnerItem) sp_uom.getSelectedItem()).getId());
                        product.put("uom_name", ((SpinnerItem) sp_uom.getSelectedItem()).getName());

                        ((EventEditFragment) fragment).products.add(product);
                        ((EventEditFragment) fragment).products = Common.sort_array(((EventEditFragment) fragment).products, "product_name");
                        ((EventEditFragment) fragment).bindProducts();

                        // Resets the form for the next line; the value goes back to "0" and must
                        // be changed before the next submit passes.
                        txb_products.setTag(Long.valueOf(0));
                        txb_products.setText("");
                        txb_value.setText("0");
                        txb_price.setText("0");
                        txb_used.setText("0");
                        txb_note.setText("");
                        chk_action.setChecked(false);
                        txb_products.requestFocus();

                        // The message template's #PRODUCTS_COUNT# becomes the size of the updated
                        // list, e.g. 3 after the third distinct product.
                        Toast toast = Toast.makeText(getActivity(), getString(R.string.product_added_count).replace("#PRODUCTS_COUNT#", Integer.toString(((EventEditFragment) fragment).products.size())), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } catch (Exception ex) {
                        optimus.AddError("EventAddProductFragment", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            // An exception during setup is logged, and the rest of the wiring after the failing
            // step is skipped.
            optimus.AddError("EventAddProductFragment", ex.getMessage(), ex);
        }
    }
}
