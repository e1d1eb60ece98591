/*
 * Collects one product line for a reception. The user picks a product from a cursor-backed
 * autocomplete, then enters a quantity, note, reference and a reverse flag, and submits. The
 * chosen product is held as an ObjectNode in the autocomplete's tag, which submit reads and
 * validates. A valid line replaces the parent ReceptionAddFragment's entry for the same
 * product_id, the parent's list is re-sorted by product_name and rebound, and the form is cleared
 * for the next line. Callers must set item and fragment before the view is created; a null item
 * throws before the submit button is wired.
 */
package ba.optimus.fragments.products.reception;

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

public class ReceptionAddProductFragment extends BaseDialogFragment {


    /**
     * Entry to edit, or an empty node for a new line. Having a product_id switches onViewCreated
     * into edit mode, which then also needs reverse, value, note, reference and product_name, or
     * it throws and the submit button is never wired.
     */
    public ObjectNode item;
    /**
     * Parent dialog. Submit casts it to ReceptionAddFragment and edits its products array in
     * place, so any other fragment type makes every submit fail with a logged ClassCastException.
     */
    public Fragment fragment = null;

    public static ReceptionAddProductFragment newInstance() {
        return new ReceptionAddProductFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen dialog theme; setStyle has to run here, before the dialog is created, to
        // take effect.
        setStyle(BaseDialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reception_add_product, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // changeCursor closes the adapter's current cursor, so the last suggestion query is
        // released when the view goes away.
        if (mAdapterProducts != null) {
            mAdapterProducts.changeCursor(null);
        }
        super.onDestroyView();
    }

    /**
     * View references, valid only while the view exists; the listeners below read them at event
     * time.
     */
    CheckBox chk_reverse;
    AutoCompleteTextView txb_products;
    EditText txb_value;
    EditText txb_note;
    EditText txb_reference;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            chk_reverse = (CheckBox) getView().findViewById(R.id.chk_reverse);
            txb_products = (AutoCompleteTextView) getView().findViewById(R.id.txb_products);

            txb_value = (EditText) getView().findViewById(R.id.txb_value);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            txb_reference = (EditText) getView().findViewById(R.id.txb_reference);

            // Starts with no cursor; suggestions arrive through the filter provider below, which
            // maps the name, code and barcode columns to the three text views of each row.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(),
                    R.layout.item_autocomplete_suggestion,
                    null,
                    new String[]{"name", "code", "barcode"},
                    new int[]{R.id.txt_name, R.id.txt_code, R.id.txt_barcode},
                    0);

            mAdapterProducts.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    Cursor cur = null;
                    try {

                        // Ignores constraint and queries with the trimmed text of the field
                        // itself, so leading or trailing spaces never change the search; the fixed
                        // flag and id arguments are the same on every query. A failed query is
                        // logged and yields null, which leaves the dropdown empty.
                        cur = DL_Products.GET(txb_products.getText().toString().trim(),
                                false,
                                false,
                                0l,
                                0l,
                                0l,
                                false,
                                false,
                                0,
                                0l,
                                false, false, true);
                    } catch (Exception ex) {
                        optimus.AddError("ReceptionAddProductFragment", ex.getMessage(), ex);
                    }
                    return cur;
                }


            });
            // Decides the text put in the field when a suggestion is chosen: the row's name
            // column, or an empty string if the column is missing or reading fails.
            mAdapterProducts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

                @Override
                public CharSequence convertToString(Cursor cursor) {
                    String name = "";
                    try {
                        int colIndex = cursor.getColumnIndexOrThrow("name");
                        name = cursor.getString(colIndex);

                    } catch (Exception ex) {
                        optimus.AddError("ReceptionAddProductFragment", ex.getMessage(), ex);
                    }
                    return name;
                }
            });

            txb_products.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    try {
                        // Takes product_id and name from the adapter cursor's current row rather
                        // than from position or id; with a null cursor nothing is selected.
                        Cursor cur = ((SimpleCursorAdapter) txb_products.getAdapter()).getCursor();
                        if (cur == null) {
                            return;
                        }

                        ObjectNode prod = JsonNodeFactory.instance.objectNode();
                        prod.put("product_id", cur.getLong(cur.getColumnIndex("product_id")));
                        prod.put("product_name", cur.getString(cur.getColumnIndex("name")));

                        // The tag carries the selection to submit. Typing alone never sets it, so
                        // free text without a chosen suggestion fails the instanceof check there.
                        txb_products.setTag(prod);
                        txb_value.requestFocus();
                    } catch (Exception ex) {
                        optimus.AddError("ReceptionAddProductFragment", ex.getMessage(), ex);
                    }
                }
            });

            txb_products.setAdapter(mAdapterProducts);
            // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions start
            // after the first typed character.
            txb_products.setThreshold(0);
            txb_products.requestFocus();

            // Edit mode: the existing line fills every field and becomes the tag directly, since
            // it already holds product_id and product_name like a picked suggestion.
            if (item.get("product_id") != null) {
                chk_reverse.setChecked(item.get("reverse").asBoolean());
                txb_value.setText(item.get("value").asText());
                txb_note.setText(item.get("note").asText());
                txb_reference.setText(item.get("reference").asText());
                txb_products.setTag(item);
                txb_products.setText(item.get("product_name").asText());
                txb_value.requestFocus();
            }

            this.getView().findViewById(R.id.btn_submit).setVisibility(View.VISIBLE);
            this.getView().findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // after a product is added the tag is reset to a Long, so no product is selected
                        if (!(txb_products.getTag() instanceof ObjectNode)) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_pick_product), 2);
                            return;
                        }

                        ObjectNode prod = (ObjectNode) txb_products.getTag();

                        // Quantity must parse and be non-zero: "0" or "0.0" is rejected and "2.5"
                        // passes. What counts as numeric is left to Common.isNumeric.
                        if (Common.isNumeric(txb_value.getText()) == false || Double.parseDouble(txb_value.getText().toString()) == 0.0d) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_enter_quantity), 2);
                            return;
                        }

                        // Drops the parent's existing entry with the same product_id, so
                        // re-submitting a product, including in edit mode, replaces it instead of
                        // adding a second line.
                        for (int i = 0; i < ((ReceptionAddFragment) fragment).products.size(); i++) {

                            if (((ReceptionAddFragment) fragment).products.get(i).get("product_id").asLong() ==
                                    prod.get("product_id").asLong()) {
                                ((ReceptionAddFragment) fragment).products.remove(i);
                            }
                        }

                        // A fresh node is built instead of writing into prod, so the tag object,
                        // which may be the edited item, is left as it was.
                        ObjectNode product_item = JsonNodeFactory.instance.objectNode();
                        product_item.put("product_id", prod.get("product_id").asLong());
                        product_item.put("product_name", prod.get("product_name").asText());
                        product_item.put("reverse", chk_reverse.isChecked());
                        product_item.put("value", Common.isNumeric(txb_value.getText().toString()) ? Double.parseDouble(txb_value.getText().toString()) : 0d);
                        product_item.put("note", txb_note.getText().toString());
                        product_item.put("reference", txb_reference.getText().toString());

                        ((ReceptionAddFragment) fragment).products.add(product_item);

                        ((ReceptionAddFragment) fragment).products = Common.sort_array(((ReceptionAddFragment) fragment).products, "product_name");
                        ((ReceptionAddFragment) fragment).bindProducts();

                        // resetuj polja za poziciju u proizvodima
                        txb_products.setTag(0l);
                        txb_products.setText("");
                        // Quantity restarts at "0", which the check above rejects, so the user
                        // must type a new amount before the next submit.
                        txb_value.setText("0");
                        txb_note.setText("");
                        txb_reference.setText("");
                        // Focus returns to product search for the next line while the dialog stays
                        // open.
                        txb_products.requestFocus();

                        // The string resource holds a #PRODUCTS_COUNT# placeholder that is
                        // replaced with the parent's line count; for example, 3 lines after this
                        // add gives "3".
                        Toast toast = Toast.makeText(getActivity(), getString(R.string.product_added_count).replace("#PRODUCTS_COUNT#", Integer.toString(((ReceptionAddFragment) fragment).products.size())), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    } catch (Exception ex) {
                        optimus.AddError("ReceptionAddProductFragment", ex.getMessage(), ex);
                    }

                }
            });

        } catch (Exception ex) {
            optimus.AddError("ReceptionAddProductFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Suggestion adapter, created in onViewCreated and released in onDestroyView.
     */
    SimpleCursorAdapter mAdapterProducts;
}
