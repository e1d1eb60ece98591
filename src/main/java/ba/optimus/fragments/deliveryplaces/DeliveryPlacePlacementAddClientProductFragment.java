/*
 * Shows a full-screen dialog for adding or editing one product entry in the "products" array of
 * the parent fragment's item. Before the view is created, the caller must set fragment to a
 * DeliveryPlacePlacementAddClientFragment and set item. The category is read from that parent's
 * own parent, and products are suggested from a cursor filtered by category, CompetitionID and the
 * typed text. The chosen product id is held in the autocomplete box's content description. The OK
 * button validates the input, writes it into item, swaps it into the parent's array, rebinds the
 * parent and pops this dialog off the back stack.
 */
package ba.optimus.fragments.deliveryplaces;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class DeliveryPlacePlacementAddClientProductFragment extends BaseDialogFragment {

    /**
     * Parent that receives the result; it is cast to DeliveryPlacePlacementAddClientFragment
     * wherever it is used, so any other type makes setup or saving throw.
     */
    public Fragment fragment;
    /**
     * Entry being edited or created; a present product_id marks an edit, and OK writes the fields
     * back into this same node before appending it.
     */
    public ObjectNode item;
    /**
     * Passed to the product suggestion query together with CategoryID; it stays 0 unless the
     * caller sets it.
     */
    public Long CompetitionID =0L;
    AutoCompleteTextView txb_products;
    EditText txb_value;
    EditText txb_note;
    EditText txb_price;
    SimpleCursorAdapter mAdapterProducts;
    CheckBox chk_action;
    Long CategoryID=0L;

    static DeliveryPlacePlacementAddClientProductFragment newInstance() {
        return new DeliveryPlacePlacementAddClientProductFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.deliveryplace_placement_add_client_product, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        if (mAdapterProducts != null) {
            // Detaching the cursor here lets the adapter close the last suggestion cursor instead
            // of leaving it open after the view is gone.
            mAdapterProducts.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // The category comes from the spinner of the grandparent fragment; if that chain
            // fails, the outer catch logs it and none of the listeners below are attached.
            CategoryID = ((SpinnerItem)(((DeliveryPlacePlacementAddFragment)((DeliveryPlacePlacementAddClientFragment)fragment).fragment).sp_categories.getSelectedItem())).getId();

            txb_products = (AutoCompleteTextView) getView().findViewById(R.id.txb_products);

            txb_value = (EditText) getView().findViewById(R.id.txb_value);
            txb_price = (EditText) getView().findViewById(R.id.txb_price);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            chk_action=(CheckBox) getView().findViewById(R.id.chk_action);

            // Prefill only when editing; the product id goes into the content description, which
            // OK later parses as the selected product.
            if (item.get("product_id")!=null) {
                txb_value.setText(item.get("value").asText());
                txb_note.setText(item.get("note").asText());
                txb_price.setText(item.get("price").asText());

                txb_products.setContentDescription(item.get("product_id").asText());
                txb_products.setText(item.get("product_name").asText());
                // action is applied only when the entry has it; otherwise the checkbox keeps its
                // layout state.
                if(item.get("action")!=null){ chk_action.setChecked(item.get("action").asBoolean());}
            }


            // Starts with no cursor and maps the name and item_id columns onto the two text views
            // of each suggestion row.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(),
                    R.layout.autocomplete_item_layout, null,
                    new String[]{"name", "item_id"},
                    new int[]{R.id.tv_name_item, R.id.tv_item_id}, 0);


            mAdapterProducts.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Filters with the box's current trimmed text rather than the constraint
                        // argument; on failure it returns null, so no suggestions appear.
                        return DL_Additional.GET_DeliveryPlacePlacement_Products_By_Category(CategoryID,CompetitionID, txb_products.getText().toString().trim());
                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePlacementAddClientProductFragment mAdapterProducts.setFilterQueryProvider", ex.getMessage(), ex);
                        return null;
                    }
                }
            });


            mAdapterProducts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        // Picking a suggestion fills the box with the product's name column, or an
                        // empty string if the column can't be read.
                        final int indexColumnSuggestion = cursor.getColumnIndexOrThrow("name");
                        return cursor.getString(indexColumnSuggestion);
                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePlacementAddClientProductFragment mAdapterProducts.setCursorToStringConverter", ex.getMessage(), ex);
                        return "";
                    }

                }
            });

            txb_products.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        // The suggestion text is put into the box before this listener runs, so
                        // the text watcher has already cleared the id and this sets it again. The
                        // row id is mapped through Get_Competition_Item_BylongID, and focus moves
                        // on to the quantity.
                        txb_products.setContentDescription(String.valueOf(DL_Additional.Get_Competition_Item_BylongID(id)));
                        txb_value.requestFocus();
                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePlacementAddClientProductFragment txb_products.setOnItemClickListener", ex.getMessage(), ex);
                    }
                }
            });


            txb_products.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Edited text no longer matches the picked product, so its id is cleared.
                    txb_products.setContentDescription(null);
                }
            });

            txb_products.setAdapter(mAdapterProducts);
            // Android treats a threshold of 0 as 1, so suggestions begin after the first typed
            // character.
            txb_products.setThreshold(0);

            getView().findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The quantity must pass Common.isNumeric and must not parse to zero. For
                        // example, "0" or an empty box shows the notice and keeps the dialog open.
                        if (!Common.isNumeric(txb_value.getText()) || Double.parseDouble(txb_value.getText().toString())==0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.MustEnterProductQuantity), 2);
                        } else {
                            // Price is parsed before anything changes; a blank or non-numeric
                            // price throws, the catch logs it and the parent list stays as it was.
                            double price = Double.parseDouble(txb_price.getText().toString());
                            // Drop any existing entry for the same product before adding the edited one
                            for (int i=0; i < ((DeliveryPlacePlacementAddClientFragment)fragment).item.get("products").size(); i++) {
                                if (((DeliveryPlacePlacementAddClientFragment)fragment).item.get("products").get(i).get("product_id").asLong()==Long.parseLong(txb_products.getContentDescription().toString())) {
                                    ((ArrayNode)((DeliveryPlacePlacementAddClientFragment)fragment).item.get("products")).remove(i);
                                }
                            }

                            // A product must have been picked so the content description holds an
                            // id; otherwise parsing it throws into the catch. Quantity is stored
                            // as a double, e.g. "3" becomes 3.0.
                            item.put("product_id", Long.parseLong(txb_products.getContentDescription().toString()));
                            item.put("product_name", txb_products.getText().toString());
                            item.put("value", Double.parseDouble(txb_value.getText().toString()));
                            item.put("price", price);
                            item.put("note", txb_note.getText().toString());
                            item.put("action", chk_action.isChecked());

                            ((ArrayNode) ((DeliveryPlacePlacementAddClientFragment) fragment).item.get("products")).add(item);
                            ((DeliveryPlacePlacementAddClientFragment) fragment).bindData();

                            // Runs after the parent has rebound its list; popping assumes this
                            // dialog was added with a back-stack entry.
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePlacementAddClientProductFragment getView().findViewById(R.id.btn_ok).setOnClickListener", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePlacementAddClientProductFragment onViewCreated", ex.getMessage(), ex);
        }
    }
}
