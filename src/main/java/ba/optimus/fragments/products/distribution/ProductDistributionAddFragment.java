/*
 * Collects a product distribution record for the current visit in a full-screen dialog. It fills
 * the shared JSON array `products` with product and competition rows, taken either from a chosen
 * placement category or from the visit's delivery-place assortment. The rows appear in a list that
 * can be filtered: a tap toggles a row's "checked" flag and a long press opens a per-product
 * editor. On OK the rows, note, GPS fix, category and the visit's target object are wrapped into a
 * Form and saved through DL_Forms, and then the visit is locked and the dialog closes. If no visit
 * exists it starts the visit-edit flow first and reloads its data when a VISIT_STARTED event
 * arrives on RxBus.
 */
package ba.optimus.fragments.products.distribution;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

public class ProductDistributionAddFragment extends BaseDialogFragment {

    /**
     * Written both as "id" inside the saved JSON and as the Form's form_id; it stays 0 unless a
     * caller sets it before showing the fragment.
     */
    public Long ID = 0L;
    /**
     * Id of the category whose rows are currently loaded. bind_categories uses it to preselect the
     * spinner, and the selection listener uses it to skip reloading the same category; it is
     * updated only after a load succeeds.
     */
    public Long CategoryID = 0L;
    public Fragment fragment;
    SearchableSpinner sp_placement_categories;
    EditText txb_note;
    Adapter adapter;
    ListView list;
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    SearchView mSearchView;
    /**
     * Current search text, or null when the box is empty; it is compared against each new query to
     * detect a real change.
     */
    String mCurFilter;
    /**
     * Index 0 is always the "-" placeholder with id 0, followed by the categories from
     * DL_Additional.
     */
    ArrayList<SpinnerItem> placement_category_items = new ArrayList<>();
    /**
     * Rows shared by the adapter, the search handler, the selection listener and the OK button.
     * Each row is an ObjectNode with product_id, product_name, competition_id, competition_name
     * and checked; the adapter reads this field on every call, so reassigning it changes what the
     * list shows.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();

    public static ProductDistributionAddFragment newInstance() {
        return new ProductDistributionAddFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FullScreenDialog style makes the dialog cover the whole screen instead of floating.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_distribution_add, container, false);
    }

    @Override
    public void onDestroy() {
        // The check only runs when rows remain. A successful save empties products before closing,
        // so this fires only when the screen is left with unsaved rows.
        super.onDestroy();
        try {
            if (products.size() > 0) {
                //FORCE SECTION TO CLOSE
                Common.check_section_is_for_close(getActivity(), this);
            }
        } catch (Exception error) {
            // Errors are logged rather than rethrown, so a failing section check cannot break
            // fragment teardown.
            optimus.AddError("ProductDistributionAddFragment onDestroy", error.getMessage(), error);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The tag lookup prevents a second in-progress header when the view is recreated while
            // the child manager still holds one. executePendingTransactions attaches it right away
            // instead of on a later frame.
            if (getChildFragmentManager().findFragmentByTag("visitInProgressFragment") == null) {
                VisitInProgressFragment fragment = new VisitInProgressFragment();
                FragmentManager childFragmentManager = getChildFragmentManager();
                FragmentTransaction childFragTrans = childFragmentManager.beginTransaction();
                childFragTrans.add(R.id.inprogress_layout, fragment, "visitInProgressFragment");
                childFragTrans.commit();
                childFragmentManager.executePendingTransactions();
            }

            TextView title = getView().findViewById(R.id.title);
            title.setText(R.string.product_distribution);
            View img_delete = getView().findViewById(R.id.img_delete);
            // This screen only creates records, so the delete action is hidden.
            img_delete.setVisibility(View.GONE);
            txb_note = getView().findViewById(R.id.txb_note);
            sp_placement_categories = getView().findViewById(R.id.sp_placement_categories);
            sp_placement_categories.setTitle(getString(R.string.choose_category));
            list = (ListView) getView().findViewById(R.id.list);
            getView().findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Saving with no rows is refused with a severity-2 notice and nothing is
                        // written.
                        if (products == null || products.size() == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.no_data), 2);
                            return;
                        }

                        Integer option_id = 0;
                        Long merch_providers_for_option_item_id = 0L;
                        String name = "";
                        String id_number = "";
                        // The target object is chosen by precedence: location (31), then delivery
                        // place (18), then client (38). If the visit has none of them, option_id
                        // stays 0, object_id stays 0 and the name stays empty.
                        if (optimus.getVisit().location != null) {
                            //VISIT IS FOR LOCATION
                            option_id = 31;
                            merch_providers_for_option_item_id = optimus.getVisit().location.LocationID;
                            name = optimus.getVisit().location.Name;
                            // Only a location supplies id_number, read from its data JSON; it is
                            // empty when the data or the key is absent.
                            id_number = optimus.getVisit().location.data != null && optimus.getVisit().location.data.get("id_number") != null ? optimus.getVisit().location.data.get("id_number").asText() : "";
                        } else if (optimus.getVisit().delivery_place != null) {
                            //VISIT IS FOR DELIVERY PLACE
                            option_id = 18;
                            merch_providers_for_option_item_id = optimus.getVisit().delivery_place.DeliveryPlaceID;
                            name = optimus.getVisit().delivery_place.Name;
                        } else if (optimus.getVisit().client != null) {
                            //VISIT IS FOR CLIENT
                            option_id = 38;
                            merch_providers_for_option_item_id = optimus.getVisit().client.ClientID;
                            name = optimus.getVisit().client.Name;
                        }

                        //SAVE BEFORE LOCK
                        ObjectNode item = JsonNodeFactory.instance.objectNode();
                        // The payload stores the target object, the note, the current location fix
                        // and all rows, both checked and unchecked.
                        item.put("id", ID);
                        item.put("object_id", merch_providers_for_option_item_id);
                        item.put("option_id", option_id);

                        item.put("object_name", name);
                        item.put("id_number", id_number);
                        item.put("note", txb_note.getText().toString());
                        item.put("form_latitude", optimus.get_current_location().getLatitude());
                        item.put("form_longitude", optimus.get_current_location().getLongitude());
                        item.put("form_accuracy", optimus.get_current_location().getAccuracy());
                        item.put("products", products);
                        // With nothing selected in the spinner, category_name falls back to "" and
                        // category_id falls back to 0.
                        item.put("category_name", sp_placement_categories.getSelectedItem() != null ? ((SpinnerItem) sp_placement_categories.getSelectedItem()).getName() : "");
                        item.put("category_id", sp_placement_categories.getSelectedItem() != null ? ((SpinnerItem) sp_placement_categories.getSelectedItem()).getId() : 0);

                        Form form = new Form();
                        form.account_id = optimus.getUser_2().account_id;
                        form.active = true;
                        form.data = item;
                        form.doe = System.currentTimeMillis();
                        form.form_id = ID;
                        // The Form itself is filed under option 41 and tied to the visit through
                        // for_option_id and for_item_id. It starts with sync false.
                        form.option_id = 41;
                        form.for_option_id = optimus.getVisit().OptionID;
                        form.for_item_id = optimus.getVisit().ItemID;
                        form.user_id = optimus.getUser_2().id;
                        form.sync = false;
                        // A positive result from AddOrUpdate counts as success; any other value
                        // shows the severity-1 failure notice and leaves the visit unlocked.
                        if (DL_Forms.AddOrUpdate(form) > 0) {

                            Notifications.showNotification(getActivity(), "", getString(R.string.data_is_saved), 0);

                            //LOCK VISIT
                            optimus.getVisit().Locked = true;
                            // The flag is set on the visit object and then passed back through
                            // setVisit so the locked state goes through the same path as other
                            // visit changes.
                            optimus.setVisit(optimus.getVisit());

                            //CLEAR ALL DATA AND CLOSE
                            products.removeAll();
                            getActivity().getSupportFragmentManager().popBackStackImmediate();

                        } else
                            Notifications.showNotification(getActivity(), "", getString(R.string.failed_to_save_data), 1);
                    } catch (Exception error) {
                        optimus.AddError("ProductDistributionAddFragment btn_ok", error.getMessage(), error);
                    }
                }
            });

            //region SEARCH

            mSearchView = (SearchView) getView().findViewById(R.id.search);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting only hides the keyboard; filtering is driven entirely by
                    // onQueryTextChange.
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Update the search filter and schedule a delayed search.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Debounce: each change cancels any pending message 1 and posts a new one 500
                    // ms later. Typing "a", "b", "c" within half a second therefore triggers a
                    // single filter pass for "abc".
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500L);
                    return true;
                }

            });
            // setIconified(false) keeps the search box expanded, and clearFocus stops it from
            // taking focus and raising the keyboard on open.
            mSearchView.clearFocus();

            //endregion

            bind_data();

            // Runs after bind_data. When there is no visit, bind_data has loaded nothing, and this
            // starts the visit flow instead.
            bindTimers();

            getView().findViewById(R.id.lbl_or).setEnabled(false);

            if (getDialog() != null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            //subscribe to visit changed
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        // Events can arrive after the fragment is detached; returning early avoids
                        // touching getActivity or views that are gone.
                        if (!isAdded())
                            return;

                        // Starting a visit from the flow opened by bindTimers publishes this
                        // message, so the rows are loaded only once a visit exists.
                        if ("VISIT_STARTED".equals(((EventData) o).message)) {
                            //RELOAD DATA
                            bind_data();
                            //CHANGE NOTIFICATIONS
                            Common.set_visit_notification(getActivity());
                        }
                    } catch (Exception error) {
                        optimus.AddError("ProductDistributionAddFragment onReceive", error.getMessage(), error);
                    }
                }
            });
        } catch (Exception error) {
            optimus.AddError("ProductDistributionAddFragment OnViewCreated", error.getMessage(), error);
        }
    }

    /**
     * Opens VisitEditFragment on top when there is no current visit, after installing an empty
     * Visit so later reads of getVisit are not null. mFragment gives the editor a reference back
     * to this screen.
     */
    public void bindTimers() {

        try {

            if (optimus.getVisit() == null) {

                Notifications.showNotification(getActivity(), "", getString(R.string.you_must_start_visit_first), 2);
                //RUN VISIT PROCESS
                optimus.setVisit(new Visit());
                VisitEditFragment fragment = VisitEditFragment.newInstance();
                fragment.mFragment = this;
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.parentLayout, fragment, "visitEditFragment").addToBackStack(null).commit();
            }
        } catch (Exception error) {
            optimus.AddError("ProcessRunningFragment bindTimers", error.getMessage(), error);
        }
    }

    /**
     * A fresh Adapter starts with no hidden items, so an active search filter is not reapplied
     * until the search text changes again.
     */
    public void bind_products() {
        try {
            //bind data
            adapter = new Adapter(getActivity());
            list.setAdapter(adapter);
        } catch (Exception error) {
            optimus.AddError("ProductDistributionAddFragment bind_products", error.getMessage(), error);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(android.os.Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        //region SHOW ALL
                        if (mCurFilter == null || mCurFilter.length() <= 1) {
                            adapter.clearHiddenItems();
                        } else {
                            //HIDE NON CONTAINED DATA
                            adapter.clearHiddenItems();

                            for (int i = 0; i < products.size(); i++) {
                                // Both sides are upper-cased, so the match ignores case; the
                                // hidden index is the row's position in products.
                                if (!products.get(i).get("product_name").asText().toUpperCase().contains(mCurFilter.toUpperCase())
                                        && !products.get(i).get("competition_name").asText().toUpperCase().contains(mCurFilter.toUpperCase())) {
                                    adapter.hideItem(i);
                                }
                            }
                        }
                        break;
                    //endregion

                    default:
                        break;

                }
            } catch (Exception error) {
                optimus.AddError("ProductDistributionAddFragment TRIGGER_SEARCH", error.getMessage(), error);
            }
        }

        ;
    };

    /**
     * There are three paths. Rows already present (for example after the view is recreated) are
     * simply rebound. With a visit and assortment mode enabled, the rows come from the assortment,
     * either at once or after asking the user; otherwise categories are offered. With no visit,
     * nothing is loaded.
     */
    private void bind_data() {
        try {
            if (products.size() > 0) {
                //DATA IS LOADED
                bind_categories();
                bind_products();
            } else if (optimus.getVisit() != null) {
                //LOAD NEW DATA
                if (optimus.getUser_2().MERCHANDISE_FROM_ASSORTMENT) {

                    if (optimus.getUser_2().FORCE_MERCHANDISE_FROM_ASSORTMENT) {
                        //USE ASSORTMENT
                        bind_products_from_assortment();
                    } else {
                        //ASK WHETHER TO USE ASSORTMENT
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_question);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        // Not cancelable, so the user must answer Yes or No before continuing.
                        dialog.setCancelable(false);
                        // set the custom dialog components - text and buttons
                        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.confirmation);
                        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.make_suggestion_distribution_questions);
                        ((TextView) dialog.findViewById(R.id.btn_yes)).setText(R.string.yes);
                        ((TextView) dialog.findViewById(R.id.btn_cancel)).setText(R.string.no);

                        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The Yes path hides lyt_btns and loads the assortment;
                                // bind_categories is not called on this path, so the category
                                // spinner stays unfilled.
                                getView().findViewById(R.id.lyt_btns).setVisibility(View.GONE);
                                bind_products_from_assortment();
                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The No path falls back to choosing a category; rows then load
                                // only when a category is selected.
                                bind_categories();
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                    }
                } else
                    bind_categories();
            }
        } catch (Exception error) {
            optimus.AddError("ProductDistributionAddFragment bind_data", error.getMessage(), error);
        }
    }

    /**
     * Fills the spinner from a cursor, preselects CategoryID, and attaches the listener that
     * rebuilds products for the chosen category.
     */
    private void bind_categories() {
        try {

            //load categories
            placement_category_items = new ArrayList<>();
            placement_category_items.add(new SpinnerItem(0L, "-", ""));

            // Every row of the cursor is read into items and the cursor is closed before the
            // adapter is built.
            Cursor categories = DL_Additional.GET_Placement_Categories("");
            while (categories.moveToNext()) {
                placement_category_items.add(new SpinnerItem(categories.getLong(categories.getColumnIndex("category_id")), categories.getString(categories.getColumnIndex("name")), categories.getString(categories.getColumnIndex("code"))));
            }
            categories.close();
            //bind data
            SearchableSpinnerAdapter placement_category_adapter = new SearchableSpinnerAdapter(getActivity(), placement_category_items);
            sp_placement_categories.setAdapter(placement_category_adapter);

            //get item possition
            if (CategoryID > 0) {
                for (int i = 0; i < placement_category_items.size(); i++) {
                    if (placement_category_items.get(i).getId().equals(CategoryID)) {
                        sp_placement_categories.setSelection(i);
                        break;
                    }
                }
            }

            // The listener is attached from a posted Runnable, after the adapter and selection
            // above are in place. The equality check below also skips any callback for the
            // category that is already loaded.
            sp_placement_categories.post(new Runnable() {
                @Override
                public void run() {
                    //add listener when data is loaded
                    sp_placement_categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                //check if is already selected
                                if (((SpinnerItem) sp_placement_categories.getSelectedItem()).getId().equals(CategoryID)) {
                                    return;
                                }

                                //create new items
                                products = JsonNodeFactory.instance.arrayNode();
                                Cursor trading_places = DL_Additional.GET_Competition_Items_By_CategoryID(((SpinnerItem) sp_placement_categories.getSelectedItem()).getId(), "");
                                // With a null cursor the old rows are already gone, no rebind
                                // happens and CategoryID is not updated.
                                if (trading_places != null) {
                                    while (trading_places.moveToNext()) {
                                        ObjectNode item = JsonNodeFactory.instance.objectNode();
                                        item.put("product_id", trading_places.getLong(trading_places.getColumnIndex("product_id")));
                                        item.put("product_name", trading_places.getString(trading_places.getColumnIndex("product_name")));
                                        item.put("competition_id", trading_places.getLong(trading_places.getColumnIndex("competition_id")));
                                        item.put("competition_name", trading_places.getString(trading_places.getColumnIndex("competition_name")));
                                        item.put("note", "");
                                        item.put("checked", false);
                                        products.add(item);
                                    }

                                    // The no-data notice appears only for real categories;
                                    // choosing "-" quietly yields an empty list.
                                    if (trading_places.getCount() == 0 && ((SpinnerItem) sp_placement_categories.getSelectedItem()).getId() > 0) {
                                        Notifications.showNotification(getActivity(), "", getString(R.string.no_data_for_selected_shelf), 2);
                                    }
                                    trading_places.close();

                                    bind_products();
                                    // CategoryID is recorded only after the rows are bound, so a
                                    // failed load lets the same category be retried.
                                    CategoryID = ((SpinnerItem) sp_placement_categories.getSelectedItem()).getId();
                                }
                            } catch (Exception err) {
                                optimus.AddError("ProductDistributionAddFragment sp_placement_categories", err.getMessage(), err);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            });
        } catch (Exception error) {
            optimus.AddError("ProductDistributionAddFragment bind_categories", error.getMessage(), error);
        }
    }

    /**
     * Loads rows from the assortment of the visit's delivery place. It does nothing when the visit
     * has no delivery place or its id is not positive.
     */
    private void bind_products_from_assortment() {
        try {
            if (optimus.getVisit() != null && optimus.getVisit().delivery_place != null && optimus.getVisit().delivery_place.DeliveryPlaceID > 0) {
                //get assortments
                JsonNode delivery_place_competition = DL_Additional.GET_Competition_Items_By_Assortment_Products(optimus.getVisit().delivery_place.DeliveryPlaceID, "");
                //iterate array
                products.removeAll();
                for (JsonNode item : delivery_place_competition) {
                    ObjectNode newitem = JsonNodeFactory.instance.objectNode();
                    newitem.put("product_id", item.get("product_id"));
                    // The assortment's "name" field becomes product_name, so search and row
                    // rendering work the same as for category rows. These rows carry quantity 0
                    // but no note field.
                    newitem.put("product_name", item.get("name"));
                    newitem.put("competition_id", item.get("competition_id"));
                    newitem.put("competition_name", item.get("competition_name"));
                    newitem.put("checked", false);
                    newitem.put("quantity", 0);
                    products.add(newitem);
                }

                //bind data
                adapter = new Adapter(getActivity());
                list.setAdapter(adapter);
            }
        } catch (Exception error) {
            optimus.AddError("ProductDistributionAddFragment bind_products_from_assortment", error.getMessage(), error);
        }
    }

    /**
     * Shows only the rows of products whose indexes are not in mHiddenItems. List positions are
     * translated to product indexes by skipping the hidden ones.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;
        /**
         * Must stay sorted ascending, because getActualIndex stops at the first hidden index
         * greater than the position it is tracking.
         */
        private SortedSet<Integer> mHiddenItems = new TreeSet<>();

        public Adapter(Context context) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        public final void hideItem(int position) {
            mHiddenItems.add(position);
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            // Visible count is the total number of rows minus the hidden ones; for example, 10
            // rows with 3 hidden gives 7.
            return products.size() - mHiddenItems.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the list position itself rather than the row; rows are read from products
            // directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            int position = pos;
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            position = getActualIndex(position);

            // When view is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied
            // by ListView is null.
            if (view == null) {
                view = mInflater.inflate(R.layout.view_row_checkbox_textbox, viewGroup, false);
                final ViewHolderCheckBoxTextBox holder = new ViewHolderCheckBoxTextBox();
                // Creates a ViewHolder and stores references to the child views we want to bind data to.
                holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
                holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
                holder.txb_quantity = (EditText) view.findViewById(R.id.txb_quantity);
                // The quantity field of the shared row layout is not used on this screen.
                holder.txb_quantity.setVisibility(View.GONE);

                //add click listener
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            //TOGGLE CHECKED STATE
                            Boolean checked = !products.get(((ViewHolderCheckBoxTextBox) view.getTag()).position).get("checked").asBoolean();
                            if (checked) {
                                ((ViewHolderCheckBoxTextBox) view.getTag()).lit_avatar.setBackgroundResource(R.drawable.circle_green);
                            } else {
                                ((ViewHolderCheckBoxTextBox) view.getTag()).lit_avatar.setBackgroundResource(R.drawable.circle_grey);
                            }
                            ((ObjectNode) products.get(((ViewHolderCheckBoxTextBox) view.getTag()).position)).put("checked", checked);
                        } catch (Exception error) {
                            optimus.AddError("ProductDistributionAddFragment getView setOnClickListener", error.getMessage(), error);
                        }
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            ProductDistributionAddProductFragment fragment = ProductDistributionAddProductFragment.newInstance();
                            fragment.fragment = ProductDistributionAddFragment.this;
                            // The editor receives the row's own ObjectNode, so its edits go into
                            // products without copying.
                            fragment.item = (ObjectNode) products.get(((ViewHolderCheckBoxTextBox) view.getTag()).position);
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.parentLayout, fragment, "productDistributionAddProductFragment").addToBackStack(null).commit();
                        } catch (Exception error) {
                            optimus.AddError("ProductDistributionAddFragment getView setOnLongClickListener", error.getMessage(), error);
                        }

                        // Returning true consumes the long press, so the tap toggle does not also
                        // fire.
                        return true;
                    }
                });
                view.setTag(holder);
            }

            ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) view.getTag();
            try {
                // Stored on every bind, not only on inflate, because ListView reuses views for
                // different rows.
                holder.position = position;
                String product_name = products.get(position).get("product_name").asText();
                holder.lit_text.setText(product_name);
                holder.lit_sup_text.setText(products.get(position).get("competition_name").asText());

                if (products.get(position).get("checked").asBoolean()) {
                    holder.lit_avatar.setBackgroundResource(R.drawable.circle_green);
                } else {
                    holder.lit_avatar.setBackgroundResource(R.drawable.circle_grey);
                }

                // The avatar shows the first two characters of the name. A one-character name is
                // shown whole and an empty name gives an empty avatar.
                String avatar = product_name;
                if (avatar.length() > 1) {
                    avatar = avatar.substring(0, 2);
                }

                holder.lit_avatar.setText(avatar);
            } catch (Exception error) {
                optimus.AddError("ProductDistributionAddFragment", error.getMessage(), error);
            }
            return view;
        }

        /**
         * Walks the sorted hidden indexes, and each one at or below the running position pushes
         * the position one row further. For example, with hidden {1, 3}, list position 2 becomes 3
         * at index 1, then 4 at index 3, so visible rows map to indexes 0, 2 and 4.
         */
        private int getActualIndex(int position) {
            for (int hiddenItem : mHiddenItems) {
                if (hiddenItem <= position) {
                    ++position;
                } else {
                    break;
                }
            }
            return position;
        }

        public final void clearHiddenItems() {
            // notifyDataSetChanged makes the list requery getCount and redraw the rows with every
            // index visible again.
            mHiddenItems.clear();
            notifyDataSetChanged();
        }
    }
}
