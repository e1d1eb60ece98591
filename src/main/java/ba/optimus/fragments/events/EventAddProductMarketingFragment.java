/*
 * A dialog for choosing a competition and one of its products, entering a non-zero value, a note
 * and a unit of measure, and adding the entry to the products_marketing list of the
 * EventEditFragment held in fragment. The caller must set fragment and item before the view is
 * created. If item carries product_id, the dialog opens pre-filled for editing. The two
 * autocomplete fields keep the selection state in their tags: txb_competitions holds the chosen
 * competition tag, and txb_products holds 0L until a product row is picked, then an ObjectNode.
 * After each add the host list is re-sorted by competition_id and rebound, and the fields are
 * cleared so more products can be added without closing the dialog.
 */
package ba.optimus.fragments.events;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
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

public class EventAddProductMarketingFragment extends BaseDialogFragment {

    /**
     * Host that receives the entries; it is cast to EventEditFragment on every add, so another
     * host type makes the click throw, and the exception is caught and logged.
     */
    public Fragment fragment = null;

    // items
    public ObjectNode item;

    // items
    ArrayList<AutocompleteItem> competition_items = new ArrayList<>();
    /**
     * Built once in onViewCreated from competition_items, a "-" placeholder followed by every
     * competition row.
     */
    AutocompleteAdapter adapter_competitions;

    // items
    SpinnerItem[] uom_items;

    // controls
    AutoCompleteTextView txb_competitions, txb_products;
    /**
     * Holds no cursor at first; its rows come from the FilterQueryProvider each time the product
     * field filters.
     */
    SimpleCursorAdapter mAdapterProducts;
    EditText txb_value, txb_note;
    Spinner sp_uom;

    /**
     * Takes no arguments; callers assign fragment and item directly on the returned instance.
     */
    static EventAddProductMarketingFragment newInstance() {
        return new EventAddProductMarketingFragment();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the app theme with the normal dialog style, so the dialog takes on the app's full
        // theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_add_product_marketing, container, false);
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            txb_competitions = getView().findViewById(R.id.txb_competitions);
            txb_products = getView().findViewById(R.id.txb_products);
            txb_value = getView().findViewById(R.id.txb_value);
            txb_note = getView().findViewById(R.id.txb_note);
            sp_uom = getView().findViewById(R.id.sp_uom);
            // Both tags start as 0L, so a new dialog reads as nothing selected and the Add check
            // rejects it until a product is picked.
            txb_competitions.setTag(0L);
            txb_products.setTag(0L);

            // spinners
            Cursor uom = DL_Additional.GET_UOM();
            // The array is sized to the row count and filled by cursor position, so index i
            // matches spinner position i; the edit branch relies on this when it selects a unit.
            uom_items = new SpinnerItem[uom.getCount()];
            while (uom.moveToNext()) {
                uom_items[uom.getPosition()] = new SpinnerItem(
                        uom.getLong(uom.getColumnIndex("uom_id")),
                        uom.getString(uom.getColumnIndex("name")),
                        uom.getString(uom.getColumnIndex("name"))
                );
            }
            // The rows have already been copied into SpinnerItem objects, so the cursor is not
            // needed after this point.
            uom.close();
            SpinnerAdapter uom_adapter = new SpinnerAdapter(getActivity(), R.layout.layout_filter_spinner, uom_items);
            sp_uom.setAdapter(uom_adapter);

            // if edit
            if (item.get("product_id") != null) {

                // Edit mode: item must carry value, note, competition_id, competition_name,
                // product_name and uom_id, or the outer catch logs the error and skips the rest of
                // setup. The product tag is set to item itself, so Add works right away and
                // replaces the entry with the same product_id.
                txb_value.setText(item.get("value").asText());
                txb_note.setText(item.get("note").asText());
                txb_competitions.setTag(item.get("competition_id").asLong());
                txb_competitions.setText(item.get("competition_name").asText());
                txb_products.setTag(item);
                txb_products.setText(item.get("product_name").asText());

                // Selects the unit whose id equals item's uom_id; if none matches, the spinner
                // keeps its default first position.
                for (int i = 0; i < uom_items.length; i++) {
                    if (uom_items[i].getId() == item.get("uom_id").asLong()) {
                        sp_uom.setSelection(i);
                        break;
                    }
                }

            }

            // bind products
            mAdapterProducts = new SimpleCursorAdapter(
                    getActivity(), R.layout.layout_competitions_table, null,
                    new String[]{
                            "competition_name", "name", "code",
                    },
                    new int[]{
                            R.id.lit_competition, R.id.lit_name, R.id.lit_code
                    }, 0);
            Cursor c_competitions = DL_Additional.Get_Competitions("", 0L);
            // The placeholder with id 0 heads the list, matching the 0L tag a fresh dialog starts
            // with.
            competition_items.add(new AutocompleteItem(0L, "-"));
            while (c_competitions.moveToNext())
                competition_items.add(new AutocompleteItem(
                        c_competitions.getLong(c_competitions.getColumnIndex("competition_id")),
                        c_competitions.getString(c_competitions.getColumnIndex("name")),
                        c_competitions.getString(c_competitions.getColumnIndex("address"))
                ));
            c_competitions.close();
            adapter_competitions = new AutocompleteAdapter(getActivity(), R.layout.layout_competitions_table, competition_items);
            // Picking a competition copies the clicked row view's tag into txb_competitions, then
            // resets the product pick, value and note so a product from an earlier choice is not
            // carried over.
            txb_competitions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    try {
                        // 0. set tag
                        txb_competitions.setTag(itemView.getTag());

                        // 1. clear all items
                        txb_note.setText("");
                        txb_value.setText("0");
                        txb_products.setTag((long) 0);
                        txb_products.setText("");
                        txb_products.requestFocus();
                    } catch (Exception ex) {
                        optimus.AddError("EventAddProductMarketingFragment", ex.getMessage(), ex);
                    }
                }
            });
            txb_competitions.setAdapter(adapter_competitions);
            txb_competitions.setThreshold(0);

            mAdapterProducts.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Ignores the constraint argument and queries with the trimmed text
                        // currently in the field; on failure it returns null so the list shows no
                        // rows.
                        return DL_Additional.Get_Competition_Items(0L, 0L, txb_products.getText().toString().trim());
                    } catch (Exception ex) {
                        optimus.AddError("EventAddProductMarketingFragment", ex.getMessage(), ex);
                    }
                    return null;
                }
            });
            mAdapterProducts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        // Sets the text placed in the field after a pick to the row's name column;
                        // "" is returned if the column is missing.
                        final int columnIndex = cursor.getColumnIndexOrThrow("name");
                        return cursor.getString(columnIndex);
                    } catch (Exception ex) {
                        optimus.AddError("EventAddProductMarketingFragment", ex.getMessage(), ex);
                    }
                    return "";
                }
            });
            txb_products.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    try {

                        // id is the row id the cursor adapter reports for the clicked row. The
                        // full row is looked up and its four fields are stored as an ObjectNode
                        // tag. If no row is found, the tag keeps its previous value.
                        Cursor cursor = DL_Additional.Get_Competition_Item_BylongID(id);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                ObjectNode temp = JsonNodeFactory.instance.objectNode();
                                temp.put("product_id", cursor.getLong(cursor.getColumnIndex("product_id")));
                                temp.put("product_name", cursor.getString(cursor.getColumnIndex("product_name")));
                                temp.put("competition_id", cursor.getLong(cursor.getColumnIndex("competition_id")));
                                temp.put("competition_name", cursor.getString(cursor.getColumnIndex("competition_name")));
                                txb_products.setTag(temp);
                            }
                            cursor.close();
                        }

                        // Moves the user straight to entering the quantity.
                        txb_value.requestFocus();

                    } catch (Exception ex) {
                        optimus.AddError("EventAddProductMarketingFragment", ex.getMessage(), ex);
                    }
                }
            });
            txb_products.setAdapter(mAdapterProducts);
            txb_products.setThreshold(0);
            txb_products.requestFocus();

            // Shown explicitly here because Add is the only action this dialog wires up.
            getView().findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // check items
                        if (!(txb_products.getTag() instanceof ObjectNode)) {
                            // The tag is still a Long (0L) when no product row was picked and the
                            // dialog was not opened for editing.
                            Notifications.showNotification(getActivity(), "", getString(R.string.msg_product_select_one), 2);
                            return;
                        }

                        // Holds the picked row's product and competition fields, or the edited
                        // item.
                        ObjectNode data = (ObjectNode) txb_products.getTag();

                        // value must be a non-zero number
                        if (!Common.isNumeric(txb_value.getText()) || Double.parseDouble(txb_value.getText().toString()) == 0) {
                            // Rejects empty, non-numeric or zero input: "0" and "abc" are refused,
                            // "2.5" is accepted.
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_enter_quantity), 2);
                            return;
                        }

                        // remove exists item
                        for (int i = 0; i < ((EventEditFragment) fragment).products_marketing.size(); i++) {
                            // An existing entry with the same product_id is removed before the new
                            // one is appended, so adding a product again replaces its earlier
                            // entry.
                            if (((EventEditFragment) fragment).products_marketing.get(i).get("product_id").asLong() == data.get("product_id").asLong()) {
                                ((EventEditFragment) fragment).products_marketing.remove(i);
                            }
                        }

                        // add product
                        ObjectNode item = JsonNodeFactory.instance.objectNode();
                        // The new entry combines the picked product fields, the parsed value, the
                        // note and the selected spinner unit's id and name.
                        item.put("product_id", data.get("product_id").asLong());
                        item.put("product_name", data.get("product_name").asText());
                        item.put("competition_id", data.get("competition_id").asLong());
                        item.put("competition_name", data.get("competition_name").asText());
                        item.put("value", Double.parseDouble(txb_value.getText().toString()));
                        item.put("note", txb_note.getText().toString());
                        item.put("uom_id", ((SpinnerItem) sp_uom.getSelectedItem()).getId());
                        item.put("uom_name", ((SpinnerItem) sp_uom.getSelectedItem()).getName());
                        ((EventEditFragment) fragment).products_marketing.add(item);

                        ((EventEditFragment) fragment).products_marketing = Common.sort_array(((EventEditFragment) fragment).products_marketing, "competition_id");

                        // bind data
                        ((EventEditFragment) fragment).bindProducts();

                        // clear all items
                        txb_products.setTag((long) 0);
                        // The tag is set back to 0L so the next Add needs a fresh product pick;
                        // the dialog stays open.
                        txb_products.setText("");
                        txb_value.setText("0");
                        txb_note.setText("");
                        txb_products.requestFocus();

                        // items count
                        Toast toast = Toast.makeText(getActivity(), getString(R.string.msg_products_added).replace("#PRODUCTS_COUNT#", Integer.toString(((EventEditFragment) fragment).products_marketing.size())), Toast.LENGTH_SHORT);
                        // The message's #PRODUCTS_COUNT# placeholder was replaced with the host
                        // list size after this add, and the toast is centred on screen.
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    } catch (Exception ex) {
                        optimus.AddError("EventAddProductMarketingFragment", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            // Any setup failure is logged here, and the remaining setup steps are skipped.
            optimus.AddError("EventAddProductMarketingFragment", ex.getMessage(), ex);
        }
    }
}
