/*
 * Shows a dialog for picking one marketing product and entering its value, reverse flag, note and
 * reference, then merging that entry into the products list of the parent MaterialsAddFragment.
 * The product field autocompletes from DL_Products.GET_Product_For_Marketing. Choosing a
 * suggestion stores the product's id and name as an ObjectNode in the field's tag, and the save
 * button reads the product from that tag. The caller must set fragment to a MaterialsAddFragment
 * and item to an ObjectNode before the view is created; an item carrying product_id prefills the
 * form for editing. After each save the form resets so another product can be added without
 * closing the dialog.
 */
package ba.optimus.fragments.marketing.materials;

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

@SuppressWarnings("deprecation")
public class MaterialsAddProductFragment extends BaseDialogFragment {

    /**
     * Backs the product suggestions; it starts with no cursor and gets one from the filter query
     * provider as the user types.
     */
    SimpleCursorAdapter mAdapterProducts;
    /**
     * Parent screen whose products list receives saved entries; it is cast to MaterialsAddFragment
     * when saving.
     */
    public Fragment fragment = null;
    /**
     * Entry handed in by the caller; a product_id field in it switches the form to edit mode and
     * supplies the other field values.
     */
    public ObjectNode item;
    CheckBox chk_reverse;
    AutoCompleteTextView txb_products;
    EditText txb_value;
    EditText txb_note;
    EditText txb_reference;

    public static MaterialsAddProductFragment newInstance() {
        return new MaterialsAddProductFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_marketing_materials_add_product, container, false);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            chk_reverse = getView().findViewById(R.id.chk_reverse);
            txb_products = getView().findViewById(R.id.txb_products);
            txb_value = getView().findViewById(R.id.txb_value);
            txb_note = getView().findViewById(R.id.txb_note);
            txb_reference = getView().findViewById(R.id.txb_reference);

            // Runs the product query with an empty filter only to count rows; a count of zero
            // warns that products are not loaded, and the cursor is closed at once since only the
            // count is needed.
            Cursor countCursor = DL_Products.GET_Product_For_Marketing("");
            int productCount = countCursor.getCount();
            countCursor.close();
            if (productCount == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.text_Notification_not_loaded_products), 2);
            }

            mAdapterProducts = new SimpleCursorAdapter(getActivity(), R.layout.product_item, null, new String[]{"product_name", "code", "barcode"}, new int[]{R.id.tv_product_name, R.id.tv_code, R.id.tv_barcode,},
                    0);
            mAdapterProducts.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence str) {
                    try {
                        // Filters by the field's current trimmed text rather than the constraint
                        // argument; a failed query is logged and returns null, so no suggestions
                        // are shown.
                        return DL_Products.GET_Product_For_Marketing(txb_products.getText().toString().trim());
                    } catch (Exception ex) {
                        optimus.AddError("MaterialsAddProductFragment", ex.getMessage(), ex);
                    }
                    return null;
                }
            });
            mAdapterProducts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor cur) {
                    try {
                        // The product_name column is the text the field shows after a suggestion
                        // is chosen; a failure is logged and an empty string is used instead.
                        return cur.getString(cur.getColumnIndexOrThrow("product_name"));
                    } catch (Exception ex) {
                        optimus.AddError("MaterialsAddProductFragment", ex.getMessage(), ex);
                    }
                    return "";
                }
            });

            txb_products
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                            try {
                                // With no cursor there is no row to read, so the click is ignored
                                // and the tag keeps its previous value.
                                if (((SimpleCursorAdapter) txb_products.getAdapter()).getCursor() == null) return;

                                // Copies id and name from the adapter cursor's current row into a
                                // new node; the save handler takes the product from this tag, not
                                // from the typed text.
                                ObjectNode o = JsonNodeFactory.instance.objectNode();
                                o.put("product_id", ((SimpleCursorAdapter) txb_products.getAdapter()).getCursor().getLong(((SimpleCursorAdapter) txb_products.getAdapter()).getCursor().getColumnIndex("product_id")));
                                o.put("product_name", ((SimpleCursorAdapter) txb_products.getAdapter()).getCursor().getString(((SimpleCursorAdapter) txb_products.getAdapter()).getCursor().getColumnIndex("product_name")));
                                txb_products.setTag(o);
                                txb_value.requestFocus();
                            } catch (Exception ex) {
                                optimus.AddError("MaterialsAddProductFragment", ex.getMessage(), ex);
                            }
                        }
                    });
            txb_products.setAdapter(mAdapterProducts);

            txb_products.setThreshold(0);
            txb_products.requestFocus();

            // Edit mode: the existing entry becomes the tag, so saving again replaces it by its
            // product_id; reverse, value, note, reference and product_name must be present in item
            // for this block to run.
            if (item.get("product_id") != null) {
                chk_reverse.setChecked(item.get("reverse").asBoolean());
                txb_value.setText(item.get("value").asText());
                txb_note.setText(item.get("note").asText());
                txb_reference.setText(item.get("reference").asText());
                txb_products.setTag(item);
                txb_products.setText(item.get("product_name").asText());

                txb_value.requestFocus();
            }
            getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // The tag holds the selected product, or a placeholder after a save
                        if (!(txb_products.getTag() instanceof ObjectNode)) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.text_missing_product), 2);
                            return;
                        }

                        // Only product_id and product_name are read from the tag; the other values
                        // come from the form fields.
                        ObjectNode product = (ObjectNode) txb_products.getTag();

                        // Value must pass Common.isNumeric and parse to a non-zero number, so "0"
                        // or "0.00" is rejected while "12.5" passes.
                        if (Common.isNumeric(txb_value.getText()) == false || Double.parseDouble(txb_value.getText().toString()) == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.text_missing_price), 2);
                            return;
                        }


                        // Drops the parent's entry with the same product_id before adding, so
                        // saving a product already in the list replaces it instead of adding it
                        // twice.
                        for (int i = 0; i < ((MaterialsAddFragment) fragment).products.size(); i++) {
                            if (((MaterialsAddFragment) fragment).products.get(i).get("product_id").asLong() == product.get("product_id").asLong()) {
                                ((MaterialsAddFragment) fragment).products.remove(i);
                            }
                        }

                        // Builds a fresh node instead of reusing the tag, so the parent list holds
                        // the form's current values.
                        ObjectNode o = JsonNodeFactory.instance.objectNode();
                        o.put("product_id", product.get("product_id").asLong());
                        o.put("product_name", product.get("product_name").asText());
                        o.put("reverse", chk_reverse.isChecked());
                        o.put("value", Common.isNumeric(txb_value.getText().toString()) ? Double.parseDouble(txb_value.getText().toString()) : 0);
                        o.put("note", txb_note.getText().toString());
                        o.put("reference", txb_reference.getText().toString());
                        ((MaterialsAddFragment) fragment).products.add(o);

                        ((MaterialsAddFragment) fragment).products = Common.sort_array(((MaterialsAddFragment) fragment).products, "product_name");
                        ((MaterialsAddFragment) fragment).bindProducts();

                        // A Long tag makes the instanceof check fail until a new suggestion is
                        // chosen, so pressing save again cannot re-add the same product; the value
                        // resets to "0", which also fails validation until changed.
                        txb_products.setTag(0L);
                        txb_products.setText("");
                        txb_value.setText("0");
                        txb_note.setText("");
                        txb_reference.setText("");
                        txb_products.requestFocus();

                        // Puts the parent list size in place of #PRODUCTS_COUNT#, e.g. a list of
                        // three entries after this save shows 3.
                        Toast t = Toast.makeText(getActivity(), getString(R.string.text_products_value).replace("#PRODUCTS_COUNT#", Integer.toString(((MaterialsAddFragment) fragment).products.size())), Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    } catch (Exception ex) {
                        optimus.AddError("MaterialsAddProductFragment", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("MaterialsAddProductFragment", ex.getMessage(), ex);
        }
    }
}
