/*
 * Lists the display entries stored in the current form's "displays" array and lets the user start
 * adding a new one. onViewCreated sets up the shared single-list layout and binds the list. It
 * also wires the edit button to a dialog where a placement category and type are chosen;
 * confirming opens the add fragment. The fragment then subscribes to the bus so that a
 * STORE_AUDIT_DISPLAY_ADDED event rebinds the list. bindData copies the form array into display,
 * which the inner adapter reads for every row, and tapping a row opens a view fragment for that
 * entry.
 */
package ba.optimus.fragments.deliveryplaces.store_audit;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class StoreAuditDisplayFragment extends BaseDialogFragment {
    /**
     * Only checked with instanceof: when it is a StoreAuditViewFragment, the edit button keeps its
     * layout visibility instead of the visibility the helper computes.
     */
    public Fragment mFragment;
    Adapter adapter;
    /**
     * Form option id this screen accepts; bindData ignores any form with another id, and the edit
     * button helper receives it too.
     */
    long OptionID = 92;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;
    /**
     * Starts as an empty array so the adapter's getCount works before bindData has read the form.
     */
    private ArrayNode display = JsonNodeFactory.instance.arrayNode();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScrDegree);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.layout_single_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            list = getView().findViewById(R.id.list);
            // The shared layout is reused here with its add button hidden and its header shown
            // with the displays title.
            getView().findViewById(R.id.add_item).setVisibility(View.GONE);
            getView().findViewById(R.id.list_header).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.list_header)).setText(getString(R.string.displays));

            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            // Pull-to-refresh is turned off; the list is refreshed only by bindData calls.
            swipeRefreshLayout.setEnabled(false);
            if (!(mFragment instanceof StoreAuditViewFragment))
                getView().findViewById(R.id.edit_button).setVisibility(Common.setEditButtonVisibility(OptionID));
            // The listener is attached even when the button was left hidden, so it only fires when
            // the layout or helper shows the button.
            getView().findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Dialog dialog = new Dialog(StoreAuditDisplayFragment.this.getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.setContentView(R.layout.layout_placement_type_category_dialog);

                    // Transparent background and no dimming let the underlying screen show through
                    // the full-screen dialog.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.setCancelable(true);

                    final SearchableSpinner sp_placement_type = (SearchableSpinner) dialog.findViewById(R.id.placement_types);
                    final SearchableSpinner sp_placement_category = (SearchableSpinner) dialog.findViewById(R.id.placement_categories);

                    ArrayList<SpinnerItem> items = new ArrayList<>();
                    ArrayList<String> data = new ArrayList<>();
                    Cursor cursor_placement_category = DL_Products.GET_PlacementCategoriesFomPOSM();
                    // An empty category cursor still yields one "-" item with id 0, so the spinner
                    // is never empty and getSelectedItem has something to return.
                    if (cursor_placement_category.getCount() == 0) {
                        SpinnerItem item = new SpinnerItem(0l, "-", "");
                        items.add(item);
                    }
                    while (cursor_placement_category.moveToNext()) {
                        SpinnerItem item = new SpinnerItem(cursor_placement_category.getLong(cursor_placement_category.getColumnIndex("category_id")), cursor_placement_category.getString(cursor_placement_category.getColumnIndex("name")), "");
                        items.add(item);
                    }
                    cursor_placement_category.close();

                    Cursor cursor_placement_type = DL_Additional.Get_Placement_Types();
                    ArrayList<SpinnerItem> items_type = new ArrayList<>();
                    // The type list always starts with a "choose" entry (id 10), and the fixed
                    // entries with ids 5, 6 and 0 ("all") are appended after the database types.
                    SpinnerItem item = new SpinnerItem(10l, getString(R.string.choose), "");
                    items_type.add(item);

                    while (cursor_placement_type.moveToNext()) {
                        String name = cursor_placement_type.getString(cursor_placement_type.getColumnIndex("name"));
                        try {
                            // Use the localized string resource named after the type, if there is one
                            name = getString(getResources().getIdentifier(cursor_placement_type.getString(cursor_placement_type.getColumnIndex("name")), "string", StoreAuditDisplayFragment.this.getActivity().getPackageName()));
                        } catch (Exception e) {
                        }
                        SpinnerItem inner_Item = new SpinnerItem(cursor_placement_type.getLong(cursor_placement_type.getColumnIndex("placement_type_id")), name);
                        items_type.add(inner_Item);
                    }
                    cursor_placement_type.close();

                    item = new SpinnerItem(5l, getString(R.string.additional_pos_material), "");
                    items_type.add(item);
                    item = new SpinnerItem(6l, getString(R.string.other_displays), "");
                    items_type.add(item);

                    item = new SpinnerItem(0l, getString(R.string.all), "");
                    items_type.add(item);

                    SearchableSpinnerAdapter adapter_type = new SearchableSpinnerAdapter(StoreAuditDisplayFragment.this.getActivity(), items_type);

                    sp_placement_category.setAdapter(new SearchableSpinnerAdapter(StoreAuditDisplayFragment.this.getActivity(), items));
                    sp_placement_type.setAdapter(adapter_type);

                    dialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both ids and names are taken from the selected SpinnerItems and
                            // handed to the add fragment as public fields before it is added.
                            Long placement_category_id = ((SpinnerItem) sp_placement_category.getSelectedItem()).getId();
                            Long placement_type_id = ((SpinnerItem) sp_placement_type.getSelectedItem()).getId();
                            String placement_category_name = ((SpinnerItem) sp_placement_category.getSelectedItem()).getName();
                            String placement_type_name = ((SpinnerItem) sp_placement_type.getSelectedItem()).getName();

                            StoreAuditDisplayAddFragment fragment = new StoreAuditDisplayAddFragment();
                            fragment.placement_category_id = placement_category_id;
                            fragment.placement_type_id = placement_type_id;
                            fragment.placement_category_name = placement_category_name;
                            fragment.placement_type_name = placement_type_name;

                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            // Adding over the container with a back stack entry lets Back return
                            // to this list; the dialog is dismissed afterwards.
                            transaction.add(R.id.container, fragment, "storeAuditDisplayAddFragment").addToBackStack(null).commit();

                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });

            bindData();

            // The event arrives on the bus after an entry was added, so the list is rebuilt from
            // the form data.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {

                        // Events can arrive after the fragment is detached; returning here avoids
                        // getView and getActivity calls on a detached fragment.
                        if (!isAdded())
                            return;

                        // A non-EventData event fails this cast and is logged by the catch below.
                        EventData data = (EventData) event;

                        if ("STORE_AUDIT_DISPLAY_ADDED".equals(data.message)) {
                            bindData();
                        }
                    } catch (Exception e) {
                        optimus.AddError("StoreAuditAddFragment onReceive", e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            optimus.AddError("StoreAuditDisplayFragment onViewCreated", e.getMessage(), e);
        }
    }

    /**
     * Re-reads the displays array from the current form and refreshes the list. It does nothing
     * when there is no form or the form belongs to another option.
     */
    public void bindData() {
        try {

            if (optimus.getForm() == null) {
                return;
            }

            if (optimus.getForm().option_id != OptionID) {
                return;
            }

            // display now points at the form's array node, so the adapter reads and row clicks
            // work against the same node that the form holds.
            display = (ArrayNode) optimus.getForm().data.get("displays");


            // For an empty array only the empty text is shown; no new adapter is set, so the list
            // keeps whatever adapter it had before.
            if (display.size() == 0) {
                getView().findViewById(R.id.empty_list_text).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.empty_list_text).setVisibility(View.GONE);

                // A fresh adapter is created on each non-empty bind rather than notifying the old
                // one.
                adapter = new Adapter(getActivity());
                list.setAdapter(adapter);
            }
        } catch (Exception e) {
            optimus.AddError("StoreAuditDisplayFragment bindData", e.getMessage(), e);
        }
    }

    /**
     * Row adapter over the fragment's display array. Visible positions are mapped to array indices
     * past any indices in mHiddenItems.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Sorted ascending, which getActualIndex relies on to shift a position past each hidden
         * index in order.
         */
        private SortedSet<Integer> mHiddenItems = new TreeSet<>();
        private Context context;
        /**
         * Formats the "doe" value (epoch milliseconds) as day.month.year for each row.
         */
        private SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");


        public Adapter(Context context) {
            this.context = context;

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            // For example, 5 displays with 2 hidden indices give 3 rows.
            return StoreAuditDisplayFragment.this.display.size() - mHiddenItems.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            // position is the array index after skipping hidden items; pos is the raw list
            // position as passed in.
            final int position = getActualIndex(pos);
            ViewHolder holder = null;
            if (view == null) {
                // This a new view we inflate the new layout
                view = mInflater.inflate(R.layout.listview_item_3, parent, false);
                holder = new ViewHolder();
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
                holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);

                holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);

                holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
                holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
                holder.lit_total = (TextView) view.findViewById(R.id.lit_total);


                // The listener is attached once per inflated view and reads the holder from the
                // tag. Because holder.position is reset on every bind, a recycled view opens the
                // entry it currently shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ViewHolder clickHolder = (ViewHolder) v.getTag();

                            StoreAuditDisplayViewFragment fragment = new StoreAuditDisplayViewFragment();
                            // The view fragment receives the ObjectNode from display itself.
                            fragment.node = (ObjectNode) display.get(clickHolder.position);

                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.add(R.id.container, fragment, "storeAuditDisplayViewFragment").addToBackStack(null).commit();

                        } catch (Exception e) {
                            optimus.AddError("StoreAuditDisplayFragment Adapter onClick", e.getMessage(), e);
                        }
                    }
                });


                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            try {
                // Stored on the holder so the click listener knows which entry this recycled view
                // currently represents.
                holder.position = position;

                String user_name = StoreAuditDisplayFragment.this.display.get(position).get("user_name").asText();

                holder.lit_text.setText(user_name);
                // The date and the category/type line are read at pos, while the name and the
                // correction flag use position; both are equal while mHiddenItems is empty.
                holder.lit_sup_text.setText(gDateFormatDataItem.format(new Date(StoreAuditDisplayFragment.this.display.get(pos).get("doe").asLong())));
                holder.lit_sub_text.setText(StoreAuditDisplayFragment.this.display.get(pos).get("placement_category_name").asText() + " | " + StoreAuditDisplayFragment.this.display.get(pos).get("placement_type_name").asText());
                // Two-letter avatar from the user name; a name of one character, or an empty name,
                // is used as is.
                String avatar = user_name.length() > 1 ? user_name.substring(0, 2) : user_name;
                holder.lit_avatar.setText(avatar);
                // The neutral shape is set first because the view may be recycled from a row that
                // had a red or green background.
                holder.lit_avatar.setBackgroundResource(R.drawable.round_shape);
                // A true need_corrections flag shows red and a false one shows green; when the
                // field is absent, the neutral shape stays.
                if (StoreAuditDisplayFragment.this.display.get(position).get("need_corrections") != null && StoreAuditDisplayFragment.this.display.get(position).get("need_corrections").asBoolean())
                    holder.lit_avatar.setBackgroundResource(R.drawable.round_shape_red);
                if (StoreAuditDisplayFragment.this.display.get(position).get("need_corrections") != null && StoreAuditDisplayFragment.this.display.get(position).get("need_corrections").asBoolean() == false)
                    holder.lit_avatar.setBackgroundResource(R.drawable.round_shape_green);
                holder.lit_header.setVisibility(View.GONE);

            } catch (Exception e) {
                optimus.AddError("StoreAuditDisplayFragment Adapter getView", e.getMessage(), e);
            }
            return view;
        }

        /**
         * Converts a visible position into an array index by stepping over each hidden index at or
         * below it. With hidden {1, 3} and index 2: 1 <= 2 gives 3, then 3 <= 3 gives 4, so 4 is
         * returned.
         */
        private int getActualIndex(int index) {
            Iterator<Integer> ite = mHiddenItems.iterator();
            while (ite.hasNext()) {
                int hidePos = ite.next();
                // The set is ascending, so once a hidden index lies beyond the current index, none
                // of the later ones can shift it.
                if (hidePos > index) {
                    break;
                }

                index++;
            }

            return index;
        }
    }
}
