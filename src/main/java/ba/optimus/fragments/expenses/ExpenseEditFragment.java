/*
 * Collects one expense document in a full-screen dialog: header data (document type, supplier,
 * currency, dates, reference numbers), a list of expense items added one at a time, and attached
 * photos. The form sits in a three-page ViewPager whose pages are the pager's own child views, and
 * the tab buttons and the page-change listener keep the highlighted tab and the visible action
 * button in step. addItem validates the item inputs and appends a JSON object to expense_items,
 * bindExpenseItems recomputes the totals from that array, and save packs header, raw details,
 * items and photo documents into a Form stored through DL_Forms. Spinner lists are filled in
 * bindListeners, and every later lookup reads a list by its spinner's selected position, so each
 * list must stay index-aligned with the adapter built from it.
 */
package ba.optimus.fragments.expenses;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.adapters.ExpenseItemAdapter;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.documents.ImageDialogFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ExpenseEditFragment extends BaseDialogFragment {
    /**
     * Takes no arguments, so ID stays 0 unless the caller sets the public field after creating the
     * instance.
     */
    public static ExpenseEditFragment newInstance() {
        return new ExpenseEditFragment();
    }
    @Override
    public void onCreate(Bundle bundle) {

        // The fileUri restore below matters for camera captures: the camera app may run long
        // enough for this fragment to be recreated, and onActivityResult needs the same Uri that
        // was handed to the camera.
        super.onCreate(bundle);
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
        if (bundle != null)
            fileUri = bundle.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; without it a recreated fragment would have a null
        // fileUri when request 100 returns.
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates here; all lookups and listeners are wired in onViewCreated, which runs
        // after this view exists.
        return inflater.inflate(R.layout.fragment_expense_edit, container, false);
    }
    ViewPager viewPager;
    TextView btn_items;
    TextView btn_general;
    TextView btn_details;
    ListView list_items;
    GridView grid_images;
    /**
     * Photos attached to this expense. The same list object is handed to ImageAdapter, checked by
     * addItem when the expense type requires a photo, and attached to the saved Form.
     */
    ArrayList<Document> documents =  new  ArrayList<Document>();
    /**
     * Target file for the camera capture; set just before request 100 is launched and read back in
     * onActivityResult.
     */
    Uri fileUri;
    /**
     * Written as expense_id in save and passed as the owner id of every photo document; 0 for an
     * expense that has not been stored yet.
     */
    public Long ID = 0L;
    /**
     * Becomes true only after DL_Forms.AddOrUpdate succeeds; onDestroy uses it to skip
     * Common.check_section_is_for_close after a successful save.
     */
    Boolean is_updated = Boolean.FALSE;
    SearchableSpinner sp_currency ,sp_type_location_expense, sp_location_expense, sp_document_type, sp_supplier, sp_expense_type, sp_uom;
    TextView lit_date;
    TextView lit_payment_date;
    EditText txb_total, txb_grand_total ,txb_note, txb_reference, txb_outside_document, txb_application_document, txb_tax, txb_price,  txb_quantity, txb_item_total , txb_mileage;
    SearchableSpinnerAdapter adapter_type_location_expense, adapter_location_expense, adapter_document_type, adapter_supplier, adapter_expense_type, adapter_uom, adapter_currency;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The adapter defines no destroyItem, and the offscreen limit of 12 is well above the
            // three pages, so the pager keeps every page attached and never asks the adapter to
            // remove one.
            viewPagerAdapter viewpageradapter;
            viewpageradapter = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
            viewPager.setOffscreenPageLimit(12);
            viewPager.setAdapter(viewpageradapter);

            sp_document_type = (SearchableSpinner) view.findViewById(R.id.sp_document_type);
            sp_supplier = (SearchableSpinner) view.findViewById(R.id.sp_supplier);
            sp_currency = (SearchableSpinner) view.findViewById(R.id.sp_currency);
            sp_type_location_expense = (SearchableSpinner) view.findViewById(R.id.sp_type_location_expense);
            sp_location_expense = (SearchableSpinner) view.findViewById(R.id.sp_location_expense);
            sp_expense_type = (SearchableSpinner) view.findViewById(R.id.sp_expense_type);
            sp_uom = (SearchableSpinner) view.findViewById(R.id.sp_uom);
            lit_date = (TextView) view.findViewById(R.id.lit_date);
            lit_payment_date = (TextView) view.findViewById(R.id.lit_payment_date);
            btn_general = (TextView) view.findViewById(R.id.btn_detail);
            btn_details = (TextView) view.findViewById(R.id.btn_addition);
            btn_items = (TextView) view.findViewById(R.id.btn_items);
            txb_note = (EditText) view.findViewById(R.id.txb_note);
            txb_reference = (EditText) view.findViewById(R.id.txb_reference);
            txb_outside_document = (EditText) view.findViewById(R.id.txb_outside_document);
            txb_application_document = (EditText) view.findViewById(R.id.txb_application_document);
            txb_total = (EditText) view.findViewById(R.id.txb_total);
            txb_grand_total = (EditText) view.findViewById(R.id.txb_grand_total);
            txb_price = (EditText) view.findViewById(R.id.txb_price);
            txb_quantity = (EditText) view.findViewById(R.id.txb_quantity);
            txb_tax = (EditText) view.findViewById(R.id.txb_tax);
            txb_item_total = (EditText) view.findViewById(R.id.txb_item_total);
            txb_mileage = (EditText) view.findViewById(R.id.txb_mileage);
            list_items = (ListView) view.findViewById(R.id.list_items);
            grid_images = (GridView) getView().findViewById(R.id.grid_images);

            GridView gridView = (GridView) getView().findViewById(R.id.grid_photos);
            // Both date labels keep their value as epoch milliseconds in their tag, which the date
            // pickers and save read back; the text is only the formatted display. The document
            // date defaults to now and the payment date to one day later.
            calendar = Calendar.getInstance();
            lit_date.setText(df.format(calendar.getTimeInMillis()));
            lit_date.setTag(calendar.getTimeInMillis());
            // Moves the shared calendar forward one day; the date pickers later reset it from a
            // label's tag before use, so this shift does not leak into them.
            calendar.add(Calendar.DATE, 1);
            lit_payment_date.setText(df.format(calendar.getTimeInMillis()));
            lit_payment_date.setTag(calendar.getTimeInMillis());
            // Starts as the label followed by ": 0", since no items exist yet; bindExpenseItems
            // rewrites it after each change to the list.
            btn_items.setText(getString(R.string.expense_items_label) + ": " + expense_items.size());

            // Must run after all the findViewById calls above, because it attaches listeners to
            // and fills those views.
            bindListeners();

            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(View v) {
                    save();
                }
            });
            getView().findViewById(R.id.btn_add_item).setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(View v) {
                    addItem();
                }
            });
            // Opens a small chooser with gallery (top) and camera (bottom) buttons; each button
            // launches its request and dismisses the chooser.
            getView().findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_photo_source);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(true);

                        // The gallery button is only hidden, so the camera stays available when
                        // the user may not pick existing photos.
                        if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN) {
                            dialog.findViewById(R.id.btn_top).setVisibility(View.GONE);
                        }

                        dialog.findViewById(R.id.btn_top).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // Request code 200 is the gallery branch of onActivityResult,
                                // which reads the picked image from the result intent's data Uri.
                                startActivityForResult(intent, 200);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.btn_bottom).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                // fileUri is assigned before launching, and the camera writes to
                                // it through EXTRA_OUTPUT; onActivityResult for request 100 reads
                                // this field rather than the result intent.
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(intent, 100);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception ex) {
                        optimus.AddError("EventEditFragment btn_photo", ex.getMessage(), ex);
                    }
                }
            });
        }
        catch(Exception ex){
            optimus.AddError("ExpenseEditFragment onViewCreated", ex.getMessage(), ex);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Skipped once save has stored the form and set is_updated.
            if(!is_updated)
                Common.check_section_is_for_close(getActivity(),this );
        }
        catch(Exception ex){
            optimus.AddError("ExpenseEditFragment onDestroy", ex.getMessage(), ex);
        }
    }
    /**
     * Everything runs inside one try, so an exception while filling one spinner stops every step
     * after it, including the later spinners and listeners.
     */
    private void bindListeners(){
        try {



            // Tab buttons map to pages 0, 1 and 2; each clears the other two backgrounds before
            // highlighting itself, and onPageSelected repeats the same highlighting when the page
            // is changed by swiping.
            btn_general.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        btn_items.setBackgroundResource(0);
                        btn_details.setBackgroundResource(0);
                        viewPager.setCurrentItem(0);
                        set_border(v);
                    }
                    catch(Exception ex){
                        optimus.AddError("ExpenseEditFragment btn_start", ex.getMessage(), ex);
                    }
                }
            });
            btn_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        btn_general.setBackgroundResource(0);
                        btn_items.setBackgroundResource(0);
                        viewPager.setCurrentItem(1);
                        set_border(v);
                    }
                    catch(Exception ex){
                        optimus.AddError("ExpenseEditFragment btn_start", ex.getMessage(), ex);
                    }
                }
            });
            btn_items.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        btn_general.setBackgroundResource(0);
                        btn_details.setBackgroundResource(0);
                        viewPager.setCurrentItem(2);
                        set_border(v);
                    }
                    catch(Exception ex){
                        optimus.AddError("ExpenseEditFragment btn_start", ex.getMessage(), ex);
                    }
                }
            });

            // Each watcher acts only while its own field has focus. When onChange writes a
            // computed value into another field, that field has no focus, so its watcher does
            // nothing and the recalculation cannot loop.
            txb_price.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(txb_price.hasFocus()) {
                        // Empty text is ignored, so clearing a field does not recalculate;
                        // onChange itself would otherwise refill the cleared field with "0" at
                        // once.
                        if (!TextUtils.isEmpty(txb_price.getText().toString()))
                            onChange();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });
            txb_quantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(txb_quantity.hasFocus()) {
                        if (!TextUtils.isEmpty(txb_quantity.getText().toString()))
                            onChange();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });
            txb_tax.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(txb_tax.hasFocus()) {
                        if (!TextUtils.isEmpty(txb_tax.getText().toString()))
                            onChange();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });
            txb_item_total.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(txb_item_total.hasFocus()) {
                        if (!TextUtils.isEmpty(txb_item_total.getText().toString()))
                            onChange();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try{
                        // Both action buttons are hidden first and at most one is shown again:
                        // add-item on page 1, save on page 2, neither on page 0.
                        getView().findViewById(R.id.btn_save).setVisibility(View.GONE);
                        getView().findViewById(R.id.btn_add_item).setVisibility(View.GONE);

                        switch (position) {
                            case 0:
                                btn_details.setBackgroundResource(0);
                                btn_items.setBackgroundResource(0);
                                set_border(btn_general);
                                break;
                            case 1:
                                btn_general.setBackgroundResource(0);
                                btn_items.setBackgroundResource(0);
                                set_border(btn_details);
                                getView().findViewById(R.id.btn_add_item).setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                btn_general.setBackgroundResource(0);
                                btn_details.setBackgroundResource(0);
                                set_border(btn_items);
                                // Entering the items page is what refreshes the list and the
                                // totals, so the total fields save reads are up to date whenever
                                // the save button is visible.
                                bindExpenseItems();
                                getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                    catch(Exception ex){
                        optimus.AddError("ExpenseEditFragment onPageSelected", ex.getMessage(), ex);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            lit_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared calendar is reset from the label's tag so the picker opens on
                    // that label's current date rather than on whatever the other picker left in
                    // it.
                    calendar.setTimeInMillis((long) v.getTag());

                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            // The picked date is stored at 00:00:00 of that day; the tag, not the
                            // text, is what save writes.
                            calendar.set(year ,monthOfYear, dayOfMonth, 0, 0, 0);
                            lit_date.setTag( calendar.getTimeInMillis());
                            lit_date.setText(df.format(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    // The empty tag means the dialog is not looked up by name elsewhere.
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });
            lit_payment_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same pattern as the document date, reading and writing the payment label's
                    // own tag.
                    calendar.setTimeInMillis((long) v.getTag());

                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            calendar.set(year ,monthOfYear, dayOfMonth, 0, 0, 0);
                            lit_payment_date.setTag( calendar.getTimeInMillis());
                            lit_payment_date.setText(df.format(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });



            document_type_items = new ArrayList<>();
            // Fixed choices; the id of the selected one is written as document_type in save. There
            // is no placeholder, so the first entry is selected by default.
            document_type_items.add(new SpinnerItem(2l, getString(R.string.expense_document_type_invoice), ""));
            document_type_items.add(new SpinnerItem(3l, getString(R.string.expense_document_type_receipt), ""));
            adapter_document_type = new SearchableSpinnerAdapter(getContext(), document_type_items);
            sp_document_type.setAdapter(adapter_document_type);

            Cursor cursor_document = DL_Additional.Get_Suppliers();
            if (cursor_document != null) {
                supplier_items = new ArrayList<>();
                // The "-" entry with id 0 is the unselected state; save refuses to continue while
                // it is selected.
                supplier_items.add(new SpinnerItem(0l, "-", ""));
                while (cursor_document.moveToNext()) {
                    supplier_items.add(new SpinnerItem(cursor_document.getLong(cursor_document.getColumnIndex("supplier_id")), cursor_document.getString(cursor_document.getColumnIndex("name")), ""));
                }
                cursor_document.close();
                adapter_supplier = new SearchableSpinnerAdapter(getContext(), supplier_items);
                sp_supplier.setAdapter(adapter_supplier);
            }
            Cursor cursor_currency = DL_Additional.Get_Currency();
            if (cursor_currency != null) {
                currency_items = new ArrayList<>();
               currency_items.add(new SpinnerItem(0l, "-", ""));
                while (cursor_currency.moveToNext()) {
                    // Every currency gets id 0; the currency_id column goes into the code slot,
                    // and that code is what the preselection below matches and what save writes.
                    currency_items.add(new SpinnerItem(0l, cursor_currency.getString(cursor_currency.getColumnIndex("name")), cursor_currency.getString(cursor_currency.getColumnIndex("currency_id"))));
                }
                cursor_currency.close();
                adapter_currency = new SearchableSpinnerAdapter(getContext(), currency_items);
                sp_currency.setAdapter(adapter_currency);
            }
            Cursor cursor_uom = DL_Additional.GET_UOM();
            uom_items = new ArrayList<>();
            uom_items.add(new SpinnerItem(0l, "-", ""));
            while (cursor_uom.moveToNext()) {
                // The unit name is stored both as name and as code; addItem reads only id and
                // name.
                uom_items.add(new SpinnerItem(cursor_uom.getLong(cursor_uom.getColumnIndex("uom_id")), cursor_uom.getString(cursor_uom.getColumnIndex("name")), cursor_uom.getString(cursor_uom.getColumnIndex("name"))));
            }
            cursor_uom.close();
            adapter_uom = new SearchableSpinnerAdapter(getContext(), uom_items);
            sp_uom.setAdapter(adapter_uom);


            // Preselects the account currency by comparing codes. When nothing matches, the loop
            // leaves i equal to the list size, so the check below skips the call and the "-" entry
            // stays selected. The false argument asks the spinner not to animate the change.
            if(optimus.currentUser.account_data.get("CURRENCY") != null && adapter_currency != null) {
                int i = 0;
                for (SpinnerItem currency : currency_items) {
                    if(currency.getCode().equals(optimus.currentUser.account_data.get("CURRENCY").asText())){
                        break;
                    }
                    i++;
                }
                if(i < currency_items.size())
                    sp_currency.setSelection(i, false);
            }


            type_location_expense_items = new ArrayList<>();
            // Fixed location types; the id of the selected one is passed to
            // DL_Additional.GET_DestinationItems in bindLocationSpinner and written as
            // expense_option_id on each item.
            type_location_expense_items.add(new SpinnerItem(55l, getString(R.string.expense_location_host),""));
            type_location_expense_items.add(new SpinnerItem(35l, getString(R.string.expense_location_warehouse), ""));
            type_location_expense_items.add(new SpinnerItem(3l, getString(R.string.expense_location_user),""));
            type_location_expense_items.add(new SpinnerItem(38l, getString(R.string.expense_location_client), ""));
            type_location_expense_items.add(new SpinnerItem(18l, getString(R.string.expense_location_delivery_place),""));
            type_location_expense_items.add(new SpinnerItem(61l, getString(R.string.expense_location_contact),""));
            type_location_expense_items.add(new SpinnerItem(31l, getString(R.string.expense_location_location),""));
            adapter_type_location_expense = new SearchableSpinnerAdapter(getContext(), type_location_expense_items);
            sp_type_location_expense.setAdapter(adapter_type_location_expense);
            // The listener is registered from a posted Runnable rather than immediately; the
            // location list for the initial type is built by the direct call that follows.
            sp_type_location_expense.post(new Runnable() {
                public void run() {
                    sp_type_location_expense.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onNothingSelected(AdapterView<?> adapterView) { return; }

                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            bindLocationSpinner();
                        }
                    });
                }
            });
            bindLocationSpinner();

            Cursor cursor_expense = DL_Additional.Get_ExpenseType();
            if (cursor_expense != null) {
                expense_type_items =  new ArrayList<>();
                while (cursor_expense.moveToNext()) {
                    // The last argument carries the type's JSON settings (vat_rate,
                    // mileage_mandatory, photo_mandatory) as text; bindMileageTxb and addItem
                    // parse it again on each use. No placeholder is added, so the first type is
                    // selected by default.
                    expense_type_items.add(new SpinnerItem(cursor_expense.getLong(cursor_expense.getColumnIndex("expense_type_id")), cursor_expense.getString(cursor_expense.getColumnIndex("name")), cursor_expense.getString(cursor_expense.getColumnIndex("code")), " ", cursor_expense.getString(cursor_expense.getColumnIndex("data"))));
                }
                cursor_expense.close();
                adapter_expense_type = new SearchableSpinnerAdapter(getContext(), expense_type_items);
                sp_expense_type.setAdapter(adapter_expense_type);
            }

            sp_expense_type.post(new Runnable() {
                public void run() {
                    sp_expense_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onNothingSelected(AdapterView<?> adapterView) { return; }

                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            bindMileageTxb();
                        }
                    });
                }
            });
            // Sets the mileage row for the initially selected expense type; later changes come
            // through the posted listener.
            bindMileageTxb();
        }
        catch(Exception ex){
            optimus.AddError("ExpenseEditFragment bindListeners", ex.getMessage(), ex);
        }
    }

    /**
     * Builds the location list for the selected location type: the type's Long id is turned into
     * an int through its text, for example 35 becomes "35" and then 35, and the returned JSON
     * array becomes the items. A new adapter replaces the old one each time, so changing the type
     * also resets the location selection.
     */
    private void bindLocationSpinner(){
        try{
            JsonNode locations = DL_Additional.GET_DestinationItems(Integer.parseInt(type_location_expense_items.get(sp_type_location_expense.getSelectedItemPosition()).getId().toString()));
            location_expense_items = new ArrayList<>();
            for(JsonNode item: locations) {
                // The code slot holds cost_center_id as text, or "0" when the item has none;
                // addItem copies it into the item's raw cost_center_id.
                location_expense_items.add(new SpinnerItem(item.get("item_id").asLong(), item.get("item_name").asText(), item.has("cost_center_id") ? item.get("cost_center_id").asText() : "0"));
            }
            adapter_location_expense = new SearchableSpinnerAdapter(getActivity(), location_expense_items);
            sp_location_expense.setAdapter(adapter_location_expense);
        }
        catch(Exception ex){
            optimus.AddError("ExpenseEditFragment bindLocationSpinner", ex.getMessage(), ex);
        }
    }
    private void bindMileageTxb(){
        try {
            // An empty settings string hides the mileage row; otherwise the row follows the
            // mileage_mandatory flag of the selected type.
            if (!TextUtils.isEmpty(expense_type_items.get(sp_expense_type.getSelectedItemPosition()).getData())) {
                JsonNode data = optimus.mapperTemp.readTree(expense_type_items.get(sp_expense_type.getSelectedItemPosition()).getData());
                if (data.get("mileage_mandatory").asBoolean())
                    getView().findViewById(R.id.lay_mileage).setVisibility(View.VISIBLE);
                else
                    getView().findViewById(R.id.lay_mileage).setVisibility(View.GONE);
            }
            else
                getView().findViewById(R.id.lay_mileage).setVisibility(View.GONE);
        }
        catch(Exception ex){
            optimus.AddError("ExpenseEditFragment bindMileageTxb", ex.getMessage(), ex);
        }
    }
    /**
     * Builds one expense item from the item fields. Validation runs in order (quantity, amount,
     * expense type, location, then mileage and photo when the type's settings require them), and
     * the first failure shows a notice and adds nothing. Text that parses to nothing after
     * filtering throws, is logged by the catch, and likewise adds no item.
     */
    private void addItem() {
        try {
            // An empty settings string becomes an empty object, so vat_rate falls back to 0.0
            // below.
            JsonNode data = TextUtils.isEmpty(expense_type_items.get(sp_expense_type.getSelectedItemPosition()).getData()) ? optimus.mapperTemp.createObjectNode() : optimus.mapperTemp.readTree(expense_type_items.get(sp_expense_type.getSelectedItemPosition()).getData());
            Double taxRate = data.has("vat_rate") ? data.get("vat_rate").asDouble() : 0.0;

            // Number fields are filtered to digits and dots before parsing, so "1 200.5" reads as
            // 1200.5; a quantity of 0 counts as missing.
            if (TextUtils.isEmpty(txb_quantity.getText().toString()) || Double.parseDouble(txb_quantity.getText().toString().replaceAll("[^0-9.]", "")) == 0) {
                Notifications.showNotification(getContext(), "", getString(R.string.validation_enter_quantity), 2);
                return;
            }
            // Only checks that an amount was entered; the item's stored amounts are recomputed
            // below from price, quantity and the type's vat_rate, not read from this field or from
            // txb_tax.
            if (TextUtils.isEmpty(txb_item_total.getText().toString()) || Double.parseDouble(txb_item_total.getText().toString().replaceAll("[^0-9.]", "")) == 0) {
                Notifications.showNotification(getContext(), "", getString(R.string.validation_enter_amount), 2);
                return;
            }
            // An expense type with id 0 counts as not chosen; an empty list is caught by the size
            // test before any position lookup.
            if (expense_type_items.size() == 0 || expense_type_items.get(sp_expense_type.getSelectedItemPosition()).getId() == 0) {
                Notifications.showNotification(getContext(), "", getString(R.string.expense_choose_type), 2);
                return;
            }
            // location_expense_items is rebuilt by bindLocationSpinner, so this checks the list
            // for the currently selected location type.
            if (location_expense_items.size() == 0 || location_expense_items.get(sp_location_expense.getSelectedItemPosition()).getId() == 0) {
                Notifications.showNotification(getContext(), "", getString(R.string.expense_choose_location), 2);
                return;
            }
            if (!TextUtils.isEmpty(expense_type_items.get(sp_expense_type.getSelectedItemPosition()).getData())) {
                if (data.get("mileage_mandatory").asBoolean()) {
                    if (TextUtils.isEmpty(txb_mileage.getText().toString()) || Double.parseDouble(txb_mileage.getText().toString().replaceAll("[^0-9.]", "")) == 0) {
                        Notifications.showNotification(getContext(), "", getString(R.string.expense_enter_mileage), 2);
                        return;
                    }
                }
                if (data.get("photo_mandatory").asBoolean() && documents.size() == 0) {
                    Notifications.showNotification(getContext(), "", getString(R.string.expense_photo_required), 2);
                    // Switches back to the first page before returning, since the item is refused
                    // until a photo is attached.
                    viewPager.setCurrentItem(0, true);
                    return;
                }
            }
            ObjectNode expenseItem = optimus.mapperTemp.createObjectNode();
            expenseItem.put("expense_type", expense_type_items.get(sp_expense_type.getSelectedItemPosition()).getName());
            expenseItem.put("expense_type_id", expense_type_items.get(sp_expense_type.getSelectedItemPosition()).getId());
            expenseItem.put("expense_option", type_location_expense_items.get(sp_type_location_expense.getSelectedItemPosition()).getName());
            expenseItem.put("expense_option_id", type_location_expense_items.get(sp_type_location_expense.getSelectedItemPosition()).getId());
            expenseItem.put("expense_option_item", location_expense_items.get(sp_location_expense.getSelectedItemPosition()).getName());
            expenseItem.put("expense_option_item_id", location_expense_items.get(sp_location_expense.getSelectedItemPosition()).getId());
            expenseItem.put("expense_supplier", supplier_items.get(sp_supplier.getSelectedItemPosition()).getName());
            expenseItem.put("expense_supplier_id", supplier_items.get(sp_supplier.getSelectedItemPosition()).getId());
            expenseItem.put("expense_supplier_id", supplier_items.get(sp_supplier.getSelectedItemPosition()).getId());
            expenseItem.put("expense_price", TextUtils.isEmpty(txb_price.getText().toString()) ? 0.0 : Double.parseDouble(txb_price.getText().toString().replaceAll("[^0-9.]", "")));
            expenseItem.put("expense_quantity", TextUtils.isEmpty(txb_quantity.getText().toString()) ? 0.0 : Double.parseDouble(txb_quantity.getText().toString().replaceAll("[^0-9.]", "")));
            // The price is treated as tax-inclusive. With price 12, quantity 2 and vat_rate 20:
            // expense_grand_total is 24, expense_tax_rate holds the tax amount 24 * 20 / 120 = 4,
            // and expense_total is the net 20.
            expenseItem.put("expense_grand_total", expenseItem.get("expense_price").asDouble() * expenseItem.get("expense_quantity").asDouble());
            expenseItem.put("expense_tax_rate", expenseItem.get("expense_grand_total").asDouble() * (taxRate / (taxRate + 100)));
            expenseItem.put("expense_total",  expenseItem.get("expense_grand_total").asDouble() -  expenseItem.get("expense_tax_rate").asDouble());

            // Secondary item details, stored under expense_raw as a JSON string rather than a
            // nested object.
            JsonNode raw = optimus.readerTemp.createObjectNode();
            ((ObjectNode) raw).put("mileage", TextUtils.isEmpty(txb_mileage.getText().toString()) ? 0.0 : Double.parseDouble(txb_mileage.getText().toString().replaceAll("[^0-9.]", "")));
            ((ObjectNode) raw).put("uom_id", uom_items.get(sp_uom.getSelectedItemPosition()).getId());
            ((ObjectNode) raw).put("uom_name", uom_items.get(sp_uom.getSelectedItemPosition()).getName());
            ((ObjectNode) raw).put("cost_center_id", location_expense_items.get(sp_location_expense.getSelectedItemPosition()).getCode());
            ((ObjectNode) raw).put("cost_center_name", "");
            ((ObjectNode) raw).put("expense_dt", System.currentTimeMillis());
            // Serialised to text here, so later readers of expense_raw must parse it back.
            expenseItem.put("expense_raw", raw.toString());
            expense_items.add(expenseItem);
            // Resets the item inputs for the next entry; moving to page 2 then fires
            // onPageSelected, which rebinds the list and totals.
            txb_price.setText("0");
            txb_quantity.setText("0");
            txb_tax.setText("0");
            txb_item_total.setText("0");
            txb_mileage.setText("0");
            viewPager.setCurrentItem(2);
        }
        catch(Exception ex){
            optimus.AddError("ExpenseEditFragment addItem", ex.getMessage(), ex);
        }
    }
    /**
     * Keeps price and item total in step using the tax percentage typed in txb_tax. While the item
     * total field has focus the price is derived from it; otherwise the item total is derived from
     * the price. Empty fields are set to "0" first so every parse has input.
     */
    private void onChange(){
        try{
            if(TextUtils.isEmpty(txb_quantity.getText().toString()))
                txb_quantity.setText("0");
            if(TextUtils.isEmpty(txb_price.getText().toString()))
                txb_price.setText("0");
            if(TextUtils.isEmpty(txb_item_total.getText().toString()))
                txb_item_total.setText("0");
            if(TextUtils.isEmpty(txb_tax.getText().toString()))
                txb_tax.setText("0");

            double quantity = Double.parseDouble( txb_quantity.getText().toString().replaceAll("[^0-9.]", ""));
            double price = Double.parseDouble( txb_price.getText().toString().replaceAll("[^0-9.]", ""));
            double total = Double.parseDouble( txb_item_total.getText().toString().replaceAll("[^0-9.]", ""));
            double tax = Double.parseDouble( txb_tax.getText().toString().replaceAll("[^0-9.]", ""));

            if(txb_item_total.hasFocus() && quantity > 0 && total > 0) {
                double taxRate = ((100 + tax) / 100);
                // With item total 100, tax 17 and quantity 2: 100 * 1.17 / 2 gives a price of
                // 58.50.
                double priceCalculation = ((total * taxRate) / quantity);
                // String.format follows the default locale, which may print a decimal comma; it is
                // swapped for a dot so the filtering parser above reads the value back correctly.
                txb_price.setText(String.format("%.2f", priceCalculation).replace(",", "."));
            }
            else if(quantity > 0 && price > 0) {
                double taxRate = ((100 + tax) / 100);
                // The reverse of the branch above: price 58.50, tax 17 and quantity 2 give 58.50 /
                // 1.17 * 2 = 100.00 as item total.
                double quantityCalculation = ((price / taxRate) * quantity);
                txb_item_total.setText(String.format("%.2f", quantityCalculation).replace(",", "."));
            }

        }
        catch(Exception ex){
            optimus.AddError("ExpenseEditFragment onChange", ex.getMessage(), ex);
        }
    }
    /**
     * Highlights one tab with the selected-border drawable; callers clear the other tabs'
     * backgrounds themselves before calling it.
     */
    private void set_border(View v){
        try{
            // setting the background resets padding, so it is restored afterwards
            int paddingTop = v.getPaddingTop();
            int paddingLeft = v.getPaddingLeft();
            int paddingRight = v.getPaddingRight();
            int paddingBottom = v.getPaddingBottom();
            v.setBackgroundResource(R.drawable.tab_selected_border);
            v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        catch(Exception ex){
            optimus.AddError("ExpenseEditFragment set_border", ex.getMessage(), ex);
        }
    }

    /**
     * Replaced on every bind; the latest instance reads the shared expense_items array.
     */
    ExpenseItemAdapter expense_item_adapter;
    /**
     * Rebuilds the item list and recomputes both totals by summing every item's expense_total and
     * expense_grand_total, for example items of 20/24 and 10/12 give 30 and 36. With no items it
     * shows the empty-state view and clears both totals; save refuses to run with no items, so it
     * never parses those empty fields.
     */
    private void bindExpenseItems(){
        try{
            if(expense_items.size() > 0) {
                expense_item_adapter = new ExpenseItemAdapter(getActivity(), this, expense_items);
                list_items.setAdapter(expense_item_adapter);
                getView().findViewById(R.id.lay_no_data).setVisibility(View.GONE);
                Double total = 0.0;
                Double grand_total = 0.0;
                for( JsonNode item : expense_items ) {
                    total += item.get("expense_total").asDouble();
                    grand_total += item.get("expense_grand_total").asDouble();
                }
                // Common.GenerateFormat produces the text that save later parses back after
                // replacing commas with dots and dropping every other non-digit, non-dot
                // character.
                txb_total.setText(Common.GenerateFormat(total));
                txb_grand_total.setText(Common.GenerateFormat(grand_total));
            }
            else {
                getView().findViewById(R.id.lay_no_data).setVisibility(View.VISIBLE);
                txb_total.setText("");
                txb_grand_total.setText("");
            }
            btn_items.setText(getString(R.string.expense_items_label) + ": " + expense_items.size());
        }
        catch(Exception ex){
            optimus.AddError("ExpenseEditFragment bindExpenses", ex.getMessage(), ex);
        }
    }

    /**
     * Checks in order that there is at least one item, a real supplier and an external document
     * number, then builds the form data. The header totals come from the total fields that
     * bindExpenseItems filled, not from a fresh sum.
     */
    private void save(){
        try{
            if(expense_items.size() == 0){
                Notifications.showNotification( getContext(), "", getString(R.string.expense_add_an_item), 2);
                return;
            }
            if(supplier_items.get(sp_supplier.getSelectedItemPosition()).getId() == 0){
                Notifications.showNotification( getContext(), "", getString(R.string.expense_choose_supplier), 2);
                return;
            }
            if(TextUtils.isEmpty(txb_outside_document.getText().toString())){
                Notifications.showNotification( getContext(), "", getString(R.string.expense_enter_outside_document), 2);
                return;
            }

            ObjectNode data = optimus.mapperTemp.createObjectNode();
            ObjectNode raw = optimus.mapperTemp.createObjectNode();
            data.put("expense_id", ID);
            data.put("document_type", document_type_items.get(sp_document_type.getSelectedItemPosition()).getId());
            data.put("dt", (long)lit_date.getTag());
            data.put("description", txb_note.getText().toString());
            // Commas become dots before the filter, so a formatted "1,234" would parse as 1.234;
            // the stored value depends on the format Common.GenerateFormat produced.
            data.put("total", Double.parseDouble(txb_total.getText().toString().replace(",", ".").replaceAll("[^0-9.]", "")));
            data.put("grand_total", Double.parseDouble(txb_grand_total.getText().toString().replace(",", ".").replaceAll("[^0-9.]", "")));
            // The currency code is written both to the top-level data and to raw.
            data.put("currency", currency_items.get(sp_currency.getSelectedItemPosition()).getCode());

            raw.put("dt_payment", (long)lit_payment_date.getTag());
            raw.put("reference", txb_reference.getText().toString());
            raw.put("number_outside_doc", txb_outside_document.getText().toString());
            raw.put("number_app_doc", txb_application_document.getText().toString());
            raw.put("expense_suppliers", supplier_items.get(sp_supplier.getSelectedItemPosition()).getId());
            raw.put("currency", currency_items.get(sp_currency.getSelectedItemPosition()).getCode());

            // The current user's id and full name are recorded as the application user on every
            // saved expense.
            raw.put("application_user_id", optimus.getUser_2().id);
            raw.put("application_user_name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);

            ArrayNode images =  optimus.mapperTemp.createArrayNode();
            // Each document is listed by its Name joined directly to its fileContentType, with no
            // separator added.
            for(Document document : documents)
                images.add(document.Name + document.fileContentType);
            // Stored as the array's JSON text, like expense_raw on the items.
            raw.put("documents", images.toString());

            data.put("raw", raw);
            // The live expense_items array is placed into the form data.
            data.put("items", expense_items);

            Form form = new Form();
            // _id and form_id are 0 and sync is false for every form built here, and option_id is
            // the fixed value 72.
            form._id = 0l;
            form.account_id = optimus.getUser_2().account_id;
            form.active = true;
            form.data = data;
            form.doe = System.currentTimeMillis();
            form.form_id = 0l;
            form.option_id = 72;
            form.user_id = optimus.getUser_2().id;
            form.sync = false;
            form.documents = documents;
            // Coordinates are stored as whole numbers scaled by ten million and truncated, so a
            // latitude of 12.3456789 becomes 123456789.
            form.latitude = (long)( optimus.get_current_location().getLatitude() * 10000000 );
            form.longitude = (long)( optimus.get_current_location().getLongitude() * 10000000 );

            // A result above 0 counts as success. is_updated is set before leaving, so the
            // onDestroy that follows the back-stack pop skips the section check.
            if(DL_Forms.AddOrUpdate(form) > 0){
                is_updated = true;
                Notifications.showNotification( getActivity(), "", getString(R.string.saved_successfully), 0);
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
            else
                Notifications.showNotification( getActivity(), "", getString(R.string.saving_failed), 1);

        }
        catch(Exception ex){
            optimus.AddError("ExpenseEditFragment save", ex.getMessage(), ex);
        }
    }
    /**
     * Shared by the initial date defaults and both date pickers; each picker resets it from its
     * own label tag before reading it.
     */
    Calendar calendar;
    /**
     * Display format for both date labels; save uses the millisecond tags, not this text.
     */
    SimpleDateFormat df = new java.text.SimpleDateFormat("dd.MM.yyyy");

    /**
     * Each list backs the spinner of the same name and is read by that spinner's selected
     * position. They start empty and are replaced in bindListeners, and location_expense_items is
     * rebuilt whenever the location type changes.
     */
    ArrayList<SpinnerItem> document_type_items = new ArrayList<>();
    ArrayList<SpinnerItem> supplier_items = new ArrayList<>();
    ArrayList<SpinnerItem> currency_items = new ArrayList<>();
    ArrayList<SpinnerItem> type_location_expense_items = new ArrayList<>();
    ArrayList<SpinnerItem> location_expense_items = new ArrayList<>();
    ArrayList<SpinnerItem> expense_type_items = new ArrayList<>();
    ArrayList<SpinnerItem> uom_items = new ArrayList<>();

    /**
     * Serves the pages that already exist as the ViewPager's children from the layout: the count
     * is the child count and instantiateItem returns the existing child without adding anything to
     * the container.
     */
    class viewPagerAdapter extends PagerAdapter {
        public int getCount() {
            return viewPager.getChildCount();
        }
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == o;
        }
        public Object instantiateItem(ViewGroup container, int position) {
            return viewPager.getChildAt(position);
        }
    }

    /**
     * Expense items as JSON objects built by addItem; shared with ExpenseItemAdapter, summed by
     * bindExpenseItems and saved as the form's items.
     */
    ArrayNode expense_items = optimus.mapperTemp.createArrayNode();
    /**
     * Asks for confirmation before removing the item at the given index. The dialog cannot be
     * cancelled by back or outside touch, so only the two buttons close it.
     */
    public void deleteExpenseItem(int position) {
        try {
            final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_confirm);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(false);
            ((TextView)dialog.findViewById(R.id.title)).setText(R.string.dialog_title_notice);
            ((TextView)dialog.findViewById(R.id.text)).setText(R.string.dialog_text_are_you_sure);
            dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal is followed by a rebind so the list, both totals and the count on
                    // the tab button reflect the shorter array.
                    expense_items.remove(position);
                    bindExpenseItems();
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        catch(Exception ex){
            optimus.AddError("ExpenseEditFragment deleteExpenseItem", ex.getMessage(), ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Camera result: the photo was written to fileUri, so that field, not the result
            // intent, is the source.
            if (requestCode == 100) {
                if (resultCode == getActivity().RESULT_OK) {
                    Document documentEntity = DL_Documents.create_document_from_media(fileUri, 172, ID, 1, 1, 132, "");
                    // A document with no image bytes is dropped; the grid is refreshed either way.
                    if (documentEntity.image != null && documentEntity.image.length > 0)
                        documents.add(documentEntity);
                    bindPhotos();
                }
            }
            if (requestCode == 200) {
                if (resultCode == getActivity().RESULT_OK) {
                    // Gallery result: the picked image is the result intent's data Uri. Apart from
                    // the source, the arguments differ from the camera branch only in the fourth
                    // value.
                    Document documentEntity = DL_Documents.create_document_from_media(data.getData(), 172, ID, 2, 1, 132, "");
                    if (documentEntity.image != null && documentEntity.image.length > 0)
                        documents.add(documentEntity);
                    bindPhotos();
                }
            }
        }
        catch(Exception ex){
            optimus.AddError("ExpenseEditFragment onActivityResult", ex.getMessage(), ex);
        }
    }
    /**
     * The first call creates the grid adapter over the documents list; later calls point it at the
     * same list again and ask the grid to redraw.
     */
    public void bindPhotos(){
        try{
            if (grid_images.getAdapter() == null) {
                ImageAdapter imageAdapter = new ImageAdapter(getActivity(), documents);
                grid_images.setAdapter(imageAdapter);
            }
            else {
                ((ImageAdapter) grid_images.getAdapter()).items = documents;
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            }
        }
        catch(Exception ex){
            optimus.AddError("ExpenseEditFragment bindPhotos", ex.getMessage(), ex);
        }
    }
    /**
     * Grid of attached photos. A tap opens the image in ImageDialogFragment and a long press
     * removes it from the expense.
     */
    private class ImageAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater mInflater;
        private ArrayList<Document> items;

        public ImageAdapter(Context context, ArrayList<Document> items) {
            this.context = context;
            this.items = items;
            mInflater = LayoutInflater.from(context);

        }
        public int getCount() {
            return items.size();
        }

        /**
         * Returns the position itself rather than the Document; getItemId does the same.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call; convertView is not reused.
            View rowView = mInflater.inflate(R.layout.item_image_grid, parent, false);
            try {
                // Local image bytes are drawn by Glide scaled to fit 240 by 240; documents without
                // bytes are loaded from the image service by DocumentID and ItemID.
                if (items.get(position).image != null && items.get(position).image.length > 0) {
                    ImageView imageView = ((ImageView) rowView.findViewById(R.id.img_store));
                    Glide.with(context).load(items.get(position).image).apply(new RequestOptions().override(240, 240).fitCenter()).into(imageView);
                }
                else
                    data_fetcher.load_from_response(context, rowView.findViewById(R.id.img_store), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");

                // The position is kept in the tag so both click handlers can find the document the
                // view shows.
                rowView.findViewById(R.id.img_store).setTag(position);
                rowView.findViewById(R.id.img_store).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            Bundle bundle = new Bundle();
                            // The dialog receives both the raw bytes and a URL built from the
                            // account id and the document's file name.
                            bundle.putByteArray("data", items.get((Integer) v.getTag()).image);
                            bundle.putString("url", optimus.URL_Image + optimus.getUser_2().account_id + "/Expenses/" + items.get((Integer) v.getTag()).fileName);

                            ImageDialogFragment imageDialogfragment = ImageDialogFragment.newInstance();
                            imageDialogfragment.setArguments(bundle);
                            imageDialogfragment.show(getFragmentManager(), "imageDialogFragment");
                        }
                        catch(Exception ex){
                            optimus.AddError("ExpenseEditFragment getView", ex.getMessage(), ex);
                        }
                    }
                });
                rowView.findViewById(R.id.img_store).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            // Removes the first document whose dt equals the pressed one's. The
                            // loop breaks right after remove, since continuing to iterate a list
                            // changed inside a for-each would throw
                            // ConcurrentModificationException. No confirmation is asked.
                            for (final Document item : documents) {
                                if (item.dt == items.get((Integer) v.getTag()).dt) {
                                    documents.remove(item);
                                    break;
                                }
                            }
                            bindPhotos();
                        } catch (Exception ex) {
                            optimus.AddError("ExpenseEditFragment getView setOnLongClickListener", ex.getMessage(), ex);
                        }
                        // Returning true consumes the long press, so the ordinary tap handler does
                        // not also open the image.
                        return true;
                    }
                });
            }
            catch(Exception ex){
                optimus.AddError("ExpenseEditFragment getView", ex.getMessage(), ex);
            }

            return rowView;
        }
    }
}
