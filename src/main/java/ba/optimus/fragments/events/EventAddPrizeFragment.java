/*
 * Shows a full-screen dialog where the user picks a marketing product from an autocomplete list,
 * enters a value and a note, and adds the result as a prize to the owning EventEditFragment. The
 * product text box's tag carries the picked product between the pick and the submit: Long 0 means
 * nothing is picked, and an ObjectNode holds product_id and product_name. On submit the entry
 * replaces any prize with the same product_id, the prize list is re-sorted by product_name and
 * redrawn, and the form is reset so another prize can be entered.
 */
package ba.optimus.fragments.events;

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
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class EventAddPrizeFragment extends BaseDialogFragment {
    /**
     * Must be an EventEditFragment before submit is pressed, because submit casts it to read and
     * replace its prizes list and to call bindPrizes.
     */
    public Fragment fragment = null;
    AutoCompleteTextView txb_products;
    SimpleCursorAdapter mAdapterProducts;
    EditText txb_value, txb_note;
    /**
     * Must be set before the view is created, since onViewCreated reads it without a null check; a
     * node without product_id opens an empty form, and one with product_id pre-fills the form with
     * the same keys submit writes, so an existing prize can be passed back in for editing.
     */
    public ObjectNode item;

    static EventAddPrizeFragment newInstance() {
        return new EventAddPrizeFragment();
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
        return inflater.inflate(R.layout.fragment_event_add_prize, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            txb_products = (AutoCompleteTextView) getView().findViewById(R.id.txb_products);
            txb_value = (EditText) getView().findViewById(R.id.txb_value);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            // The tag holds the picked product node, or 0 when nothing is picked
            txb_products.setTag(Long.valueOf(0));

            // Setting the tag to item itself means that a submit without a new pick reuses the
            // item's product_id and product_name.
            if (item.get("product_id") != null) {
                txb_value.setText(item.get("value").asText());
                txb_note.setText(item.get("note").asText());
                txb_products.setTag(item);
                txb_products.setText(item.get("product_name").asText());
            }

            // Runs the product query once with an empty filter only to count the results, and
            // closes the cursor at once; with zero rows it warns the user but still builds the
            // form.
            Cursor allProducts = DL_Products.GET_Product_For_Marketing("".toString());
            int productCount = allProducts.getCount();
            allProducts.close();
            if (productCount == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.no_marketing_products), 2);
            }

            mAdapterProducts = new SimpleCursorAdapter(getActivity(), R.layout.item_autocomplete_suggestion,
                    null,
                    new String[]{"code", "product_name", "barcode"},
                    new int[]{R.id.text1, R.id.title, R.id.text2},
                    0);
            // Filters with the text box's current trimmed text rather than the str argument; on an
            // exception it logs and returns null, so the list gets no rows.
            mAdapterProducts.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence str) {
                    try {
                        return DL_Products.GET_Product_For_Marketing(txb_products.getText().toString().trim());
                    } catch (Exception ex) {
                        optimus.AddError("EventAddPrizeFragment", ex.getMessage(), ex);
                    }
                    return null;
                }
            });
            // Decides the text placed in the box when a suggestion is picked; a failing lookup
            // logs and puts an empty string in the box.
            mAdapterProducts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("product_name"));
                    } catch (Exception ex) {
                        optimus.AddError("EventAddPrizeFragment", ex.getMessage(), ex);
                    }
                    return "";
                }
            });
            // Relies on the adapter's cursor being on the clicked row: product_id and product_name
            // are copied from it into a fresh node that becomes the tag, so later cursor changes
            // do not affect the pick.
            txb_products.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                    try {
                        if (txb_products.getAdapter() != null && ((SimpleCursorAdapter) txb_products.getAdapter()).getCursor() != null) {
                            ObjectNode row = JsonNodeFactory.instance.objectNode();
                            row.put("product_id", ((SimpleCursorAdapter) txb_products.getAdapter()).getCursor().getLong(((SimpleCursorAdapter) txb_products.getAdapter()).getCursor().getColumnIndex("product_id")));
                            row.put("product_name", ((SimpleCursorAdapter) txb_products.getAdapter()).getCursor().getString(((SimpleCursorAdapter) txb_products.getAdapter()).getCursor().getColumnIndex("product_name")));
                            txb_products.setTag(row);
                        }
                        txb_value.requestFocus();
                    } catch (Exception ex) {
                        optimus.AddError("EventAddPrizeFragment", ex.getMessage(), ex);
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
                        // Typing a name without picking a suggestion leaves the tag as Long 0, so
                        // this check rejects it.
                        if (!(txb_products.getTag() instanceof ObjectNode)) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_pick_product), 2);
                            return;
                        }
                        final ObjectNode row = (ObjectNode) txb_products.getTag();
                        // The value must be numeric and nonzero: "abc" and "0" are rejected, while
                        // "2.5" passes and is stored as the double 2.5.
                        if (Common.isNumeric(txb_value.getText()) == false || Double.parseDouble(txb_value.getText().toString()) == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_enter_quantity), 2);
                            return;
                        }

                        // Removes the existing prize with the same product_id, so submitting a
                        // product again replaces its entry instead of adding a second one.
                        for (int i = 0; i < ((EventEditFragment) fragment).prizes.size(); i++) {
                            if (((EventEditFragment) fragment).prizes.get(i).get("product_id").asLong() == row.get("product_id").asLong()) {
                                ((EventEditFragment) fragment).prizes.remove(i);
                            }
                        }

                        // Builds a new node instead of storing the tag, so the stored prize has
                        // exactly product_id, product_name, value and note.
                        ObjectNode product = JsonNodeFactory.instance.objectNode();

                        product.put("product_id", row.get("product_id").asLong());
                        product.put("product_name", row.get("product_name").asText());
                        product.put("value", Double.parseDouble(txb_value.getText().toString()));
                        product.put("note", txb_note.getText().toString());

                        ((EventEditFragment) fragment).prizes.add(product);
                        ((EventEditFragment) fragment).prizes = Common.sort_array(((EventEditFragment) fragment).prizes, "product_name");
                        ((EventEditFragment) fragment).bindPrizes();

                        // Resets the form for the next entry; the value goes back to "0", which
                        // the nonzero check rejects until the user changes it.
                        txb_products.setTag(Long.valueOf(0));
                        txb_products.setText("");
                        txb_value.setText("0");
                        txb_note.setText("");
                        txb_products.requestFocus();

                        Toast toast = Toast.makeText(getActivity(), getString(R.string.event_prize_added), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } catch (Exception ex) {
                        optimus.AddError("EventAddPrizeFragment", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            // Any exception during setup is logged and stops the remaining wiring, so later
            // listeners and the submit button may stay unset.
            optimus.AddError("EventAddPrizeFragment", ex.getMessage(), ex);
        }
    }
}
