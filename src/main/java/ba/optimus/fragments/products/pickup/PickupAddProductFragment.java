/*
 * Runs a dialog where the user picks a product from an autocomplete list backed by a database
 * cursor, then enters a quantity, a reverse flag, a note and a reference, and adds the entry to
 * the product list of the host fragment. Before the view is created, the caller sets `fragment` to
 * a PickupAddFragment and sets `item`; a product_id in `item` makes the form open prefilled.
 * Picking a suggestion stores the product id and name as the autocomplete field's tag. Saving
 * reads that tag, drops matching entries from the host list, appends a new node, passes the list
 * through Common.sort_array by product_name and asks the host to rebind. The form then clears for
 * the next entry.
 */
package ba.optimus.fragments.products.pickup;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class PickupAddProductFragment extends BaseDialogFragment
{
    /**
     * Host that owns the product list; every save casts it to PickupAddFragment, so it must be
     * that type.
     */
    public Fragment fragment = null;
    /**
     * Entry to edit, read in onViewCreated; it must be non-null there, otherwise the exception is
     * caught and the rest of the setup, including the save button, is skipped.
     */
    public ObjectNode item;

    public PickupAddProductFragment() {
    }

    public static PickupAddProductFragment newInstance() {
        return new PickupAddProductFragment();
    }

    EditText txb_note;
    EditText txb_reference;
    CheckBox chk_reverse;
    EditText txb_value;
    AutoCompleteTextView txb_products;
    SimpleCursorAdapter mAdapterProducts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(BaseDialogFragment.STYLE_NORMAL, R.style.ThemeDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_manipulation_add_product, container, false);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // changeCursor(null) closes the current cursor, so the query result does not outlive the
        // view.
        if (mAdapterProducts != null) {
            mAdapterProducts.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            chk_reverse = (CheckBox) getView().findViewById(R.id.chk_reverse);
            txb_products = (AutoCompleteTextView) getView().findViewById(R.id.txb_products);
            txb_value = (EditText) getView().findViewById(R.id.txb_value);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            txb_reference = (EditText) getView().findViewById(R.id.txb_reference);

            // The adapter starts with no cursor. The filter below supplies one as the user types,
            // and its name, code and barcode columns fill the three text views of each dropdown
            // row.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(), R.layout.simple_dropdown_product_item, null,
                    new String[]{"name", "code", "barcode"},
                    new int[]{R.id.txt_name, R.id.txt_code, R.id.txt_barcode}, 0);
            mAdapterProducts.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // The query uses the field's current text, not the constraint argument,
                        // and trims surrounding spaces first.
                        String q = txb_products.getText().toString().trim();

                        // The returned cursor becomes the adapter's data. If the query throws,
                        // null is returned and the list shows no suggestions.
                        return DL_Products.GET(q, false, false, 0l, 0l, 0l, false, false, 0, 0l, false, false, true);
                    } catch (Exception e) {
                        optimus.AddError("PickupAddProductFragment", e.getMessage(), e);
                    }

                    return null;
                }
            });
            mAdapterProducts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor c) {
                    try {
                        // The name column is the text written into the field when a suggestion is
                        // chosen.
                        return c.getString(c.getColumnIndexOrThrow("name"));
                    } catch (Exception e) {
                        optimus.AddError("PickupAddProductFragment", e.getMessage(), e);
                    }

                    return "";
                }
            });

            txb_products.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Completion fetches the chosen row through getItem, which moves the
                        // cursor to that position, so the current row is the clicked product.
                        if (((SimpleCursorAdapter) txb_products.getAdapter()).getCursor() == null) {
                            return;
                        }

                        ObjectNode item = JsonNodeFactory.instance.objectNode();
                        item.put("product_id", ((SimpleCursorAdapter) txb_products.getAdapter()).getCursor().getLong(((SimpleCursorAdapter) txb_products.getAdapter()).getCursor().getColumnIndex("product_id")));
                        item.put("product_name", ((SimpleCursorAdapter) txb_products.getAdapter()).getCursor().getString(((SimpleCursorAdapter) txb_products.getAdapter()).getCursor().getColumnIndex("name")));

                        // The tag marks a confirmed selection, and the save handler refuses to
                        // proceed without one.
                        txb_products.setTag(item);

                        txb_value.requestFocus();
                    } catch (Exception ex) {
                        optimus.AddError("PickupAddProductFragment", ex.getMessage(), ex);
                    }
                }
            });
            txb_products.setAdapter(mAdapterProducts);
            // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions start
            // after one character.
            txb_products.setThreshold(0);
            txb_products.requestFocus();

            // Editing an existing entry: prefill the form
            if (item.get("product_id") != null) {
                // Prefill expects the same keys that the save handler writes into pitem: reverse,
                // value, note, reference and product_name.
                chk_reverse.setChecked(item.get("reverse").asBoolean());
                txb_value.setText(item.get("value").asText());
                txb_note.setText(item.get("note").asText());
                txb_reference.setText(item.get("reference").asText());
                // Using the passed item as the tag lets the user save without picking the product
                // again, reusing its id and name.
                txb_products.setTag(item);
                txb_products.setText(item.get("product_name").asText());
                txb_value.requestFocus();
            }

            getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        if (txb_products.getTag() == null) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_pick_product), 2);
                            return;
                        }

                        ObjectNode item = (ObjectNode)txb_products.getTag();

                        // A non-numeric quantity or one that parses to zero is rejected. For
                        // example, "0.0" parses to 0 and fails, while "2.5" passes.
                        if (!Common.isNumeric(txb_value.getText()) || Double.parseDouble(txb_value.getText().toString()) == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_enter_quantity), 2);
                            return;
                        }

                        // Replace any existing entry for the same product
                        for (int i = 0; i < ((PickupAddFragment) fragment).products.size(); i++) {
                            if (((PickupAddFragment) fragment).products.get(i).get("product_id").asLong() == item.get("product_id").asLong()) {
                                ((PickupAddFragment) fragment).products.remove(i);
                            }
                        }

                        ObjectNode pitem = JsonNodeFactory.instance.objectNode();
                        pitem.put("product_id", item.get("product_id").asLong());
                        pitem.put("product_name", item.get("product_name").asText());
                        pitem.put("reverse", chk_reverse.isChecked());
                        // The numeric check above has already passed, so the parsed double is what
                        // gets stored here.
                        pitem.put("value", Common.isNumeric(txb_value.getText().toString()) ? Double.parseDouble(txb_value.getText().toString()) : 0f);
                        pitem.put("note", txb_note.getText().toString());
                        pitem.put("reference", txb_reference.getText().toString());

                        ((PickupAddFragment) fragment).products.add(pitem);
                        ((PickupAddFragment) fragment).products = Common.sort_array(((PickupAddFragment) fragment).products, "product_name");

                        ((PickupAddFragment) fragment).bindProducts();

                        // Clearing the tag forces a new pick before the next save. The value
                        // resets to "0", which the quantity check rejects until the user changes
                        // it.
                        txb_products.setTag(null);
                        txb_products.setText("");
                        txb_value.setText("0");
                        txb_note.setText("");
                        txb_reference.setText("");

                        txb_products.requestFocus();

                        // The message substitutes the host's current entry count for the
                        // #PRODUCTS_COUNT# placeholder. For example, with three entries it shows
                        // the string with "3" in that place.
                        Toast toast = Toast.makeText(getActivity(), getString(R.string.product_added_count).replace("#PRODUCTS_COUNT#", Integer.toString(((PickupAddFragment) fragment).products.size())), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } catch (Exception ex) {
                        optimus.AddError("PickupAddProductFragment", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            // Any setup failure is logged through optimus.AddError, and the steps after the
            // failing one do not run.
            optimus.AddError("PickupAddProductFragment", ex.getMessage(), ex);
        }
    }
}
