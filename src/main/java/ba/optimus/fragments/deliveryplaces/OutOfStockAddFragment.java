/*
 * Lets the user record out-of-stock products for the current visit, either per competitor chosen
 * in a searchable spinner or from the delivery place's assortment, and saves the result as a form.
 * onViewCreated wires the views, stores the start time and location, then calls bind_data, which
 * picks the product source from the user's flags. Both sources fill the shared products array. The
 * Adapter reads that array for display and writes the checked state back to it, and
 * CustomTextWatcher writes quantities. The debounced handler filters rows by hiding positions.
 * save wraps products, the note and start/end locations into a Form and closes the screen.
 */
package ba.optimus.fragments.deliveryplaces;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.ViewHolderCheckBoxTextBox;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Form;
import ba.optimus.models.Visit;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

public class OutOfStockAddFragment extends BaseDialogFragment {
    public static OutOfStockAddFragment newInstance() {
        return new OutOfStockAddFragment();
    }

    SearchView mSearchView;
    /**
     * Latitude and longitude are held in degrees multiplied by 1E7 and truncated to long, e.g.
     * 43.8563 becomes 438563000. They are reported later as the form's start_location.
     */
    Long latitude;
    Long longitude;
    float accuracy;
    String provider;
    /**
     * Time the screen was opened; save pairs it with a fresh timestamp for end_location.
     */
    long start_dt;
    SearchableSpinner sp_competition;
    SearchableSpinnerAdapter competition_adapter;
    /**
     * Replaced by a new list on every bind_categories call; index 0 is always the "-" placeholder
     * with id 0.
     */
    ArrayList<SpinnerItem> competition_items = new ArrayList<>();
    EditText txb_note;
    public Fragment fragment;
    Adapter adapter;
    ListView list;
    /**
     * The active search text, or null when there is none; the query listener turns empty text into
     * null so both compare as "no filter".
     */
    String mCurFilter;
    LinearLayout ll_competition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the dialog style has to be chosen before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_merchandise_pos_add, container, false);
    }

    /**
     * save empties products after a successful store, so this close check only runs when the user
     * leaves with a list still loaded.
     */
    public void onDestroy() {
        super.onDestroy();
        try {
            if (products.size() > 0)
                Common.check_section_is_for_close(getActivity(), this);
        } catch (Exception ex) {
            optimus.AddError("OutOfStockAddFragment onDestroy", ex.getMessage(), ex);
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // Looking the progress fragment up by tag first avoids adding a second copy when the
            // view is recreated. executePendingTransactions attaches it right away rather than on
            // a later pass.
            FragmentManager fman = getChildFragmentManager();
            VisitInProgressFragment progressFragment = (VisitInProgressFragment) fman.findFragmentByTag("visitInProgressFragment");
            if (progressFragment == null) {
                progressFragment = new VisitInProgressFragment();
                FragmentTransaction ft = fman.beginTransaction();
                ft.add(R.id.consumer_progress, progressFragment, "visitInProgressFragment");
                ft.commit();
                fman.executePendingTransactions();
            }

            ((TextView) getView().findViewById(R.id.lit_title)).setText(R.string.menu_competition);
            getView().findViewById(R.id.salesman).setVisibility(View.GONE);

            txb_note = (EditText) getView().findViewById(R.id.txb_note);

            ll_competition = (LinearLayout) getView().findViewById(R.id.ll_competition);
            sp_competition = ((SearchableSpinner) getView().findViewById(R.id.sp_competition));
            sp_competition.setTitle(getString(R.string.competition_key));

            list = (ListView) getView().findViewById(R.id.list);

            getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });

            // Start values are read once here. End values are read again inside save, so the form
            // records where editing began and where it ended.
            start_dt = System.currentTimeMillis();
            latitude = ((long) (optimus.get_current_location().getLatitude() * 1E7));
            longitude = ((long) (optimus.get_current_location().getLongitude() * 1E7));
            accuracy = optimus.get_current_location().getAccuracy();
            provider = optimus.get_current_location().getProvider();

            // With no visit, bind_data returns without loading anything and bindTimers opens the
            // visit editor. The RxBus VISIT_STARTED handler below then calls bind_data again.
            bind_data();
            bindTimers();


            mSearchView = (SearchView) getView().findViewById(R.id.search_view);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // Identical filters return early, so only real changes schedule a search.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    if ((mCurFilter == null && newFilter == null) || (mCurFilter != null && mCurFilter.equals(newFilter))) {
                        return true;
                    }
                    mCurFilter = newFilter;

                    // Removing any pending TRIGGER_SEARCH first debounces input: typing "abc"
                    // within 500 ms posts three messages but only the last one runs the filter.
                    handler.removeMessages(TRIGGER_SEARCH);
                    handler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_DELAY);

                    return true;

                }
            });
            mSearchView.clearFocus();

            getView().findViewById(R.id.btn_products).setEnabled(false);

            if (getDialog() != null)
                getDialog().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


            // The isAdded check drops events that arrive while the fragment is detached, before
            // touching views or the activity.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object eventData) {
                    try {
                        if (!isAdded())
                            return;
                        if ("VISIT_STARTED".equals(((EventData) eventData).message)) {

                            bind_data();

                            Common.set_visit_notification(getActivity());
                        }
                    } catch (Exception ex) {
                        optimus.AddError("OutOfStockAddFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("OutOfStockAddFragment onViewCreated", ex.getMessage(), ex);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Loads competitors into the spinner. Every selection calls bind_products, which rebuilds the
     * list from scratch, so checks and quantities entered for the previous competitor are lost.
     */
    private void bind_categories() {
        try {

            Cursor cursor = DL_Additional.GET_OutOfStock_Competition();
            competition_items = new ArrayList<SpinnerItem>();
            // Placeholder row with id 0; bind_products treats ids of 0 or less as "no competitor"
            // and leaves the list empty.
            competition_items.add(new SpinnerItem(0L, "-", ""));
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so the query must return competition_id, name and
                // code.
                competition_items.add(new SpinnerItem(cursor.getLong(cursor.getColumnIndex("competition_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("code"))));

            }
            cursor.close();

            competition_adapter = new SearchableSpinnerAdapter(getActivity(), competition_items);
            sp_competition.setAdapter(competition_adapter);


            sp_competition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    bind_products();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

        } catch (Exception ex) {
            optimus.AddError("ProductDistributionAddFragment bind_categories", ex.getMessage(), ex);
        }
    }

    /**
     * Chooses the product source. With no visit it does nothing. When MERCHANDISE_FROM_ASSORTMENT
     * is off it loads competitors. When both flags are on it loads the assortment directly. When
     * only the first flag is on it asks the user.
     */
    private void bind_data() {
        try {

            if (optimus.getVisit() == null)
                return;

            if (optimus.getUser_2().MERCHANDISE_FROM_ASSORTMENT) {
                if (optimus.getUser_2().FORCE_MERCHANDISE_FROM_ASSORTMENT) {
                    bind_products_from_assortment();
                } else {

                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                    dialog.setContentView(R.layout.dialog_ok_or_exit);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    // The dialog is not cancelable, so the user has to press one of its two
                    // buttons, and each button loads one of the sources.
                    dialog.setCancelable(false);
                    ((TextView) dialog.findViewById(R.id.title)).setText(R.string.action_confirmation);
                    ((TextView) dialog.findViewById(R.id.text)).setText(R.string.popup_ask_button_deactivate_scan);
                    ((TextView) dialog.findViewById(R.id.btn_ok)).setText(R.string.action_yes_remove);
                    ((TextView) dialog.findViewById(R.id.btn_exit)).setText(R.string.button_close);

                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bind_products_from_assortment();
                            // In assortment mode the competitor picker is hidden because the list
                            // no longer depends on it.
                            ll_competition.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bind_categories();
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            } else {
                bind_categories();
            }

        } catch (Exception ex) {
            optimus.AddError("ProductDistributionAddFragment bind_data", ex.getMessage(), ex);
        }
    }

    /**
     * Clears products, then refills them for the selected competitor. A new Adapter is created
     * every time, so it starts with no hidden rows.
     */
    public void bind_products() {
        try {

            products.removeAll();

            if (((SpinnerItem) sp_competition.getSelectedItem()).getId() > 0) {

                Cursor items = DL_Additional.Get_Competition_Items(((SpinnerItem) sp_competition.getSelectedItem()).getId(), 0L, "");
                if (items.getCount() > 0) {
                    while (items.moveToNext()) {
                        // Each product row gets product_id, product_name, checked=false and
                        // quantity=0. The Adapter, CustomTextWatcher and save all read this shape.
                        ObjectNode item = JsonNodeFactory.instance.objectNode();
                        item.put("product_id", items.getLong(items.getColumnIndex("product_id")));
                        item.put("product_name", items.getString(items.getColumnIndex("name")));
                        item.put("checked", false);
                        item.put("quantity", 0);
                        products.add(item);
                    }
                }
                items.close();
            }
            adapter = new Adapter(getActivity());
            list.setAdapter(adapter);

        } catch (Exception ex) {
            optimus.AddError("OutOfStockAddFragment bind_products", ex.getMessage(), ex);
        }
    }

    /**
     * Returns before clearing products when there is no visit or delivery place, so any loaded
     * list stays as it was.
     */
    public void bind_products_from_assortment() {
        try {

            if (optimus.getVisit() == null || optimus.getVisit().delivery_place == null)
                return;

            JsonNode items = DL_Additional.GET_Competition_Items_By_Assortment_Products(optimus.getVisit().delivery_place.DeliveryPlaceID, "");

            products.removeAll();
            for (JsonNode row : items) {
                ObjectNode item = JsonNodeFactory.instance.objectNode();
                // Values are copied as JSON nodes from the query result, not converted to long or
                // text here.
                item.put("product_id", row.get("product_id"));
                item.put("product_name", row.get("name"));
                item.put("checked", false);
                item.put("quantity", 0);
                products.add(item);
            }

            adapter = new Adapter(getActivity());
            list.setAdapter(adapter);

        } catch (Exception ex) {
            optimus.AddError("OutOfStockAddFragment bindProducts", ex.getMessage(), ex);
        }
    }


    /**
     * The one list of product rows for this screen. The bind methods fill it, rows and quantity
     * boxes edit it in place, save sends it whole, and a successful save empties it.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();

    /**
     * Shows products minus the indices stored in mHiddenItems. The set is sorted ascending, which
     * getActualIndex relies on.
     */
    private class Adapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;
        private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();

        /**
         * Each call refreshes the list; the search handler calls it once for every row that fails
         * to match.
         */
        public final void hideItem(int position) {
            mHiddenItems.add(position);
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            // For example, 10 products with 3 hidden gives 7 rows. Because a set ignores
            // duplicates, hiding the same index twice cannot shrink the count twice.
            return products.size() - mHiddenItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the product row; row views get their product index from
            // holder.position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        public Adapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int actualPosition = getActualIndex(position);

            View view = convertView;
            // Listeners are attached only when a row is first inflated. They read the product
            // index from the view's tag on each event, so a recycled row acts on whatever product
            // it currently shows.
            if (view == null) {
                view = mInflater.inflate(R.layout.listview_row_product_checkbox, parent, false);
                final ViewHolderCheckBoxTextBox holder = new ViewHolderCheckBoxTextBox();

                holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.txb_quantity = (EditText) view.findViewById(R.id.txb_quantity);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Flips the checked flag of the product bound to this row. The avatar
                            // turns green when checked and blue when not, matching what getView
                            // draws.
                            Boolean checked = !products.get(((ViewHolderCheckBoxTextBox) v.getTag()).position).get("checked").asBoolean();

                            if (checked)
                                ((ViewHolderCheckBoxTextBox) v.getTag()).lit_avatar.setBackgroundResource(R.drawable.avatar_background_green);
                            else
                                ((ViewHolderCheckBoxTextBox) v.getTag()).lit_avatar.setBackgroundResource(R.drawable.avatar_background_blue);

                            ((ObjectNode)products.get(((ViewHolderCheckBoxTextBox) v.getTag()).position)).put("checked", checked);

                        } catch (Exception ex) {
                            optimus.AddError("OutOfStockAddFragment", ex.getMessage(), ex);
                        }
                    }
                });

                EditText txb_quantity = (EditText) view.findViewById(R.id.txb_quantity);
                // The watcher finds its product through the EditText tag set during binding below.
                txb_quantity.addTextChangedListener(new CustomTextWatcher((EditText) view.findViewById(R.id.txb_quantity), 1));

                view.setTag(holder);

            }

            final ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) view.getTag();
            try {

                // Both indices are rebound on every call so that a recycled view stops pointing at
                // its previous product.
                holder.position = actualPosition;

                // The tag has to be set before setText below. setText fires the watcher, which
                // then writes the value back to this same product.
                holder.txb_quantity.setTag(actualPosition);

                String text = products.get(actualPosition).get("product_name").asText();
                holder.lit_text.setText(text);

                if (products.get(actualPosition).get("checked").asBoolean())
                    holder.lit_avatar.setBackgroundResource(R.drawable.avatar_background_green);
                else
                    holder.lit_avatar.setBackgroundResource(R.drawable.avatar_background_blue);

                // This setText also triggers CustomTextWatcher, so a quantity of 0 is stored back
                // as 0.0.
                holder.txb_quantity.setText(products.get(actualPosition).get("quantity").asText());

                // The avatar shows the first two characters, e.g. "Milk" shows "Mi". A
                // one-character name is shown whole.
                String subText = (text.length() > 1 ? text.substring(0, 2) : text);
                holder.lit_avatar.setText(subText);

            } catch (Exception ex) {
                optimus.AddError("OutOfStockAddFragment", ex.getMessage(), ex);
            }

            return view;
        }


        // maps a visible row position to its index in products, skipping hidden items
        private int getActualIndex(int position) {
            // Walks the hidden indices in ascending order and moves past each one at or before the
            // position. Example: hidden {1,3} and visible row 2: 1≤2 gives 3, then 3≤3 gives 4, so
            // the product index is 4.
            for (Integer i : mHiddenItems) {
                if (i <= position) {
                    position++;
                } else {
                    break;
                }
            }
            return position;
        }

        /**
         * Shows every product again; the search handler calls this before applying a new filter so
         * earlier hidden rows do not pile up.
         */
        public final void clearHiddenItems() {
            mHiddenItems.clear();
            notifyDataSetChanged();
        }

    }

    /**
     * Stores a quantity box's text as the quantity of the product whose index is in the box's tag.
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;

        public CustomTextWatcher(EditText e, int tag) {
            mEditText = e;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {

            try {
                ((ObjectNode)products.get((Integer) mEditText.getTag())).put("quantity", Double.parseDouble(mEditText.getText().toString()));
            } catch (Exception ex) {
                optimus.AddError("OutOfStockAddFragment", ex.getMessage(), ex);
            }
        }
    }

    /**
     * The what code of the message the query listener posts and the handler filters on.
     */
    private static final int TRIGGER_SEARCH = 1;
    private static final int SEARCH_DELAY = 500; // delay in ms after the last keystroke before filtering
    /**
     * Runs the filter for the latest query. Filters shorter than two characters show all rows.
     * Otherwise a row stays visible only if its upper-cased name contains the upper-cased filter,
     * so "ab" keeps "Tabs" and hides "Milk".
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            try {
                if (msg.what == TRIGGER_SEARCH) {
                    if (mCurFilter != null && mCurFilter.length() > 1) {

                        adapter.clearHiddenItems();
                        for (int position = 0; position < products.size(); position++) {
                            if (!products.get(position).get("product_name").asText().toUpperCase().contains(mCurFilter.toUpperCase())) {
                                adapter.hideItem(position);
                            }
                        }
                    } else {
                        adapter.clearHiddenItems();
                    }
                }
            } catch (Exception ex) {
                optimus.AddError("OutOfStockAddFragment TRIGGER_SEARCH", ex.getMessage(), ex);
            }
        }
    };

    /**
     * An empty product list shows a warning and stores nothing. Otherwise it builds the form JSON
     * from the visit, the chosen competitor, the note and the current location, and stores it as
     * an unsynced Form.
     */
    public void save() {
        try {
            if (products == null || products.size() == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.err_text_products_empty), 2);
                return;
            }

            JsonNodeFactory factory = JsonNodeFactory.instance;

            ObjectNode jsonForm = factory.objectNode();

            jsonForm.put("id", 0);
            jsonForm.put("option_id", 18);
            // Missing delivery place or client fall back to 0 and an empty name.
            jsonForm.put("object_id", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
            jsonForm.put("object_name", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : "");
            jsonForm.put("client_name", optimus.getVisit().client != null ? optimus.getVisit().client.Name : "");
            jsonForm.put("client_id", optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
            // A missing selection falls back to an empty name and 0; in assortment mode this is
            // whatever the spinner currently holds.
            jsonForm.put("competition_name", sp_competition.getSelectedItem() != null ? (((SpinnerItem) sp_competition.getSelectedItem()).getName()) : "");
            jsonForm.put("competition_id", sp_competition.getSelectedItem() != null ? (((SpinnerItem) sp_competition.getSelectedItem()).getId().longValue()) : 0L);
            jsonForm.put("note", txb_note.getText().toString());
            // These form_ coordinates are raw degrees, unlike start_location and end_location,
            // which use the 1E7-scaled longs.
            jsonForm.put("form_latitude", optimus.get_current_location().getLatitude());
            jsonForm.put("form_longitude", optimus.get_current_location().getLongitude());
            jsonForm.put("form_accuracy", optimus.get_current_location().getAccuracy());
            // Every product row goes into the form, checked or not, together with its quantity.
            jsonForm.put("products", products);

            ObjectNode jsonStartLocation = factory.objectNode();
            jsonStartLocation.put("dt", start_dt);
            jsonStartLocation.put("latitude", latitude);
            jsonStartLocation.put("longitude", longitude);
            jsonStartLocation.put("accuracy", accuracy);
            jsonStartLocation.put("provider", provider);

            jsonForm.put("start_location", jsonStartLocation);

            ObjectNode jsonEndLocation = factory.objectNode();
            jsonEndLocation.put("dt", System.currentTimeMillis());
            jsonEndLocation.put("latitude", ((long) (optimus.get_current_location().getLatitude() * 1E7)));
            jsonEndLocation.put("longitude", ((long) (optimus.get_current_location().getLongitude() * 1E7)));
            jsonEndLocation.put("accuracy", optimus.get_current_location().getAccuracy());
            jsonEndLocation.put("provider", optimus.get_current_location().getProvider());
            jsonForm.put("end_location", jsonEndLocation);

            Form item = new Form();
            item.account_id = optimus.getUser_2().account_id;
            item.active = true;
            item.data = jsonForm;
            item.doe = System.currentTimeMillis();
            item.form_id = 0L;
            item.option_id = 64;
            item.for_option_id = optimus.getVisit().OptionID;
            item.for_item_id = optimus.getVisit().ItemID;
            item.user_id = optimus.getUser_2().id;
            item.sync = false;

            // On success the visit is locked and stored again through setVisit. products is
            // cleared so onDestroy skips the close check, and the screen is popped. On failure the
            // entered data stays on screen for another attempt.
            if (DL_Forms.AddOrUpdate(item) > 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.message_sucessfully_saved_msg), 0);
                optimus.getVisit().Locked = true;
                optimus.setVisit(optimus.getVisit());
                products.removeAll();
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else {
                Notifications.showNotification(getActivity(), "", getString(R.string.err_warning_msg), 1);
            }

        } catch (Exception ex) {
            optimus.AddError("OutOfStockAddFragment save", ex.getMessage(), ex);
        }
    }

    /**
     * When no visit exists it warns the user and sets an empty Visit. It then opens
     * VisitEditFragment on the back stack, giving it this fragment through mFragment.
     */
    public void bindTimers() {
        try {

            if (optimus.getVisit() == null) {

                Notifications.showNotification(getActivity(), "", getString(R.string.popup_text_visit_needs_to_be_started), 2);

                optimus.setVisit(new Visit());

                VisitEditFragment visitEditFragment = VisitEditFragment.newInstance();
                visitEditFragment.mFragment = this;
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.activity_content, visitEditFragment, "visitEditFragment").addToBackStack(null).commit();

            }

        } catch (Exception ex) {
            optimus.AddError("OutOfStockAddFragment", ex.getMessage(), ex);
        }
    }

}
