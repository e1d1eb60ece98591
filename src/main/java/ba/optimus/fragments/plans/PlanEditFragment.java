/*
 * Lets the user build a monthly sales plan as a list of brand entries and save it as a form. The
 * user picks a brand from a database-backed autocomplete, types a quantity and/or target, and
 * chooses a year and month. Each added entry is merged into the shared `brands` array held inside
 * the global form, which `bindData` creates on first use and then reuses. The list below the
 * inputs is rebuilt from that array after every change. `save` stamps an end location, writes the
 * form, and on success clears both the form and the array before leaving the screen.
 */
package ba.optimus.fragments.plans;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.viewholders.ViewHolder_3_text;
import ba.optimus.helpers.viewholders.ViewHolder_4_text;
import ba.optimus.models.Form;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class PlanEditFragment extends BaseDialogFragment {
    /**
     * Marks forms that belong to this screen. `bindData` and `addBrand` reuse the current global
     * form only when its `option_id` equals this value; otherwise a new form is built with it.
     */
    private long OptionID = 85L;

    Spinner sp_years, sp_months;
    EditText txb_quantity, txb_target;
    AutoCompleteTextView txb_brand;
    ListView list;
    ImageButton btn_clear_brand;
    Adapter mAdapter;
    SimpleCursorAdapter mAdapterBrand;
    SpinnerAdapter adapter_years, adapter_months;
    SpinnerItem[] years_items, months_items;
    /**
     * Set by the caller before the fragment is shown (`PlanTypeFragment` sets 1 or 2) and copied
     * into the data of a newly created form.
     */
    public int document_type_id = 0;
    /**
     * Month names for the default locale, where index 0 is the first month; both the spinner and
     * the list rows use `month - 1` as the index.
     */
    String[] months = new DateFormatSymbols().getMonths();

    /**
     * Working list of plan entries. Once a plan form exists, `bindData` and `addBrand` replace
     * this with the array stored in that form, so both refer to the same entries.
     */
    public ArrayNode brands = JsonNodeFactory.instance.arrayNode();

    public static PlanEditFragment newInstance() {
        return new PlanEditFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.WhiteDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_plan_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            ((TextView) getView().findViewById(R.id.title)).setText(R.string.btn_plan);
            getView().findViewById(R.id.icon).setVisibility(View.GONE);

            list = (ListView) getView().findViewById(R.id.list);
            txb_quantity = (EditText) getView().findViewById(R.id.txb_quantity);
            txb_target = (EditText) getView().findViewById(R.id.txb_target);
            btn_clear_brand = (ImageButton) getView().findViewById(R.id.btn_clear);
            txb_brand = (AutoCompleteTextView) getView().findViewById(R.id.txb_brand);
            txb_brand.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.scroller_custom_opten));
            sp_years = (Spinner) getView().findViewById(R.id.sp_years);
            sp_months = (Spinner) getView().findViewById(R.id.sp_months);

            Calendar calendar = Calendar.getInstance();
            // Entries run from 2010 to five years past the current one. For current year Y, that
            // is Y - 2010 + 6 entries, and year i sits at index i - 2010.
            years_items = new SpinnerItem[6+(calendar.get(Calendar.YEAR)-2010)];
            for (int i = 2010; i <= calendar.get(Calendar.YEAR)+5; i++) {
                years_items[(i - 2010)] = new SpinnerItem(Long.valueOf(i), Integer.toString(i));
            }
            adapter_years = new SpinnerAdapter(getContext(), R.layout.row_simple_spinner_small, years_items);
            sp_years.setAdapter(adapter_years);

            months_items = new SpinnerItem[12];
            for (int i = 1; i <= 12; i++) {
                // Each item's id is the month number 1 to 12, while its label comes from the
                // 0-based `months` array.
                months_items[i-1] = new SpinnerItem(Long.valueOf(i), months[i-1].toUpperCase());
            }
            adapter_months = new SpinnerAdapter(getContext(),R.layout.row_simple_spinner_small,months_items);
            sp_months.setAdapter(adapter_months);

            // Preselects the current year and month. `Calendar.MONTH` is 0-based, so index k holds
            // the item with id k + 1, which is the current month.
            sp_years.setSelection((calendar.get(Calendar.YEAR)-2010));
            sp_months.setSelection(calendar.get(Calendar.MONTH));

            btn_clear_brand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_brand.setText("");
                        // Clears the stored brand selection along with the text, so a later add
                        // cannot reuse a brand that is no longer shown.
                        txb_brand.setTag(null);

                    } catch (Exception e) {
                        optimus.AddError("PlanEditFragment btn_clear_brand", e.getMessage(), e);
                    }
                }
            });

            getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });

            getView().findViewById(R.id.btn_add_brand).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The tag is set only when a dropdown row is clicked, so typed text
                        // without a selection is ignored.
                        if(txb_brand.getTag() == null)
                            return;
                        // At least one of quantity or target must be filled; an empty one is
                        // stored as 0. Text that is not a number makes `parseDouble` throw, and
                        // the exception is logged with nothing added.
                        if(TextUtils.isEmpty(txb_quantity.getText().toString()) && TextUtils.isEmpty(txb_target.getText().toString()))
                            return;

                        // The selected brand node itself receives the values and is stored in the
                        // list. Clearing the tag below makes the next selection build a fresh
                        // node.
                        ObjectNode brand = (ObjectNode) txb_brand.getTag();

                        brand.put("quantity", TextUtils.isEmpty(txb_quantity.getText().toString()) ? 0 : Double.parseDouble(txb_quantity.getText().toString()));
                        brand.put("target", TextUtils.isEmpty(txb_target.getText().toString()) ? 0 : Double.parseDouble(txb_target.getText().toString()));
                        brand.put("year", ((SpinnerItem) sp_years.getSelectedItem()).getId().intValue());
                        brand.put("month", ((SpinnerItem) sp_months.getSelectedItem()).getId().intValue());

                        // `addBrand` must run before `bindData`, which reads the updated array to
                        // show the list.
                        addBrand(brand);

                        // Data binding
                        bindData();
                        // Resets the inputs and returns focus to the brand field for the next
                        // entry.
                        txb_brand.setText("");
                        txb_brand.setTag(null);
                        txb_brand.requestFocus();
                        txb_quantity.setText("");
                        txb_target.setText("");

                    } catch (Exception ex) {
                        optimus.AddError("PlanEditFragment btn_add_brand", ex.getMessage(), ex);
                    }
                }
            });
            // initialization of autocomplete text view
            mAdapterBrand = new SimpleCursorAdapter(getActivity(),
                    R.layout.row_simple_text_1, null,
                    new String[]{"name"},
                    new int[]{R.id.title}, 0) {

                @Override
                public void changeCursor(Cursor cursor) {
                    // `swapCursor` returns the previous cursor without closing it, so it is closed
                    // here unless it is the same one just set.
                    Cursor old = super.swapCursor(cursor);
                    if (old != null && old != cursor) {
                        old.close();
                    }
                }
            };
            mAdapterBrand.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Queries with the trimmed text currently in the field rather than the
                        // filter constraint. Null is returned when the query throws, after
                        // logging.
                        return DL_Products.GET_Brands_v2(txb_brand.getText().toString().trim(), 0L, true);
                    } catch (Exception ex) {
                        optimus.AddError("PlanEditFragment mAdapterBrand", ex.getMessage(), ex);
                        return null;
                    }
                }
            });
            mAdapterBrand.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public String convertToString(Cursor cursor) {
                    try {
                        // The `name` column is the text placed in the field when a suggestion is
                        // chosen; any failure yields an empty string.
                        int columnIndex = cursor.getColumnIndexOrThrow("name");

                        return cursor.getString(columnIndex);
                    } catch (Exception e) {
                        return "";
                    }
                }
            });

            txb_brand.setAdapter(mAdapterBrand);
            txb_brand.setThreshold(0);
            txb_brand.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        // `id` is the row id of the clicked suggestion, used to load that brand's
                        // full row.
                        Cursor cursor = DL_Products.GET_Brand(id);
                        if ((cursor != null) && (cursor.moveToFirst())) {

                            // Builds the entry node with `brand_id` and `brand_name`, kept as the
                            // field's tag until the add button uses it. Focus then moves on to
                            // quantity.
                            ObjectNode node = JsonNodeFactory.instance.objectNode();
                            node.put("brand_id", cursor.getLong(cursor.getColumnIndex("brand_id")));
                            node.put("brand_name", cursor.getString(cursor.getColumnIndex("name")));
                            txb_brand.setTag(node);
                            txb_quantity.requestFocus();

                        }
                        // Closes the cursor whether or not a row was found.
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PlanEditFragment txb_brand setOnItemClickListener", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("PlanEditFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // `save` empties `brands` on success, so a non-empty array here means entries were
            // added but not saved.
            if(brands.size() > 0 ){
                Common.check_section_is_for_close(getActivity(),this);
            }
        }
        catch (Exception ex){
            optimus.AddError("PlanEditFragment onDestroy",ex.getMessage(),ex);
        }
    }

    private void bindData() {
        try {

            // Builds a new form only when there is none or the current one belongs to another
            // option. Otherwise it adopts that form's brands array.
            if (optimus.getForm() == null || optimus.getForm().option_id != OptionID) {

                JsonNodeFactory factory = JsonNodeFactory.instance;
                ObjectNode node = factory.objectNode();

                node.put("id", 0);
                node.put("brands", brands);
                node.put("document_type_id", document_type_id);

                ObjectNode start_location = factory.objectNode();
                start_location.put("dt",System.currentTimeMillis());
                // Coordinates are scaled by 10^7 and truncated to a long; for example, latitude
                // 12.3456789 becomes 123456789.
                start_location.put("latitude",(long)(optimus.get_current_location().getLatitude()*10000000));
                start_location.put("longitude",(long)(optimus.get_current_location().getLongitude()*10000000));
                start_location.put("accuracy",(optimus.get_current_location().getAccuracy()));
                start_location.put("provider",optimus.get_current_location().getProvider());
                node.put("start_location",start_location);

                ObjectNode userNode = factory.objectNode();
                userNode.put("id", optimus.getUser_2().id);
                userNode.put("name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);
                node.put("user", userNode);

                // The new form is tied to the current user and account, with id 0 in its data and
                // creation time set to now.
                Form form = new Form();
                form.account_id = optimus.getUser_2().account_id;
                form.user_id = optimus.getUser_2().id;
                form.data = node;
                form.for_item_id = 0;
                form.for_option_id = 0;
                form.option_id = (int) OptionID;
                form.doe = System.currentTimeMillis();
                optimus.setForm(form);

            } else {

                // From here on, `brands` is the form's own array, so list edits act on the stored
                // form data.
                brands = (ArrayNode) optimus.getForm().data.get("brands");

            }


            // The `sv_main` view is shown only while there are no entries and is hidden once the
            // list has rows.
            if (brands.size() == 0) {
                getView().findViewById(R.id.sv_main).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.sv_main).setVisibility(View.INVISIBLE);
            }


            // A new adapter is attached on every bind so the list reflects the current `brands`
            // array.
            mAdapter = new Adapter(getActivity());
            list.setAdapter(mAdapter);

        } catch (Exception ex) {
            optimus.AddError("PlanEditFragment bindData", ex.getMessage(), ex);
        }

    }

    /**
     * Adds one entry to the plan, merging it with an existing entry for the same brand, month and
     * year. The result is written back into the global form's data.
     */
    private void addBrand(JsonNode node) {
        try {
            boolean added = false;

            // Refreshes `brands` from the plan form, if one exists and holds an array, so the
            // merge sees the stored entries.
            if (optimus.getForm() != null && optimus.getForm().option_id == OptionID && optimus.getForm().data.get("brands") instanceof ArrayNode) {
                brands = (ArrayNode) optimus.getForm().data.get("brands");
            }

            // An entry matches only on equal `brand_id`, `month` and `year`; the first match
            // absorbs the new values. For example, an existing 10 quantity / 5 target plus a new 3
            // / 0 becomes 13 / 5.
            for (JsonNode x : brands) {
                if ((node.get("brand_id").asLong() == x.get("brand_id").asLong()) &&
                        (node.get("month").asInt() == x.get("month").asInt()) &&
                        (node.get("year").asInt() == x.get("year").asInt())) {

                    ((ObjectNode) x).put("quantity", x.get("quantity").asDouble() + node.get("quantity").asDouble());
                    ((ObjectNode) x).put("target", x.get("target").asDouble() + node.get("target").asDouble());
                    added = true;

                    break;
                }
            }

            // No match, so the node is appended as a new entry.
            if (!added) {
                brands.add(node);
            }

            ((ObjectNode) optimus.getForm().data).put("brands", brands);
            optimus.setForm(optimus.getForm());

        } catch (Exception ex) {
            optimus.AddError("PlanEditFragment addBrand", ex.getMessage(), ex);
        }
    }

    public void save() {
        try {
            // Nothing is written when there are no entries or no form.
            if (brands.size() == 0 || optimus.getForm() == null)
                return;

            // Records where and when the plan was finished, using the same scaling as the start
            // location.
            ObjectNode end_location = JsonNodeFactory.instance.objectNode();
            end_location.put("dt",System.currentTimeMillis());
            end_location.put("latitude",(long)(optimus.get_current_location().getLatitude()*10000000));
            end_location.put("longitude",(long)(optimus.get_current_location().getLongitude()*10000000));
            end_location.put("accuracy",(optimus.get_current_location().getAccuracy()));
            end_location.put("provider",optimus.get_current_location().getProvider());

            ((ObjectNode) optimus.getForm().data).put("end_location",end_location);

            // save document
            Long formId = DL_Forms.AddOrUpdate(optimus.getForm());

            // A positive id means the write succeeded. The form and entries are then cleared, so
            // `onDestroy` skips its check, and the screen is popped.
            if (formId > 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.sys_sync_data_saved), 0);
                optimus.setForm(null);
                brands.removeAll();

                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else {
                // On failure the form and entries are kept, so the user can try saving again.
                Notifications.showNotification(getActivity(), "", getString(R.string.sys_sync_error_writing_db), 1);
            }
        } catch (Exception ex) {
            optimus.AddError("PlanEditFragment save", ex.getMessage(), ex);
        }
    }


    /**
     * List adapter over `brands` with optional hidden positions. Each row shows the brand name,
     * quantity, target, year and month in read-only fields, and a long press offers deletion.
     */
    private class Adapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context context;
        /**
         * Indices into `brands` left out of the list. `getCount` subtracts them and
         * `getActualIndex` skips them; kept sorted so skipping works in one ascending pass.
         */
        private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();

        public Adapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return brands.size() - mHiddenItems.size();
        }

        @Override
        public Object getItem(int i) {
            // Item and id are the list position itself; rows read their data from `brands`
            // directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View paramView, ViewGroup paramViewGroup) {

            // Converts the list position into an index into `brands`, accounting for hidden
            // entries.
            final int item_position = getActualIndex(i);
            // Rows are recycled: the holder, the disabled edit fields and the long-press listener
            // are set up only when a new view is inflated.
            if (paramView == null) {
                paramView = mInflater.inflate(R.layout.row_simple_pick_list, paramViewGroup, false);
                ViewHolder_4_text holder = new ViewHolder_4_text();
                holder.lit_avatar = (TextView) paramView.findViewById(R.id.lit_avatar);
                holder.lit_sup_text = (TextView) paramView.findViewById(R.id.lit_sup_text);
                holder.lit_text = (TextView) paramView.findViewById(R.id.lit_text);
                holder.lit_sub_text = (TextView) paramView.findViewById(R.id.lit_sub_text);

                holder.txb_item_1 = (EditText) paramView.findViewById(R.id.txb_item_1);
                holder.txb_item_2 = (EditText) paramView.findViewById(R.id.txb_item_2);
                holder.txb_item_3 = (EditText) paramView.findViewById(R.id.txb_item_3);
                holder.txb_item_4 = (EditText) paramView.findViewById(R.id.txb_item_4);

                // The fields only display values, so editing is turned off.
                holder.txb_item_1.setEnabled(false);
                holder.txb_item_2.setEnabled(false);
                holder.txb_item_3.setEnabled(false);
                holder.txb_item_4.setEnabled(false);

                holder.lit_sup_text.setVisibility(View.GONE);
                holder.lit_sub_text.setVisibility(View.GONE);

                paramView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {

                            // Confirmation dialog that is full screen, transparent and not dimmed.
                            // It is not cancelable, so only its yes or no button closes it.
                            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                            dialog.setContentView(R.layout.alert_simple_message);


                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


                            dialog.setCancelable(false);

                            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.sys_sync_message);
                            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.sys_sync_are_you_sure);


                            dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v1) {

                                    // Removes the entry at the position stored on the row's tag,
                                    // then rebuilds the list so the remaining rows get new
                                    // positions.
                                    brands.remove(((ViewHolder_3_text) view.getTag()).position);
                                    bindData();

                                    dialog.dismiss();
                                }
                            });

                            dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v1) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();

                        } catch (Exception ex) {

                        }
                        // Returning true consumes the long press so no ordinary click follows it.
                        return true;
                    }
                });

                paramView.setTag(holder);

            }

            ViewHolder_4_text hold = (ViewHolder_4_text) paramView.getTag();
            try {
                // Updated on every bind because recycled views move between positions, and the
                // long-press delete relies on this value.
                hold.position = item_position;
                hold.txb_item_1.setTag(hold);


                String name = brands.get(item_position).get("brand_name").asText();
                hold.lit_text.setText(name);
                hold.txb_item_1.setText(brands.get(item_position).get("quantity").asText());
                hold.txb_item_2.setText(brands.get(item_position).get("target").asText());
                hold.txb_item_3.setText(brands.get(item_position).get("year").asText());
                // The stored month is 1 to 12 and is shifted to the 0-based names array.
                hold.txb_item_4.setText(months[brands.get(item_position).get("month").asInt()-1].toUpperCase());


                // The avatar shows the first two characters of the name; a one-character name is
                // shown as is.
                if (name.length() > 1) {
                    name = name.substring(0, 2);
                }

                hold.lit_avatar.setBackgroundResource(R.drawable.avatar_textview);
                hold.lit_avatar.setText(name);

            } catch (Exception ex) {
                optimus.AddError("PlanEditFragment", ex.getMessage(), ex);
            }
            return paramView;
        }

        /**
         * Each hidden index at or below the running position pushes it one further. For example,
         * with hidden {0, 2}, position 1 becomes 2 after index 0 and then 3 after index 2.
         */
        private int getActualIndex(int paramInt) {
            for (Iterator<Integer> mIterator = this.mHiddenItems.iterator(); mIterator.hasNext(); ) {
                int i = mIterator.next();
                if (i <= paramInt)
                    ++paramInt;
            }
            return paramInt;
        }
    }
}
