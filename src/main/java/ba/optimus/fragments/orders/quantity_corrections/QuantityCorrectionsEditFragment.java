/*
 * Lets the user record per-client reductions of ordered quantities for one product at a time and
 * submit them together as one form. A date label, a product autocomplete and a direction
 * multi-select feed get_data. get_data loads each client's ordered quantity into clients_quantity
 * and shows it through the inner Adapter. CustomTextWatcher writes typed reductions back into
 * those rows, and bind_totals sums them. The add button snapshots the rows into array, which
 * bind_data renders into ll_container, and the conclude button wraps array with start and end
 * locations into a Form saved through DL_Forms before leaving the screen.
 */
package ba.optimus.fragments.orders.quantity_corrections;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import io.requery.android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Products;
import ba.optimus.data.DL_Reports;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.MultiSelectionSpinner;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;
import ba.optimus.models.Product;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;

/**
 * Screen state lives in fields that the anonymous listeners, Adapter and CustomTextWatcher read
 * and change directly, instead of passing values between them.
 */
@SuppressWarnings({"rawtypes"})
public class QuantityCorrectionsEditFragment extends BaseFragment {

    TextView lit_date;
    TextView btn_entry, btn_items, lit_ordered_quantity, lit_changed_quantity;
    ViewPager viewPager;
    Calendar calendar;
    // Formats the selected day for lit_date as zero-padded day, month and four-digit year
    // separated by dots.
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SimpleCursorAdapter mAdapterProducts;
    AutoCompleteTextView txb_product;
    MultiSelectionSpinner sp_directions;
    ListView list;
    // Rows for the currently chosen product, day and directions, one object per order with client,
    // delivery place, direction, ordered quantity and an editable reduction that starts at 0;
    // get_data clears it, and so does each add.
    public ArrayNode clients_quantity = JsonNodeFactory.instance.arrayNode();
    // Entries queued for submission, each holding product, day, selected directions and a deep
    // copy of clients_quantity; btn_add appends, a confirmed header long-press in bind_data
    // removes, and a successful conclude empties it.
    public ArrayNode array = JsonNodeFactory.instance.arrayNode();
    Adapter quantity_adapter;
    // Start of the selected day in epoch milliseconds, also kept in lit_date's tag; get_data and
    // btn_add read the tag rather than this field.
    public Long dt = 0L;
    // Location captured when the view is created; latitude and longitude are degrees scaled by
    // 10^7 and truncated, e.g. 43.8563 degrees becomes 438563000.
    Long start_dt, latitude, longitude;
    float accuracy;
    String provider;
    SpinnerItem[] directions_item;
    LinearLayout ll_container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders_entry_quantity_corrections_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            viewPagerAdapter adapter = new viewPagerAdapter();
            viewPager = getView().findViewById(R.id.vp_sections);
            // A large offscreen limit keeps pages attached, since the adapter only hands back the
            // pager's existing child views instead of creating pages.
            viewPager.setOffscreenPageLimit(12);
            viewPager.setAdapter(adapter);
            btn_entry = view.findViewById(R.id.btn_entry);
            btn_items = view.findViewById(R.id.btn_items);
            lit_ordered_quantity = view.findViewById(R.id.lit_ordered_quantity);
            lit_changed_quantity = view.findViewById(R.id.lit_changed_quantity);
            list = view.findViewById(R.id.list);
            ll_container = view.findViewById(R.id.ll_container);
            // The day is cut to local midnight, so dt and the lit_date tag mark the start of
            // today, which is the lower bound of the query window in get_data.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            dt = calendar.getTimeInMillis();
            lit_date = getView().findViewById(R.id.lit_date);
            lit_date.setText(df.format(dt));
            // The tag carries the selected day as a long; get_data, btn_add and the date picker
            // all read it back from here.
            lit_date.setTag(dt);
            txb_product = getView().findViewById(R.id.txb_product);
            txb_product.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_dropdown_background));
            sp_directions = view.findViewById(R.id.sp_directions);
            String[] from = new String[]{"name", "code", "barcode"};
            int[] to = new int[]{R.id.lit_name, R.id.lit_code, R.id.lit_barcode};
            // Starts with no cursor; the filter query provider supplies one each time the
            // autocomplete filters.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(), R.layout.spinner_cursor_row_product, null, from, to, 0);
            mAdapterProducts.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence str) {
                    try {
                        // Reads the field's trimmed text instead of the constraint argument;
                        // returning null after a failed query leaves the adapter with no rows.
                        return DL_Products.GET(txb_product.getText().toString().trim(), false, false, 0L, 0L, 0L, false, false, 0, 0L, false, false, true);
                    } catch (Exception e) {
                        optimus.AddError("QuantityCorrectionsEditFragment mAdapterClients", e.getMessage(), e);
                        return null;
                    }
                }
            });
            mAdapterProducts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        // Puts the product name into the field once a suggestion is chosen; an
                        // empty string is used if the column can't be read.
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception err) {
                        return "";
                    }
                }
            });
            txb_product.setAdapter(mAdapterProducts);
            // A threshold of 0 lets suggestions open before any character is typed.
            txb_product.setThreshold(0);
            txb_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // The row id l of the chosen suggestion is turned into a product id and
                        // loaded; if no product comes back, nothing changes.
                        Product product = DL_Products.Get(DL_Products.GET_Product_ID_BY_id(l));
                        if (product != null) {
                            ObjectNode json = JsonNodeFactory.instance.objectNode();
                            json.put("product_id", product.ProductID);
                            json.put("product_name", product.Name);
                            // The content description holds the chosen product as JSON with
                            // product_id and product_name; get_data and btn_add parse it back, and
                            // btn_add resets it to an empty object.
                            txb_product.setContentDescription(json.toString());
                            // Reloads the client rows for the new product with the current day and
                            // directions.
                            get_data();
                        }
                    } catch (Exception err) {
                        optimus.AddError("QuantityCorrectionsEditFragment mAdapterClients", err.getMessage(), err);
                    }
                }
            });
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Keeps the tab buttons in step with swipes: page 0 highlights btn_entry, page
                    // 1 highlights btn_items, and any other page leaves both as they are.
                    switch (i) {
                        case 0:
                            try {
                                btn_items.setBackgroundResource(0);
                                set_border(btn_entry);
                            } catch (Exception e) {
                                optimus.AddError("QuantityCorrectionsEditFragment onPageSelected", e.getMessage(), e);
                            }
                            break;
                        case 1:
                            try {
                                btn_entry.setBackgroundResource(0);
                                set_border(btn_items);
                            } catch (Exception e) {
                                optimus.AddError("QuantityCorrectionsEditFragment onPageSelected", e.getMessage(), e);
                            }
                            break;
                        default:
                            break;
                    }

                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
            SQLiteDatabase db = optimus.dbHelper.get_db_readonly();
            // Loads this user's directions for the multi-select; each SpinnerItem takes
            // direction_id, name and code, and get_data later passes the selected codes to the
            // report query.
            Cursor data = db.rawQuery("SELECT * FROM direction WHERE user_id = " + optimus.getUser_2().id, null);
            if (data != null) {
                // The array is sized to the cursor's row count and filled by cursor position,
                // giving one slot per row.
                directions_item = new SpinnerItem[data.getCount()];
                while (data.moveToNext()) {
                    directions_item[data.getPosition()] = new SpinnerItem(data.getLong(data.getColumnIndex("direction_id")), data.getString(data.getColumnIndex("name")), data.getString(data.getColumnIndex("code")));
                }
                sp_directions.setItems(directions_item);
                // Starts with no direction selected, so get_data returns early until at least one
                // is picked.
                sp_directions.setSelection(new JSONArray());
                data.close();
            }
            lit_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the picker on the day held in the tag rather than on whatever the
                    // shared calendar last held.
                    calendar.setTimeInMillis((long) view.getTag());
                    DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                            // Normalises the picked day to midnight, then updates text, tag and dt
                            // together before reloading, because get_data reads the tag.
                            calendar.set(year, month, day, 0, 0, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            lit_date.setText(df.format(calendar.getTimeInMillis()));
                            lit_date.setTag(calendar.getTimeInMillis());
                            dt = calendar.getTimeInMillis();
                            get_data();
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    dpd.show(getFragmentManager(), "");
                }
            });
            getView().findViewById(R.id.btn_items_extra).setEnabled(false);
            btn_entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Clears the other tab's highlight before switching to page 0; set_border
                        // then highlights this button, mirroring the swipe handling.
                        btn_items.setBackgroundResource(0);
                        viewPager.setCurrentItem(0);
                        set_border(view);
                    } catch (Exception e) {
                        optimus.AddError("QuantityCorrectionsEditFragment btn_entry", e.getMessage(), e);
                    }
                }
            });
            btn_items.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        btn_entry.setBackgroundResource(0);
                        viewPager.setCurrentItem(1);
                        set_border(view);
                    } catch (Exception e) {
                        optimus.AddError("QuantityCorrectionsEditFragment btn_items", e.getMessage(), e);
                    }
                }
            });
            getView().findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Nothing is added while no client rows are loaded.
                        if (clients_quantity.size() == 0) {
                            return;
                        }
                        // Nothing is added when the displayed reduction total equals the ordered
                        // total, e.g. ordered 15 with reductions summing to 15; the check compares
                        // the two label texts.
                        if (lit_changed_quantity.getText().toString().equals(lit_ordered_quantity.getText().toString())) {
                            return;
                        }
                        // Product id and name come back from the JSON that the suggestion click
                        // stored in the field's content description.
                        JsonNode object = optimus.mapperTemp.readTree(txb_product.getContentDescription().toString());
                        ObjectNode items = JsonNodeFactory.instance.objectNode();
                        items.put("product_name", object.get("product_name").asText());
                        items.put("product_id", object.get("product_id").asLong());
                        // The entry's day comes from lit_date's tag, and its directions are the
                        // spinner's current selection as a string.
                        items.put("dt", (long) lit_date.getTag());
                        items.put("directions", sp_directions.getSelectedItemsAsString());
                        // A deep copy is stored because clients_quantity is emptied on the next
                        // lines and reused for the next product.
                        items.put("clients_quantity", clients_quantity.deepCopy());
                        array.add(items);
                        clients_quantity.removeAll();
                        txb_product.setText("");
                        // Resetting to an empty JSON object means get_data finds no product_id and
                        // shows zero totals until a new product is chosen.
                        txb_product.setContentDescription("{}");
                        sp_directions.setSelection(0);
                        // With clients_quantity now empty, the totals animate to 0 and the client
                        // list refreshes empty; bind_data then draws the new entry.
                        bind_totals();
                        quantity_adapter.notifyDataSetChanged();
                        bind_data();
                        Toast.makeText(getActivity(), getActivity().getString(R.string.data_added), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        optimus.AddError("QuantityCorrectionsEditFragment btn_add", ex.getMessage(), ex);
                    }
                }
            });
            getView().findViewById(R.id.btn_conclude).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Concluding needs at least one added entry; otherwise a notice is shown
                        // and nothing is saved.
                        if (array == null || array.size() == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.insert_data_to_continue), 2);
                            return;
                        }
                        ObjectNode data = JsonNodeFactory.instance.objectNode();
                        // The payload is an object with data, start_location and end_location; the
                        // values captured in onViewCreated go under start_location and a fresh fix
                        // taken now goes under end_location.
                        data.put("data", array);
                        ObjectNode end_location = JsonNodeFactory.instance.objectNode();
                        end_location.put("dt", start_dt);
                        end_location.put("latitude", latitude);
                        end_location.put("longitude", longitude);
                        end_location.put("accuracy", accuracy);
                        end_location.put("provider", provider);
                        data.put("start_location", end_location);
                        ObjectNode start_location = JsonNodeFactory.instance.objectNode();
                        start_location.put("dt", System.currentTimeMillis());
                        // Coordinates are stored as degrees times 10^7 truncated to long, the same
                        // scale as the values captured at start.
                        start_location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1E07));
                        start_location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1E07));
                        start_location.put("accuracy", optimus.get_current_location().getAccuracy());
                        start_location.put("provider", optimus.get_current_location().getProvider());
                        data.put("end_location", start_location);
                        Form item = new Form();
                        item.account_id = optimus.getUser_2().account_id;
                        item.active = true;
                        item.data = data;
                        item.doe = System.currentTimeMillis();
                        item.form_id = 0L;
                        item.option_id = 89;
                        item.for_option_id = 0;
                        item.for_item_id = 0L;
                        item.user_id = optimus.getUser_2().id;
                        item.sync = false;
                        // A positive row result counts as saved; the form goes in with form_id 0
                        // and sync false.
                        long row = DL_Forms.AddOrUpdate(item);
                        if (row > 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.order_sent_successfully), 0);
                            // Emptying the entries before leaving means onDestroy finds nothing
                            // pending.
                            array.removeAll();
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        } else {
                            Notifications.showNotification(getActivity(), "", getString(R.string.order_was_not_sent_successful), 1);
                        }
                    } catch (Exception err) {
                        optimus.AddError("QuantityCorrectionsEditFragment btn_conclude", err.getMessage(), err);
                    }
                }
            });

            // Captures the starting time and location once per view; btn_conclude writes them
            // under start_location.
            start_dt = System.currentTimeMillis();
            latitude = (long) (optimus.get_current_location().getLatitude() * 1E07);
            longitude = (long) (optimus.get_current_location().getLongitude() * 1E07);
            accuracy = optimus.get_current_location().getAccuracy();
            provider = optimus.get_current_location().getProvider();
        } catch (Exception err) {
            // A failure at any setup step is caught and reported here, and the steps after it do
            // not run.
            optimus.AddError("QuantityCorrectionsEditFragment onViewCreated", err.getMessage(), err);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
            try {
                // The close check runs only while unsent entries remain; a successful conclude
                // empties array first, so it is skipped after saving.
                if (array.size() > 0) {
                    Common.check_section_is_for_close(getActivity(), this);
                }
            } catch (Exception err) {
                optimus.AddError("QuantityCorrectionsEditFragment onDestroy", err.getMessage(), err);
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list of added entries each time the fragment returns to the foreground.
        bind_data();
    }

    // Counts the label from initialValue to finalValue over 300 ms, writing each intermediate
    // integer as text.
    public void animateTextView(int initialValue, int finalValue, final TextView textview) {
        try {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(initialValue, finalValue);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    textview.setText(animation.getAnimatedValue().toString());
                }
            });
            valueAnimator.start();
        } catch (Exception e) {
            optimus.AddError("QuantityCorrectionsEditFragment animateTextView", e.getMessage(), e);
        }
    }

    private void set_border(View view) {
        try {
            // Padding is read first because setting a background drawable can replace the view's
            // padding with the drawable's own; restoring it keeps the button's size stable.
            int paddingTop = view.getPaddingTop(), paddingLeft = view.getPaddingLeft(), paddingRight = view.getPaddingRight(), paddingBottom = view.getPaddingBottom();
            view.setBackgroundResource(R.drawable.button_border_round_blue);
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        } catch (Exception err) {
            optimus.AddError("QuantityCorrectionsEditFragment set_border", err.getMessage(), err);
        }
    }

    private void bind_totals() {
        try {
            // Sums ordered quantity and reduction across the loaded rows, e.g. rows (10, 2) and
            // (5, 0) give 15 and 2; with no rows both totals are 0.
            int total_quantity = 0, total_reduction = 0;
            Iterator iterator = clients_quantity.iterator();
            while (iterator.hasNext()) {
                JsonNode object = (JsonNode) iterator.next();
                total_quantity += object.get("quantity").asLong();
                total_reduction += object.get("reduction").asLong();
            }

            // Only a label whose text differs from the new total is animated, and each animation
            // counts up from 0.
            if (!lit_ordered_quantity.getText().toString().equals(String.valueOf(total_quantity))) {
                animateTextView(0, total_quantity, lit_ordered_quantity);
            }
            if (!lit_changed_quantity.getText().toString().equals(String.valueOf(total_reduction))) {
                animateTextView(0, total_reduction, lit_changed_quantity);
            }
        } catch (Exception err) {
            optimus.AddError("QuantityCorrectionsEditFragment bind_totals", err.getMessage(), err);
        }
    }

    // Renders the added entries into ll_container: for each entry, one row per client with a
    // non-zero reduction, each followed by a divider; entries with no such client add nothing.
    public void bind_data() {
        try {
            View sub_view = null;
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Clears the container first, since this runs on every resume, add and removal.
            ll_container.removeAllViews();
            for (int i = 0; i < array.size(); i++) {
                int reduction_sum = 0;
                String product_name = array.get(i).get("product_name").asText();
                for (int j = 0; j < array.get(i).get("clients_quantity").size(); j++) {
                    if (array.get(i).get("clients_quantity").get(j).get("reduction").asInt() != 0) {
                        sub_view = inflater.inflate(R.layout.view_quantity_corrections_edit, ll_container, false);
                        // The product header is shown only on the first visible row of each product
                        if (!TextUtils.isEmpty(product_name)) {
                            // The header shows the product name with the sum of every client's
                            // reduction in that entry, e.g. reductions 2, 0 and 3 show 5; clearing
                            // product_name afterwards sends the entry's later rows to the else
                            // branch.
                            Iterator iterator = array.get(i).get("clients_quantity").iterator();
                            while (iterator.hasNext()) {
                                reduction_sum += ((JsonNode) iterator.next()).get("reduction").asInt();
                            }
                            sub_view.findViewById(R.id.lit_header).setVisibility(View.VISIBLE);
                            ((TextView) sub_view.findViewById(R.id.lit_header)).setText(product_name + "  (" + getString(R.string.reduction) + ": " + reduction_sum + ")");
                            product_name = "";
                            // Long-pressing the header asks for confirmation, then removes the
                            // whole entry found through the index in the header's tag and redraws
                            // the list.
                            sub_view.findViewById(R.id.lit_header).setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    try {
                                        int position = (int) view.getTag();
                                        Dialog mDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                        mDialog.setContentView(R.layout.dialog_alert_message);
                                        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                        // With cancelling disabled, the dialog closes only through
                                        // its yes or no buttons.
                                        mDialog.setCancelable(false);
                                        ((TextView) mDialog.findViewById(R.id.title)).setText(R.string.attension);
                                        ((TextView) mDialog.findViewById(R.id.text)).setText(R.string.do_you_want_to_remove_data);
                                        mDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try {
                                                    // The index comes from the tag set when the list was
                                                    // last drawn; bind_data runs right after, so the
                                                    // tags match the shortened array again.
                                                    array.remove(position);
                                                    bind_data();
                                                    mDialog.dismiss();
                                                } catch (Exception err) {
                                                    optimus.AddError("QuantityCorrectionsEditFragment lit_header onLongClick", err.getMessage(), err);
                                                }
                                            }
                                        });
                                        mDialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                mDialog.dismiss();
                                            }
                                        });
                                        mDialog.show();
                                    } catch (Exception err) {
                                        optimus.AddError("QuantityCorrectionsEditFragment lit_header onLongClick", err.getMessage(), err);
                                    }
                                    return true;
                                }
                            });
                            sub_view.findViewById(R.id.lit_header).setTag(i);
                        } else {
                            sub_view.findViewById(R.id.lit_header).setVisibility(View.GONE);
                        }
                        String client_name = array.get(i).get("clients_quantity").get(j).get("client_name").asText();
                        ((TextView) sub_view.findViewById(R.id.lit_name)).setText(client_name);
                        ((TextView) sub_view.findViewById(R.id.lit_total)).setText(array.get(i).get("clients_quantity").get(j).get("reduction").asText());
                        // The avatar label shows the first two characters of the client name, e.g.
                        // "Market" gives "Ma"; a one-character name is shown whole.
                        if (client_name.length() > 1) {
                            client_name = client_name.substring(0, 2);
                        }
                        ((TextView) sub_view.findViewById(R.id.lit_image)).setText(client_name);
                        ll_container.addView(sub_view);
                        ll_container.addView(inflater.inflate(R.layout.view_divider, ll_container, false));
                    }
                }
            }
        } catch (Exception err) {
            optimus.AddError("QuantityCorrectionsEditFragment bind_data", err.getMessage(), err);
        }
    }

    // Reloads clients_quantity for the chosen product, the selected directions and the selected
    // day, then rebuilds the client list and the totals.
    public void get_data() {
        try {
            // Old rows are dropped and the existing adapter is told at once, so the list never
            // refers to rows that are gone.
            clients_quantity.removeAll();
            if (quantity_adapter != null) {
                quantity_adapter.notifyDataSetChanged();
            }
            Long fromDt = (long) lit_date.getTag();
            // The window is one day from the tag: fromDt is midnight and toDt adds 86,400,000 ms,
            // which is 24 hours.
            Long toDt = (long) lit_date.getTag() + 86400000;
            JsonNode object = null;
            // With no product stored, an empty object is used, which then fails the product_id
            // check below.
            if (txb_product.getContentDescription() != null && !txb_product.getContentDescription().equals("")) {
                object = optimus.mapperTemp.readTree(txb_product.getContentDescription().toString());
            } else {
                object = optimus.mapperTemp.createObjectNode();
            }
            ArrayList<String> directions = new ArrayList<>();
            for (SpinnerItem s : sp_directions.getSelectedItems()) {
                directions.add(s.getCode());
            }
            // Without a selected direction or a product, the rows stay empty and the totals are
            // redrawn as 0.
            if (directions.size() == 0) {
                bind_totals();
                return;
            }
            if (!object.has("product_id")) {
                bind_totals();
                return;
            }
            // Each result row becomes one editable object whose reduction starts at 0, so nothing
            // counts as changed until the user types.
            Cursor data = DL_Reports.GET_ProductQuantityByClients(directions, fromDt, toDt, object.get("product_id").asLong());
            if (data.getCount() > 0) {
                while (data.moveToNext()) {
                    ObjectNode item = JsonNodeFactory.instance.objectNode();
                    item.put("client_name", data.getString(data.getColumnIndex("client_name")));
                    item.put("client_id", data.getLong(data.getColumnIndex("client_id")));
                    item.put("delivery_place_name", data.getString(data.getColumnIndex("delivery_place_name")));
                    item.put("delivery_place_id", data.getLong(data.getColumnIndex("delivery_place_id")));
                    item.put("direction_code", data.getString(data.getColumnIndex("direction_code")));
                    item.put("direction_name", data.getString(data.getColumnIndex("direction_name")));
                    item.put("order_id", data.getLong(data.getColumnIndex("order_id")));
                    item.put("quantity", data.getInt(data.getColumnIndex("quantity")));
                    item.put("reduction", 0);
                    clients_quantity.add(item);
                }
            }
            data.close();
            // A fresh Adapter is created for each load, starting with no hidden items.
            quantity_adapter = new Adapter(getActivity());
            list.setAdapter(quantity_adapter);
            bind_totals();
        } catch (Exception err) {
            optimus.AddError("QuantityCorrectionsEditFragment get_data", err.getMessage(), err);
        }
    }

    // Lists clients_quantity rows for editing; visible positions are mapped through getActualIndex
    // so that indices in mHiddenItems are skipped.
    private class Adapter extends BaseAdapter {
        private Context context;

        private final SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();

        private final LayoutInflater mInflater;

        public Adapter(Context context) {
            super();
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            // Hidden indices are excluded from the count; with mHiddenItems empty, the count
            // equals clients_quantity.size().
            return clients_quantity.size() - mHiddenItems.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            int actualIndex = getActualIndex(i);
            // A new row view gets its ViewHolder and one text watcher, and recycled views keep
            // both, so the watcher finds its row through the EditText's tag rather than by
            // position.
            if (view == null) {
                view = mInflater.inflate(R.layout.view_orders_order_quantity, viewGroup, false);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.lit_header = (TextView) view.findViewById(R.id.lit_header);
                viewHolder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                viewHolder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
                viewHolder.lit_total = (TextView) view.findViewById(R.id.lit_total);
                viewHolder.txb_item_2 = (EditText) view.findViewById(R.id.txb_item);
                ((EditText) view.findViewById(R.id.txb_item)).addTextChangedListener(new QuantityCorrectionsEditFragment.CustomTextWatcher(((EditText) view.findViewById(R.id.txb_item)), 1));
                view.setTag(viewHolder);
            }
            final ViewHolder holder = (ViewHolder) view.getTag();
            try {
                holder.position = actualIndex;
                String current_direction_name = clients_quantity.get(actualIndex).get("direction_name").asText();
                String last_direction_name = null;
                // A direction header appears when the row's direction name differs from the
                // previous row's, e.g. directions A, A, B show headers on the first and third
                // rows; the first row always shows one.
                if (actualIndex > 0) {
                    last_direction_name = clients_quantity.get(actualIndex - 1).get("direction_name").asText();
                }
                if (last_direction_name != null && last_direction_name.equals(current_direction_name)) {
                    holder.lit_header.setVisibility(View.GONE);
                } else {
                    holder.lit_header.setVisibility(View.VISIBLE);
                    holder.lit_header.setText(current_direction_name);
                }
                // CustomTextWatcher matches this order_id tag to know which row to update.
                holder.txb_item_2.setTag(clients_quantity.get(actualIndex).get("order_id").asLong());
                // Setting the text fires the attached watcher, which writes the same reduction
                // back into the row with this order_id and refreshes the totals.
                holder.txb_item_2.setText(clients_quantity.get(actualIndex).get("reduction").asText());
                holder.lit_text.setText(clients_quantity.get(actualIndex).get("client_name").asText());
                holder.lit_sub_text.setText(clients_quantity.get(actualIndex).get("delivery_place_name").asText());
                holder.lit_total.setText(clients_quantity.get(actualIndex).get("quantity").asText());
                holder.txb_item_2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Selecting all on focus lets a typed value replace the shown reduction
                        // instead of being appended to it.
                        if (hasFocus) {
                            ((EditText) v).selectAll();
                        }
                    }
                });
            } catch (Exception err) {
                optimus.AddError("QuantityCorrectionsEditFragment", err.getMessage(), err);
            }
            return view;
        }

        /**
         * Walks the sorted hidden indices and moves pos past each one at or below it, e.g. with
         * hidden {1, 3}, position 1 maps to 2 and position 2 maps to 4.
         */
        private int getActualIndex(int pos) {
            for (Iterator<Integer> it = this.mHiddenItems.iterator(); it.hasNext() && it.next() <= pos; pos++) {
            }
            return pos;
        }
    }


    // Writes an edited reduction back into clients_quantity and refreshes the totals.
    private class CustomTextWatcher implements TextWatcher {

        private EditText mEditText;

        public CustomTextWatcher(EditText e, int mode) {
            mEditText = e;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            try {
                // Empty text is ignored, so clearing the field keeps the last reduction;
                // non-numeric text makes parseInt throw, and the error is reported without
                // changing the row.
                if (!mEditText.getText().toString().equals("")) {
                    // Only the first row with a matching order_id is updated.
                    for (JsonNode item : clients_quantity) {
                        if (item.get("order_id").asLong() == (long) mEditText.getTag()) {
                            ((ObjectNode) item).put("reduction", Integer.parseInt(mEditText.getText().toString()));
                            break;
                        }
                    }
                    bind_totals();
                }
            } catch (Exception err) {
                optimus.AddError("QuantityCorrectionsEditFragment", err.getMessage(), err);
            }
        }
    }

    // Serves the pager's existing child views as its pages: getCount is the child count, and
    // instantiateItem returns the child already at that position.
    private class viewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // A page object is the child view itself, so an identity comparison is enough to match
            // them.
            return view == o;
        }
    }
}
