/*
 * A dialog for adding or editing one entry in the products_free list of a
 * Product_Free_Action_Add_Fragment; an entry holds a product, a value and a note, with no price or
 * action flag. The opener sets item and fragment. onViewCreated fills the form from item and warns
 * once if the free-action query returns no rows. It then wires an autocomplete over
 * DL_Products.GET_Free_Action, where a picked suggestion puts its product id in the product
 * field's tag. The save button checks the tag and the value, swaps out any entry with the same id,
 * appends the new node, redraws the host through bindProducts and clears the form.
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

public class Product_Free_Action_Add_Product_Free_Fragment extends BaseDialogFragment {

    AutoCompleteTextView txb_products;
    EditText txb_value;
    EditText txb_note;
    /**
     * Read in onViewCreated, so it must be set before the view exists. A product_id key means
     * editing, and then value, note and product_name must also be present.
     */
    public ObjectNode item;
    /**
     * The save handler casts this to Product_Free_Action_Add_Fragment and changes its
     * products_free list in place.
     */
    public Fragment fragment = null;
    /**
     * Starts without a cursor; each filter run hands it a fresh one.
     */
    SimpleCursorAdapter mAdapterProducts;

    static Product_Free_Action_Add_Product_Free_Fragment newInstance() {
        return new Product_Free_Action_Add_Product_Free_Fragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog style has to be chosen here, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.optimus_dialog_m);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.product_free_action_add_product_free, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // Swapping in a null cursor closes the cursor from the last query.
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
            txb_note = getView().findViewById(R.id.txb_note);

            // Filling the form only when item has a product_id separates editing an entry from
            // adding a new one.
            if (item.get("product_id") != null) {
                txb_value.setText(item.get("value").asText());
                txb_note.setText(item.get("note").asText());

                // The product id travels in the tag as a Long; the save handler casts it back to
                // Long and compares it with list entries.
                txb_products.setTag(item.get("product_id").asLong());
                txb_products.setText(item.get("product_name").asText());
            }

            // An unfiltered query is run only to count the available rows, and its cursor is
            // closed straight after.
            Cursor freeCursor = DL_Products.GET_Free_Action("");
            int freeCount = freeCursor.getCount();
            freeCursor.close();
            // With zero rows the user is told there is no free action, but setup continues and the
            // dialog stays usable.
            if(freeCount == 0){
                Notifications.showNotification(getActivity(), "", getString(R.string.no_free_action), 2);
            }

            mAdapterProducts = new SimpleCursorAdapter(
                    getActivity(),
                    R.layout.optimus_dropdown_item_product,
                    null,
                    new String[]{"name", "product_id"},
                    new int[]{R.id.lbl_product, R.id.lbl_product_barcode},
                    0);

            mAdapterProducts.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence str) {
                    try {
                        // The typed text is read from the field itself rather than from the
                        // argument. A failed query is logged and returns null, which shows no
                        // suggestions.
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
                        // This name column is what fills the field when a suggestion is chosen.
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
                        // The adapter row id is turned into the product id that the save check
                        // requires, and focus then moves to the value field.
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
                        // The save needs a non-zero numeric tag and non-empty text. Because a save
                        // resets the tag to 0, a name typed without picking a suggestion is
                        // rejected.
                        if (Common.isNumeric(txb_products.getTag()) == false || Long.parseLong(txb_products.getTag().toString()) == 0 || TextUtils.isEmpty(txb_products.getText().toString())) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.need_to_select_product), 2);
                            return;
                        }

                        // A value of "0", which is also what the reset leaves, is rejected; any
                        // other number, such as "1", passes.
                        if (Common.isNumeric(txb_value.getText()) == false || Double.parseDouble(txb_value.getText().toString()) == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.need_to_enter_value), 2);
                            return;
                        }

                        // replace an existing entry for the same product
                        int i = 0;
                        // The first entry with a matching product id is removed, and the break
                        // ends the loop at once. The new node is then appended, so an edited
                        // product moves to the end of the list.
                        for (JsonNode node : ((Product_Free_Action_Add_Fragment) fragment).products_free) {
                            if (node.get("product_id").asLong() == ((Long) txb_products.getTag()).longValue()) {
                                ((Product_Free_Action_Add_Fragment) fragment).products_free.remove(i);
                                break;
                            }

                            i++;
                        }

                        // The node holds only product_id, product_name, value and note. The value
                        // is parsed again from the text checked above.
                        ObjectNode product_node = JsonNodeFactory.instance.objectNode();
                        product_node.put("product_id", ((Long) txb_products.getTag()).longValue());
                        product_node.put("product_name", txb_products.getText().toString());
                        product_node.put("value", Double.parseDouble(txb_value.getText().toString()));
                        product_node.put("note", txb_note.getText().toString());

                        ((Product_Free_Action_Add_Fragment) fragment).products_free.add(product_node);
                        ((Product_Free_Action_Add_Fragment) fragment).bindProducts();

                        // Clearing the form lets the next product be entered straight away; the
                        // dialog itself is not dismissed.
                        txb_products.setTag(0L);
                        txb_products.setText("");
                        txb_value.setText("0");
                        txb_note.setText("");

                        txb_products.requestFocus();

                        // #PRODUCTS_COUNT# is replaced by the size of products_free after the add.
                        // For example, replacing an existing entry leaves the count unchanged.
                        Toast toast = Toast.makeText(getActivity(), getString(R.string.product_count_added).replace("#PRODUCTS_COUNT#", Integer.toString(((Product_Free_Action_Add_Fragment) fragment).products_free.size())), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } catch (Exception ex) {
                        // Any exception is logged and the form is left as typed, because the reset
                        // only runs after a successful add.
                        optimus.AddError("Product_Free_Action_Add_Product_Fragment", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            // Errors during setup are logged only, so the dialog may open with some listeners
            // missing.
            optimus.AddError("Product_Free_Action_Add_Product_Fragment", ex.getMessage(), ex);
        }
    }
}
