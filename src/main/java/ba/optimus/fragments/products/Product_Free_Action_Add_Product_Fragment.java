/*
 * A dialog for adding or editing one entry in the products list of a
 * Product_Free_Action_Add_Fragment; an entry holds a product, a value, a price, a note and an
 * action flag. The opener sets item and fragment. onViewCreated fills the form from item, then
 * wires a product autocomplete backed by DL_Products.GET_Free_Action. Picking a suggestion stores
 * its product id in the product field's tag. The save button checks the tag and the value,
 * replaces any entry with the same product id, appends the new node, redraws the host through
 * bindProducts and clears the form for the next entry.
 */
package ba.optimus.fragments.products;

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
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Product_Free_Action_Add_Product_Fragment extends BaseDialogFragment {

    AutoCompleteTextView txb_products;
    EditText txb_value;
    EditText txb_note;
    EditText txb_price;
    CheckBox chk_action;
    /**
     * Read once in onViewCreated, so it must be set before the view is created. A product_id key
     * marks an edit, and then value, note, price and product_name are read as well.
     */
    public ObjectNode item;
    /**
     * The save handler casts this to Product_Free_Action_Add_Fragment and edits its products list
     * directly, so it must be that type by the time the button is pressed.
     */
    public Fragment fragment = null;
    /**
     * Holds no cursor until the first filter query runs; each filter run supplies a new one.
     */
    SimpleCursorAdapter mAdapterProducts;

    static Product_Free_Action_Add_Product_Fragment newInstance() {
        return new Product_Free_Action_Add_Product_Fragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here, before the dialog is built, so that the dialog picks up
        // optimus_dialog_m.
        setStyle(STYLE_NORMAL, R.style.optimus_dialog_m);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.product_free_action_add_product, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // Giving the adapter a null cursor closes the last query cursor, which would otherwise
        // stay open after the view is gone.
        if (mAdapterProducts != null)
            mAdapterProducts.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            txb_products = getView().findViewById(R.id.txb_products);
            txb_value = getView().findViewById(R.id.txb_value);
            txb_price = getView().findViewById(R.id.txb_price);
            txb_note = getView().findViewById(R.id.txb_note);
            chk_action = getView().findViewById(R.id.chk_action);

            // With a product_id present an existing entry is being edited, so the form is filled
            // from it; otherwise the fields keep the layout's defaults.
            if (item.get("product_id") != null) {
                txb_value.setText(item.get("value").asText());
                txb_note.setText(item.get("note").asText());
                txb_price.setText(item.get("price").asText());

                // The tag, not the text, carries the chosen product id. It is stored as a Long,
                // which the save handler later casts back.
                txb_products.setTag(item.get("product_id").asLong());
                txb_products.setText(item.get("product_name").asText());

                // item may lack an action key, so the checkbox is only set when the key exists.
                if (item.get("action") != null)
                    chk_action.setChecked(item.get("action").asBoolean());
            }

            mAdapterProducts = new SimpleCursorAdapter(
                    getActivity(),
                    R.layout.optimus_dropdown_item_product,
                    null,
                    new String[]{"name", "product_id"},
                    new int[]{R.id.lbl_product, R.id.lbl_product_barcode},
                    0);

            mAdapterProducts.setFilterQueryProvider(new FilterQueryProvider() {
                // The query argument is ignored and the field's current trimmed text is used
                // instead. On failure the error is logged, and the null cursor leaves the
                // suggestion list empty.
                public Cursor runQuery(CharSequence str) {
                    try {
                        return DL_Products.GET_Free_Action(txb_products.getText().toString().trim());
                    } catch (Exception ex) {
                        optimus.AddError("Product_Free_Action_Add_Product_Fragment", ex.getMessage(), ex);
                        return null;
                    }
                }
            });

            mAdapterProducts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cur) {
                    try {
                        // When a suggestion is picked, its name column becomes the text of the
                        // field.
                        return cur.getString(cur.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                        optimus.AddError("Product_Free_Action_Add_Product_Fragment", ex.getMessage(), ex);
                        return "";
                    }
                }
            });

            txb_products.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
                    try {
                        // rowId is the adapter's row id for the clicked suggestion. It is mapped
                        // to a product id, which becomes the tag checked on save, and focus moves
                        // on to the value field.
                        long id = DL_Products.GET_Product_ID_BY_id(rowId);

                        txb_products.setTag(id);
                        txb_value.requestFocus();
                    } catch (Exception e) {
                        optimus.AddError("Product_Free_Action_Add_Product_Fragment", e.getMessage(), e);
                    }
                }
            });

            txb_products.setAdapter(mAdapterProducts);
            txb_products.setThreshold(0);

            getView().findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        // The save is refused unless the tag holds a non-zero product id and the
                        // field has text. After a save the tag is 0, so typing a name without
                        // picking a suggestion is refused too.
                        if (Common.isNumeric(txb_products.getTag()) == false || Long.parseLong(txb_products.getTag().toString()) == 0 || TextUtils.isEmpty(txb_products.getText().toString())) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.need_to_select_product), 2);
                            return;
                        }

                        // The value must be numeric and non-zero. For example, "0", the reset
                        // value, is refused, while "2.5" is accepted.
                        if (Common.isNumeric(txb_value.getText()) == false || Double.parseDouble(txb_value.getText().toString()) == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.need_to_enter_value), 2);
                            return;
                        }

                        // Price is not checked above; text that does not parse throws into the
                        // catch below before the list is changed.
                        double price = Double.parseDouble(txb_price.getText().toString());

                        // replace an existing entry for the same product
                        int i = 0;
                        // Only the first entry with the same product id is removed, and the new
                        // node is appended. Editing therefore moves a product to the end: with
                        // entries A, B, C, re-saving A gives B, C, A. The break stops the loop
                        // right after the removal.
                        for (JsonNode node : ((Product_Free_Action_Add_Fragment) fragment).products) {
                            if (node.get("product_id").asLong() == ((Long) txb_products.getTag()).longValue()) {
                                ((Product_Free_Action_Add_Fragment) fragment).products.remove(i);
                                break;
                            }

                            i++;
                        }

                        ObjectNode product_node = JsonNodeFactory.instance.objectNode();
                        product_node.put("product_id", ((Long) txb_products.getTag()).longValue());
                        product_node.put("product_name", txb_products.getText().toString());
                        product_node.put("value", Double.parseDouble(txb_value.getText().toString()));
                        product_node.put("price", price);
                        product_node.put("note", txb_note.getText().toString());
                        product_node.put("action", chk_action.isChecked());

                        ((Product_Free_Action_Add_Fragment) fragment).products.add(product_node);
                        ((Product_Free_Action_Add_Fragment) fragment).bindProducts();

                        // The form is reset so that another product can be entered; nothing here
                        // dismisses the dialog, so it stays open after each save.
                        txb_products.setTag(0L);
                        txb_products.setText("");
                        txb_value.setText("0");
                        txb_price.setText("0");
                        txb_note.setText("");
                        chk_action.setChecked(false);

                        txb_products.requestFocus();

                        // The #PRODUCTS_COUNT# placeholder becomes the list size after the add.
                        // For example, it shows 3 when two other products were already listed.
                        Toast toast = Toast.makeText(getActivity(), getString(R.string.product_count_added).replace("#PRODUCTS_COUNT#", Integer.toString(((Product_Free_Action_Add_Fragment) fragment).products.size())), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } catch (Exception ex) {
                        // Any exception is logged. The form then keeps what was typed, because the
                        // reset comes after the add.
                        optimus.AddError("Product_Free_Action_Add_Product_Fragment", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            // A failure while wiring the view is only logged, so the dialog can still open with
            // some controls unwired.
            optimus.AddError("Product_Free_Action_Add_Product_Fragment", ex.getMessage(), ex);
        }
    }
}
