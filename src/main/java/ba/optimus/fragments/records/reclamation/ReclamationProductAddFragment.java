/*
 * A full-screen dialog where the user enters one product line of a reclamation and receives it
 * back as a JSON object. When the view is created, the product, unit of measure and record type
 * spinners are filled from database cursors. Choosing a product reloads the document spinner with
 * that product's expiration-date entries. The shelf-life date lives in a label: its text shows the
 * date and its content description holds the epoch milliseconds. The OK button checks the input,
 * writes every field into `product`, broadcasts it and pops the back stack; `bindData` runs the
 * other way, pre-filling the controls from a `product` that already has values.
 */
package ba.optimus.fragments.records.reclamation;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReclamationProductAddFragment extends BaseDialogFragment {
    /**
     * Both the input and the output of the dialog. A caller can fill it before the view is created
     * so that `bindData` pre-selects the controls, and OK overwrites its keys with the current
     * values before broadcasting it.
     */
    public ObjectNode                 product = optimus.mapperTemp.createObjectNode();
    ArrayList<SpinnerItem>            product_items;
    ArrayList<SpinnerItem>            uom_items;
    ArrayList<SpinnerItem>            record_type_items;
    Spinner sp_product, sp_uom, sp_record_type, sp_document;
    EditText txb_quantity, txb_note, txb_lot, txb_temperature;
    CheckBox chk_alarm, chk_refund;
    TextView lit_shelf_life;
    SearchableSpinnerAdapter adapter_products;
    SearchableSpinnerAdapter adapter_uom;
    SearchableSpinnerAdapter adapter_document;
    SearchableSpinnerAdapter adapter_record_type;
    /**
     * Shared by the shelf-life click listener and its date callback: the click loads the stored
     * millis into it, and the callback writes the picked day back.
     */
    Calendar                 calendar;
    /**
     * One formatter for both the shelf-life label and the document captions, so both show dates as
     * dd.MM.yyyy.
     */
    SimpleDateFormat         df;

    /**
     * Rebuilt on every product selection, so only the product listener and `bindData` may read it,
     * not the constructor state.
     */
    ArrayList<SpinnerItem>   document_items;

    public ReclamationProductAddFragment(){
        product_items      = new ArrayList<>();
        uom_items          = new ArrayList<>();
        document_items     = new ArrayList<>();
        record_type_items  = new ArrayList<>();
        df = new SimpleDateFormat("dd.MM.yyyy");
    }

    public static ReclamationProductAddFragment newInstance() {
        return new ReclamationProductAddFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the full-screen dialog theme. It must be set in onCreate, before the dialog is
        // built.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reclamation_product_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try{
            sp_product           = getView().findViewById(R.id.sp_product);
            sp_document          = getView().findViewById(R.id.sp_document);
            sp_uom               = getView().findViewById(R.id.sp_uom);
            sp_record_type       = getView().findViewById(R.id.sp_record_type);
            txb_quantity         = getView().findViewById(R.id.txb_quantity);
            txb_note             = getView().findViewById(R.id.txb_note);
            txb_lot              = getView().findViewById(R.id.txb_lot);
            txb_temperature      = getView().findViewById(R.id.txb_temperature);
            lit_shelf_life       = getView().findViewById(R.id.lit_shelf_life);

            chk_alarm            = getView().findViewById(R.id.chk_alarm);
            chk_refund           = getView().findViewById(R.id.chk_refund);

            // Loads the products that can be picked. The two user flags limit the list to ordered
            // or active products; the other arguments are fixed filter values passed as given.
            Cursor cursor = DL_Products.GET("", false, false, 0L, 0L, 0L, optimus.getUser_2().SHOW_ONLY_ORDERED_PRODUCTS, false, 0, 0L, false, false, optimus.getUser_2().REFUND_ONLY_ACTIVE_PRODUCT);

                // Each row becomes an item with id, name, code and barcode; the searchable adapter
                // can then match on more than the name.
                while (cursor.moveToNext()) {
                    product_items.add(new SpinnerItem(
                            cursor.getLong(cursor.getColumnIndex("product_id")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("code")),
                            cursor.getString(cursor.getColumnIndex("barcode")))
                    );


                }
            cursor.close();


            adapter_products = new SearchableSpinnerAdapter(getActivity(), product_items);
            sp_product.setAdapter(adapter_products);

            // The UOM query is used without a null check, unlike the record type query below. Its
            // name column fills both the name and the code slot.
            cursor = DL_Additional.GET_UOM();
                while (cursor.moveToNext()) {
                    uom_items.add(new SpinnerItem(
                            cursor.getLong(cursor.getColumnIndex("uom_id")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            ""
                    ));
                }
            cursor.close();

            adapter_uom = new SearchableSpinnerAdapter(getActivity(), uom_items);
            sp_uom.setAdapter(adapter_uom);


            // Record types are read with a non-null check. A null or empty result leaves one "-"
            // item with id 0, so the spinner and the OK handler always have an item to read.
            cursor = DL_Additional.GET_RecordType(1);
            if (cursor != null && cursor.getCount() > 0){
                while (cursor.moveToNext()) {
                    record_type_items.add(new SpinnerItem(
                            cursor.getLong(cursor.getColumnIndex("record_type_id")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("code" )),
                            " ",
                            cursor.getString(cursor.getColumnIndex("data")))
                    );
                }
            }
            else
                record_type_items.add(new SpinnerItem(0L, "-", ""));
            if (cursor != null) cursor.close();

            adapter_record_type = new SearchableSpinnerAdapter(getContext(), record_type_items);
            sp_record_type.setAdapter(adapter_record_type);

            // Each product selection gets a new document list and adapter, so documents never
            // carry over from the product chosen before.
            sp_product.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long l) {
                    try{

                        // Reads the expiration entries only for the id of the chosen row, taken by
                        // position from `product_items`. The indexes line up because the adapter
                        // was built from that same list.
                        Cursor mCursor = DL_Forms.GET_ExpirationDates(product_items.get(position).getId());
                        document_items = new ArrayList<>();
                        // A leading "-" item with id 0 lets a reclamation be saved without a
                        // document, and gives the spinner a default when the product has no
                        // entries.
                        document_items.add(new SpinnerItem(0L, "-", ""));

                        if (mCursor != null && mCursor.getCount() > 0){
                            while (mCursor.moveToNext()) {
                                // The caption is the expiry date, the form id and the quantity
                                // joined by slashes. For example, form 42 with quantity 3 reads
                                // "<dd.MM.yyyy> / 42 / 3 KOM". The item id is the form id, and
                                // that id is saved as document_id.
                                String doc_value = df.format(mCursor.getLong(mCursor.getColumnIndex("doe"))) + " / " + mCursor.getString(mCursor.getColumnIndex("form_id")) + " / " + mCursor.getInt(mCursor.getColumnIndex("quantity")) + " KOM";
                                document_items.add(new SpinnerItem(
                                        mCursor.getLong(mCursor.getColumnIndex("form_id")),
                                        doc_value,
                                        "",
                                        " ",
                                        ""
                                ));
                            }
                        }
                        if (mCursor != null) mCursor.close();
                        adapter_document = new SearchableSpinnerAdapter(getContext(), document_items);
                        sp_document.setAdapter(adapter_document);

                        // Re-selects the stored document once the new list exists. The lookup in
                        // `bindData` runs before any product listener has rebuilt
                        // `document_items`, so this repeats it against the fresh list.
                        if (product.has("document_id"))
                            for (int counter=0; counter < document_items.size(); counter++) {
                                if (document_items.get(counter).getId() == product.get("document_id").asLong()){
                                    sp_document.setSelection(counter);
                                    break;
                                }
                            }

                    }
                    catch (Exception ex){
                        optimus.AddError("ReclamationProductAddFragment", ex.getMessage(), ex);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Starts the shelf life at today with hour, minute and second cleared. The label then
            // shows today's date until the user picks another one.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            // Reading and setting the millis makes the calendar recompute its fields after the
            // three set calls.
            calendar.setTimeInMillis(calendar.getTimeInMillis());

            // The text is only for display. The content description keeps the exact millis, which
            // the picker and the OK handler parse back with Long.parseLong.
            lit_shelf_life.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_shelf_life.setContentDescription(Long.toString(calendar.getTimeInMillis()));
            lit_shelf_life.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reloads the calendar from the label, so the picker opens on the date
                    // currently shown, including one restored by `bindData`.
                    calendar.setTimeInMillis(Long.parseLong(lit_shelf_life.getContentDescription().toString()));
                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                    try{
                                        // The chosen day is stored at midnight. Both the label
                                        // text and its millis are updated together, so they always
                                        // agree.
                                        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);

                                        lit_shelf_life.setText(df.format(calendar.getTimeInMillis()));
                                        lit_shelf_life.setContentDescription(Long.toString(calendar.getTimeInMillis()));

                                    }catch (Exception ex){
                                        optimus.AddError("ReclamationProductAddFragment", ex.getMessage(), ex);
                                    }
                                }
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    // Shown with an empty tag, through this fragment's fragment manager.
                    dpd.show(getFragmentManager(), "");
                }
            });

            // The OK button is made visible explicitly here; the layout alone does not decide
            // whether it shows.
            getView().findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);

           getView().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   try{
                       // Id 0 means no real product is selected, so the dialog shows an error and
                       // stays open.
                       if (((SpinnerItem)sp_product.getSelectedItem()).getId() == 0) {
                           Notifications.showNotification(getContext(), "", getString(R.string.err_choose_product), 2);
                           return;
                       }
                       // Rejects any text that Common.isNumeric refuses, and any value equal to
                       // exactly zero. For example, "0" and "0.0" are rejected; "2.5" passes if
                       // isNumeric accepts it.
                       if (! Common.isNumeric(txb_quantity.getText().toString()) || Double.parseDouble(txb_quantity.getText().toString()) == 0){
                           Notifications.showNotification(getContext(), "", getString(R.string.err_input_quantity), 2);
                           return;
                       }

                       product.put("product_id"  , ((SpinnerItem)sp_product.getSelectedItem()).getId());
                       product.put("product_name", ((SpinnerItem)sp_product.getSelectedItem()).getName());

                       product.put("uom_id"  , ((SpinnerItem)sp_uom.getSelectedItem()).getId());
                       product.put("uom_name", ((SpinnerItem)sp_uom.getSelectedItem()).getName());

                       // Saves the selected document id even when it is the "-" item. A product
                       // without a document therefore ends up with document_id 0.
                       product.put("document_id"  , ((SpinnerItem)sp_document.getSelectedItem()).getId());
                       product.put("document_name", ((SpinnerItem)sp_document.getSelectedItem()).getName());

                       product.put("record_type_id"  , ((SpinnerItem)sp_record_type.getSelectedItem()).getId());
                       product.put("record_type_name", ((SpinnerItem)sp_record_type.getSelectedItem()).getName());

                       // Quantity and temperature are stored as text, exactly as typed. `bindData`
                       // turns them back into numbers.
                       product.put("quantity", txb_quantity.getText().toString());
                       product.put("note", txb_note.getText().toString());
                       product.put("lot", txb_lot.getText().toString());
                       product.put("temperature", txb_temperature.getText().toString());
                       product.put("alarm", chk_alarm.isChecked());
                       product.put("refund", chk_refund.isChecked());
                       // Shelf life is taken from the content description as millis, not from the
                       // displayed text.
                       product.put("shelf_life", Long.parseLong(lit_shelf_life.getContentDescription().toString()));

                       // The finished object goes out as a broadcast with this action name;
                       // whichever receiver listens for it takes the line. The dialog keeps no
                       // other reference to the result.
                       Common.send_broadcast("RECLAMATION_PRODUCT_ADD", product, null);
                       // Closes the dialog right away, but only after the broadcast is sent. A
                       // failure above leaves it open and logs the error instead.
                       getActivity().getSupportFragmentManager().popBackStackImmediate();
                   }catch (Exception ex){
                       optimus.AddError("ReclamationProductAddFragment", ex.getMessage(), ex);
                   }
               }
           });

            // Runs only after every adapter is set, because the selection loops look up positions
            // in the item lists.
            bindData();

        }
        catch (Exception ex){
            optimus.AddError("ReclamationProductAddFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Copies a pre-filled `product` into the controls. Each key is applied only if present, and
     * any list item it can't find keeps the spinner's default selection.
     */
    private void bindData() {
        try{
            // A new, empty object means a fresh entry, so the defaults built in onViewCreated stay
            // as they are.
            if (product.isEmpty())
                return;

            if (product.has("product_id"))
                for (int counter=0; counter < product_items.size(); counter++) {
                    if (product_items.get(counter).getId() == product.get("product_id").asLong()){
                        sp_product.setSelection(counter);
                        break;
                    }
                }

            if (product.has("uom_id"))
                for (int counter=0; counter < uom_items.size(); counter++) {
                    if (uom_items.get(counter).getId() == product.get("uom_id").asLong()){
                        sp_uom.setSelection(counter);
                        break;
                    }
                }

            // Here `document_items` still holds whatever list existed when this ran. The product
            // listener repeats this lookup after it rebuilds that list.
            if (product.has("document_id"))
                for (int counter=0; counter < document_items.size(); counter++) {
                    if (document_items.get(counter).getId() == product.get("document_id").asLong()){
                        sp_document.setSelection(counter);
                        break;
                    }
                }

            if (product.has("record_type_id"))
                for (int counter=0; counter < record_type_items.size(); counter++) {
                    if (record_type_items.get(counter).getId() == product.get("record_type_id").asLong()){
                        sp_record_type.setSelection(counter);
                        break;
                    }
                }

            // Jackson parses the stored text as a double, so a saved "3" is shown as "3.0". Text
            // that isn't a number comes back as 0.0.
            if (product.has("quantity"))                txb_quantity.setText(String.valueOf(product.get("quantity").asDouble()));
            if (product.has("note"))                    txb_note.setText(product.get("note").asText());
            if (product.has("lot"))                   txb_lot.setText(product.get("lot").asText());
            if (product.has("temperature"))            txb_temperature.setText(String.valueOf(product.get("temperature").asDouble()));
            if (product.has("alarm"))                  chk_alarm.setChecked(product.get("alarm").asBoolean());
            if (product.has("refund"))                 chk_refund.setChecked(product.get("refund").asBoolean());
            // The label's text and its content description are both restored from the same millis,
            // keeping the display and the stored value in step.
            if (product.has("shelf_life"))            lit_shelf_life.setText(df.format(new Date(product.get("shelf_life").asLong())));
            if (product.has("shelf_life"))            lit_shelf_life.setContentDescription(Long.toString(product.get("shelf_life").asLong()));

        }catch (Exception ex){
            optimus.AddError("ReclamationProductAddFragment bindData", ex.getMessage(), ex);
        }
    }

}
