/*
 * Displays one expense form, looked up by _id, on two ViewPager pages: the general header fields,
 * and the expense items with their totals. The caller sets _id before the view is created.
 * onViewCreated finds the views and attaches listeners, and when _id is positive, bindData reads
 * the form's JSON and fills the header labels, the image grid and the items. bindExpenseItems and
 * bindData share the expense_items array, and the totals are recomputed from it every time
 * bindExpenseItems runs. The pager adapter creates no pages; it hands out the ViewPager's own
 * child views from the layout, so the page count follows the layout.
 */
package ba.optimus.fragments.expenses;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.adapters.ExpenseItemAdapter;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.documents.ImageDialogFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ExpenseViewFragment extends BaseDialogFragment  {

    /**
     * Shared by both date labels. It turns epoch milliseconds into day.month.year text.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    ViewPager viewPager;
    TextView btn_general,btn_items;
    TextView lit_document_type,lit_date,lit_payment_date,lit_supplier,lit_currency,lit_note,lit_reference,lit_outside_document,lit_application_document;
    TextView lit_total,lit_grand_total;
    GridView grid_images;
    /**
     * One calendar serves both date pickers. It is created in bindData and stays at whichever date
     * was set on it last.
     */
    Calendar calendar;


    public static ExpenseViewFragment newInstance() {
        return new ExpenseViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expense_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{

            //init viewPager
            viewPagerAdapter viewPagerAdapter = new viewPagerAdapter();
            viewPager     = (ViewPager) getView().findViewById(R.id.viewPager);
            // With a limit this high, no page goes far enough offscreen to be destroyed. This
            // matters because the adapter only hands out existing child views and overrides no
            // destroyItem.
            viewPager.setOffscreenPageLimit(12);
            viewPager.setAdapter(viewPagerAdapter);

            btn_general = view.findViewById(R.id.btn_general);
            btn_items = view.findViewById(R.id.btn_items);
            //literals
            lit_document_type = view.findViewById(R.id.lit_document_type);
            lit_date = view.findViewById(R.id.lit_date);
            lit_payment_date = view.findViewById(R.id.lit_payment_date);
            lit_supplier = view.findViewById(R.id.lit_supplier);
            lit_currency = view.findViewById(R.id.lit_currency);
            lit_note = view.findViewById(R.id.lit_note);
            lit_reference = view.findViewById(R.id.lit_reference);
            lit_outside_document = view.findViewById(R.id.lit_outside_document);
            lit_application_document = view.findViewById(R.id.lit_application_document);
            lit_total = view.findViewById(R.id.lit_total);
            lit_grand_total = view.findViewById(R.id.lit_grand_total);
            grid_images = view.findViewById(R.id.grid_images);
            list_items = view.findViewById(R.id.list);

            //bind listeners
            bindListeners();

            //bind data
            if(_id > 0)
            {
                // Without a positive _id nothing is bound, so calendar stays null and the labels
                // keep their layout text.
                bindData();
            }

        } catch (Exception e) {

        }

    }

    private void bindListeners()
    {
        try
        {

            btn_general.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // Clears the other tab's underline and moves the pager. onPageSelected
                        // also updates the underlines whenever the page changes.
                        btn_items.setBackgroundResource(0);
                        viewPager.setCurrentItem(0);
                        set_border(v);

                    }catch(Exception ex){
                        optimus.AddError("OrderViewFragment btn_start", ex.getMessage(), ex);
                    }
                }
            });
            btn_items.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // Clears the general tab's underline and underlines this tab directly.
                        btn_general.setBackgroundResource(0);
                        viewPager.setCurrentItem(2);
                        set_border(v);

                    }catch(Exception ex){
                        optimus.AddError("OrderViewFragment btn_start", ex.getMessage(), ex);
                    }
                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {

                    try{

                        // Both buttons are hidden on every page change. Only the items page shows
                        // the save button again, and the add button stays hidden.
                        getView().findViewById(R.id.btn_save).setVisibility(View.GONE);
                        getView().findViewById(R.id.btn_add).setVisibility(View.GONE);

                        switch (i) {

                            case 0:
                                btn_items.setBackgroundResource(0);
                                set_border(btn_general);
                                break;
                            case 1:
                                btn_general.setBackgroundResource(0);
                                set_border(btn_items);
                                // Rebuilds the item adapter and totals from expense_items each
                                // time the items page is selected.
                                bindExpenseItems();
                                getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
                                break;
                        }
                    }catch (Exception ex){
                        optimus.AddError("ExpenseEditFragment onPageSelected",ex.getMessage(),ex);
                    }
                }
                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            lit_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expects bindData to have created the calendar. A date stored in this tag
                    // opens the picker on that day.
                    if(v.getTag()!=null)
                        calendar.setTimeInMillis((Long)v.getTag());
                    DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                            // Sets the time to midnight of the picked day in the device time zone.
                            // This six-argument set leaves the millisecond field as it was.
                            calendar.set(year, monthOfYear, dayOfMonth, 0,0,0);
                            // The tag keeps the picked milliseconds, so reopening the picker
                            // starts from this date.
                            lit_date.setTag(calendar.getTimeInMillis());
                            lit_date.setText(df.format(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), "");

                }
            });
            lit_payment_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Because the calendar is shared with lit_date, this label's own tag is what
                    // keeps the payment picker on the payment date.
                    if(v.getTag()!=null)
                        calendar.setTimeInMillis((Long)v.getTag());
                    DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                            calendar.set(year, monthOfYear, dayOfMonth, 0,0,0);
                            lit_payment_date.setTag(calendar.getTimeInMillis());
                            lit_payment_date.setText(df.format(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), "");

                }
            });

        } catch(Exception ex){
            optimus.AddError("ExpenseEditFragment bindListeners",ex.getMessage(),ex);
        }
    }

    //=================================EXPENSE ITEMS================================================================
    ExpenseItemAdapter expense_item_adapter;
    ListView list_items;
    /**
     * Starts as an empty array so bindExpenseItems works before any data is bound. bindData
     * replaces it with the form's items node.
     */
    ArrayNode expense_items = optimus.mapperTemp.createArrayNode();

    private void bindExpenseItems()
    {
        try {

            // An empty array leaves any earlier adapter on the list and shows zero totals.
            if(expense_items.size()>0)
            {
                //setup adapter
                expense_item_adapter = new ExpenseItemAdapter(getActivity(), this, expense_items);
                list_items.setAdapter(expense_item_adapter);

                double total = 0;
                double grand_total = 0;
                // Sums both amounts over every item; for example, items with totals of 10 and 5.5
                // give 15.5. An item that lacks either field makes get return null, the exception
                // is logged, and the total labels keep their earlier text.
                for (JsonNode node : expense_items)
                {
                    total += node.get("expense_total").asDouble();
                    grand_total += node.get("expense_grand_total").asDouble();

                }

                lit_total.setText(Common.GenerateFormat(total) );
                lit_grand_total.setText(Common.GenerateFormat(grand_total));

            }
            else{

                lit_total.setText("0");
                lit_grand_total.setText("0");
            }

            // The tab label carries the item count, so three items show the items string followed
            // by ": 3".
            btn_items.setText(getString(R.string.strVisit_items) + ": " + expense_items.size());

        } catch (Exception e) {
            optimus.AddError("ExpenseEditFragment bindExpenses", e.getMessage(), e);
        }
    }

    //===============================IMAGE===============================================================
    public ArrayList<Document> documents = new ArrayList<>();
    /**
     * Grid adapter over the documents list that bindData fills. Each cell shows either an image
     * from the server or local image bytes, and opens an image dialog when tapped.
     */
    private class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context context;
        private ArrayList<Document> items;

        public ImageAdapter(Context c,ArrayList<Document> d)
        {
            context = c;
            items = d;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return items.size();
        }

        /**
         * Returns the position rather than the Document, so code that needs the document indexes
         * the list directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {

            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new cell is inflated on every call, and convertView is never reused.
            convertView = mInflater.inflate(R.layout.item_image_3, parent, false);

            try{
                // A document with a file name is fetched from the image service by its document
                // and item id at height 128. Without a file name, its in-memory bytes are shown at
                // up to 240 by 240. With neither, the cell stays empty.
                if(!TextUtils.isEmpty(items.get(position).fileName))
                {
                    data_fetcher.load_from_response(context, convertView.findViewById(R.id.img), optimus.URL_Image + "GET?param={\"id\":" + items.get(position).DocumentID + ",\"item_id\":" + items.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                }
                else if (items.get(position).image != null && items.get(position).image.length > 0)
                {
                    Glide.with(context).load(items.get(position).image).apply(new RequestOptions().override(240, 240).fitCenter()).into((ImageView)convertView.findViewById(R.id.img));
                }

                convertView.findViewById(R.id.img).setTag(position);
                convertView.findViewById(R.id.img).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            Bundle args_img = new Bundle();
                            args_img.putByteArray("data", null);
                            // The dialog receives null data and the document's local _id. It reads
                            // the outer documents list, which is the same list this adapter was
                            // built with.
                            args_img.putLong("_id", documents.get(position)._id);
                            ImageDialogFragment image_dialog = ImageDialogFragment.newInstance();
                            image_dialog.setArguments(args_img);
                            image_dialog.show(getFragmentManager(), "imageDialogFragment");
                        }
                        catch(Exception ex){
                            optimus.AddError("ExpenseEditFragment getView", ex.getMessage(), ex);
                        }

                    }
                });

            }catch(Exception ex){
                optimus.AddError("ExpenseEditFragment getView", ex.getMessage(), ex);
            }



            return convertView;
        }

    }

    //======================EXPENSE HEADER=======================

    private void bindData() {

        try{

            // Reads the form by _id, and a null result binds nothing.
            Form expense = DL_Forms.GET(_id);

            if(expense!=null)
            {

                //Document type
                if(expense.data.has("document_type"))
                {
                    // Only document types 2 and 3 set a label; any other value leaves the layout
                    // text.
                    if(expense.data.get("document_type").asLong() == 2L)
                        lit_document_type.setText(getString(R.string.strInvoice));

                    if(expense.data.get("document_type").asLong() == 3L)
                        lit_document_type.setText(getString(R.string.strExpense));

                }

                //Date
                calendar = Calendar.getInstance();
                // The calendar is created even when dt is missing, so the pickers always have a
                // date and start from now by default.
                if(expense.data.has("dt"))
                {
                    calendar.setTimeInMillis(expense.data.get("dt").asLong());
                    lit_date.setText(df.format(calendar.getTimeInMillis()));
                    lit_date.setTag(calendar.getTimeInMillis());
                }

                //payment date
                if(expense.data.get("raw").has("dt_payment"))
                {
                    // A payment date moves the shared calendar to it, while each label keeps its
                    // own date in its tag. A missing raw object makes get return null here, and
                    // the exception ends binding at this point.
                    calendar.setTimeInMillis(expense.data.get("raw").get("dt_payment").asLong());
                    lit_payment_date.setText(df.format(calendar.getTimeInMillis()));
                    lit_payment_date.setTag(calendar.getTimeInMillis());
                }

                //documents

                for (JsonNode d: expense.data.get("raw").get("documents")) {
                    // Each reference in raw.documents is looked up locally with 132, the current
                    // user id and the account id. The results fill documents in order, and the
                    // grid and its click handler index that list by position.
                    documents.add(DL_Documents.GET(132L, d.asText(), optimus.currentUser.id, optimus.getUser_2().account_id));
                }
                grid_images.setAdapter(new ImageAdapter(getActivity(), documents));

                //note
                lit_note.setText(expense.data.get("description").asText());

                //reference
                lit_reference.setText(expense.data.get("raw").get("reference").asText());

                //outside document
                lit_outside_document.setText(expense.data.get("raw").get("number_outside_doc").asText());

                //application document
                lit_application_document.setText(expense.data.get("raw").get("number_app_doc").asText());

                //supplier
                if(expense.data.get("raw").has("expense_suppliers"))
                {
                    // Scans the suppliers in order for a matching supplier_id. The first match
                    // sets the label, and the cursor is closed whether or not a match is found.
                    Cursor suppliers = DL_Additional.Get_Suppliers();
                    if(suppliers!=null)
                    {
                        while(suppliers.moveToNext())
                        {
                            if(suppliers.getLong(suppliers.getColumnIndex("supplier_id")) == expense.data.get("raw").get("expense_suppliers").asLong())
                            {
                                lit_supplier.setText(suppliers.getString(suppliers.getColumnIndex("name")));
                                break;
                            }
                        }
                        suppliers.close();
                    }
                }

                //currency
                if(expense.data.has("currency"))
                {
                    Cursor currency_cursor = DL_Additional.Get_Currency();
                    if(currency_cursor!=null)
                    {
                        while(currency_cursor.moveToNext())
                        {
                            // Currency ids are compared as strings against the form's currency
                            // text.
                            if(currency_cursor.getString(currency_cursor.getColumnIndex("currency_id")).equals(expense.data.get("currency").asText()))
                            {
                                lit_currency.setText(currency_cursor.getString(currency_cursor.getColumnIndex("name")));
                                break;
                            }
                        }
                        currency_cursor.close();
                    }
                }

                // Replaces the default empty array. If items is absent, this gives null, and
                // bindExpenseItems logs the resulting failure.
                expense_items = (ArrayNode)expense.data.get("items");
                bindExpenseItems();

            }

        }catch(Exception ex){
            optimus.AddError("ExpenseEditFragment bindData",ex.getMessage(),ex);
        }
    }

    /**
     * Id of the form to show. It must be set after newInstance and before the view is created; 0
     * means nothing is bound.
     */
    public Long _id=0L;

    //helper functions
    private void set_border(View v)
    {
        try
        {
            // The padding is saved and restored because setting a background drawable can replace
            // a view's padding with the drawable's own padding.
            int padding_top = v.getPaddingTop();
            int padding_left = v.getPaddingLeft();
            int padding_right = v.getPaddingRight();
            int padding_bottom = v.getPaddingBottom();
            int res = R.drawable.sc_border_bottom_bold;
            v.setBackgroundResource(res);
            v.setPadding(padding_left,padding_top,padding_right,padding_bottom);
        }catch (Exception ex){
            optimus.AddError("ExpenseEditFragment set_border", ex.getMessage(), ex);
        }
    }

    //==================Pager Adapter====================
    class viewPagerAdapter extends PagerAdapter
    {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the child that already exists at that index instead of inflating one, so the
            // layout must declare the pages as children of the ViewPager.
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            // The page count equals the number of children the layout declares inside the
            // ViewPager.
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }

    }
}
