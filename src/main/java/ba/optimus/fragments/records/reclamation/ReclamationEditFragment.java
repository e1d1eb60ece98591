/*
 * Runs a full-screen screen for building a reclamation: a product list filled from an add screen,
 * a bag count that expands into one tie-number field per bag, and a save action that writes
 * everything into the form held by optimus. On view creation it adds a progress child fragment and
 * wires the pager, the bag watcher, the buttons and an RxBus subscription. It then calls
 * bindTimers, bindData and bindProducts, in that order. The products ArrayNode is the shared
 * state: the adapter, the quantity watcher, the event handler, updateForm and the post button all
 * read or change it, and the form data refers to that same node.
 */
package ba.optimus.fragments.records.reclamation;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.ViewHolderCheckBoxTextBox;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;
import ba.optimus.models.Visit;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import io.reactivex.functions.Consumer;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Dialog fragment whose view state lives in fields, while the form and the visit it edits are read
 * from and stored back into optimus.
 */
public class ReclamationEditFragment extends BaseDialogFragment {
    ListView list;
    Adapter adapter;
    ViewPager viewPager;
    viewPagerAdapter pager_adapter;
    TextView lit_reclamation_number;
    EditText txb_bags_count;
    LinearLayout ll_container_bag;
    /**
     * Compared with the held form's option_id to decide whether that form belongs to this screen,
     * and written as option_id on forms created here.
     */
    private int OptionID = 82;
    /**
     * Starts empty, but bindData may replace it with the "products" array of a restored form. New
     * forms store this same node under "products", so in-place edits here change the form data
     * directly.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is built, or the full-screen
        // style is not applied.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_reclamation_edit, container, false);
    }

    /**
     * Builds the whole screen; any exception during setup is logged and leaves the rest of the
     * wiring undone.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            FragmentManager supportFragmentManager = getChildFragmentManager();
            // Looking the progress fragment up by tag first keeps a recreated view from adding a
            // second copy.
            VisitInProgressFragment visitInProgressFragment = (VisitInProgressFragment) supportFragmentManager.findFragmentByTag("visitInProgressFragment");
            if (visitInProgressFragment == null) {
                visitInProgressFragment = new VisitInProgressFragment();
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.add(R.id.container_progress_bar, visitInProgressFragment, "visitInProgressFragment");
                transaction.commit();
                // Runs the add at once, so the child is attached before the rest of the setup
                // runs.
                supportFragmentManager.executePendingTransactions();
            }

            {
                pager_adapter = new viewPagerAdapter();
                viewPager = getView().findViewById(R.id.view_pager);
                // A limit of 2 + 5 = 7 keeps every page up to seven positions away alive, so for a
                // layout with that few pages the adapter's destroyItem, which is not overridden,
                // is not reached.
                viewPager.setOffscreenPageLimit(2 + 5);
                viewPager.setAdapter(pager_adapter);
                WormDotsIndicator dotsIndicator = (WormDotsIndicator) getView().findViewById(R.id.worm_dots_indicator);
                dotsIndicator.setViewPager(viewPager);
            }

            lit_reclamation_number = getView().findViewById(R.id.lit_reclamation_number);
            txb_bags_count = getView().findViewById(R.id.txb_bags_count);
            ll_container_bag = getView().findViewById(R.id.ll_container_bag);


            list = getView().findViewById(R.id.list);

            // The label shows "<label>: <number>", while only the bare number goes into the
            // content description, which is where updateForm and the post button read it back
            // from.
            lit_reclamation_number.setText(getContext().getString(R.string.reclamation_number) + ": " + DL_Forms.GET_NewReclamationNumber());
            lit_reclamation_number.setContentDescription(DL_Forms.GET_NewReclamationNumber());
            // Rebuilds the bag rows on every edit of the bag count.
            txb_bags_count.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Clearing first means every edit rebuilds the rows from scratch; typed
                        // tie numbers survive only if they can be restored from the stored ties
                        // below.
                        ll_container_bag.removeAllViews();
                        // Non-numeric text or 0 leaves the container empty. A number beyond the
                        // int range makes parseInt throw, and the empty catch swallows it after
                        // the rows were already cleared.
                        if (!Common.isNumeric(s)) return;
                        if (Integer.parseInt(s.toString()) == 0) return;

                        int count_bags = Integer.parseInt(s.toString());
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        // Bags are numbered from 1; for "3" this builds rows labelled 1, 2 and 3.
                        for (int i = 1; i <= count_bags; i++) {
                            View line_item = inflater.inflate(R.layout.template_item_bag, ll_container_bag, false);

                            TextView lit_bag_name = line_item.findViewById(R.id.lit_bag_name);
                            lit_bag_name.setText(getActivity().getString(R.string.bag_number_name) + ' ' + i);
                            EditText txb_bag_number = line_item.findViewById(R.id.txb_bag_number);
                            // The 1-based bag number stored as the tag is read back with parseInt
                            // as tie_id by updateForm, bindData and the post button.
                            txb_bag_number.setTag(i);
                            // Prefills only when the held form is one of this screen's forms with
                            // document type 4. If several stored ties share a tie_id, the last one
                            // wins.
                            if (optimus.getForm() != null && optimus.getForm().option_id == OptionID) {
                                if (optimus.getForm().data.get("document_type_id").asInt() == 4) {
                                    if (optimus.getForm().data.has("ties")) {
                                        JsonNode ties = optimus.getForm().data.get("ties");
                                        for (JsonNode tie : ties) {
                                            if (tie.get("tie_id").asInt() == i)
                                                ((EditText) line_item.findViewById(R.id.txb_bag_number)).setText(tie.get("tie_number").asText());
                                        }
                                    }
                                }
                            }

                            ll_container_bag.addView(line_item);
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // Both action buttons are made visible unconditionally here.
            getView().findViewById(R.id.btn_post).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_put).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_post).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Saving needs at least one product and a held form; otherwise a notice is
                        // shown and nothing is written.
                        if (products.size() == 0 || optimus.getForm() == null) {
                            Notifications.showNotification(getContext(), "", getString(R.string.key_no_items), 2);
                            return;
                        }

                        // Only emptiness is checked here. Non-numeric text makes parseInt throw
                        // below, the error is reported and nothing is saved.
                        if (txb_bags_count.getText().toString().equals("")) {
                            Notifications.showNotification(getContext(), "", getString(R.string.key_fill_needed_number_of_bags), 2);
                            return;
                        }

                        // The end location stores degrees times 10,000,000 truncated to long, so a
                        // latitude of 43.8563 becomes 438563000. A missing location throws here,
                        // and the catch reports a save error.
                        ObjectNode gslocation = JsonNodeFactory.instance.objectNode();
                        gslocation.put("dt", System.currentTimeMillis());
                        gslocation.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                        gslocation.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                        gslocation.put("accuracy", optimus.get_current_location().getAccuracy());
                        gslocation.put("provider", optimus.get_current_location().getProvider());

                        ((ObjectNode) optimus.getForm().data).put("end_location", gslocation);
                        ((ObjectNode) optimus.getForm().data).put("bags_count", Integer.parseInt(txb_bags_count.getText().toString()));
                        ((ObjectNode) optimus.getForm().data).put("reclamation_number", lit_reclamation_number.getContentDescription().toString());

                        // Collects one tie per EditText found in each bag row, in row order. Each
                        // direct child of the container is assumed to be a ViewGroup.
                        ArrayNode array_ties = optimus.mapperTemp.createArrayNode();
                        ViewGroup ll_tie = getView().findViewById(R.id.ll_container_bag);
                        int numberLinearLayouts = ll_tie.getChildCount();
                        for (int i = 0; i < numberLinearLayouts; i++) {
                            ViewGroup linearLayout = (ViewGroup) ll_tie.getChildAt(i);

                            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                                View child = linearLayout.getChildAt(j);

                                if (child instanceof EditText) {
                                    ObjectNode tie = optimus.mapperTemp.createObjectNode();
                                    tie.put("tie_id", Integer.parseInt(child.getTag().toString()));
                                    tie.put("tie_number", ((EditText) child).getText().toString());
                                    array_ties.add(tie);
                                }
                            }

                        }

                        ((ObjectNode) optimus.getForm().data).put("ties", array_ties);

                        ((ObjectNode) optimus.getForm().data).put("products", products);
                        // Any result above zero counts as a successful save; zero or a negative
                        // value shows the error notice.
                        long result = DL_Forms.AddOrUpdate(optimus.getForm());
                        if (result > 0L) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.key_successfully_save_data), 0);

                            // Locks the visit and stores it back, then drops the form so the next
                            // opening builds a new one.
                            Visit tmp = optimus.getVisit();
                            tmp.Locked = true;
                            optimus.setVisit(tmp);

                            optimus.setForm(null);
                            // Emptying products before popping means onDestroy sees an empty list
                            // and skips the section-close check after a successful save.
                            products.removeAll();

                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        } else {
                            Notifications.showNotification(getActivity(), "", getString(R.string.key_error_saving_data), 1);
                        }
                    } catch (Exception e) {
                        optimus.AddError("ReclamationEditFragment btn_post", e.getMessage(), e);
                        Notifications.showNotification(getActivity(), "", getString(R.string.key_error_saving_data), 1);
                    }
                }
            });
            getView().findViewById(R.id.btn_put).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the product add screen on top; its result comes back through the RxBus
                    // handler below as RECLAMATION_PRODUCT_ADD.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, new ReclamationProductAddFragment(), "ReclamationProductAddFragment").addToBackStack(null).commit();
                }
            });

            // The isAdded guard drops events that arrive while the fragment is not attached,
            // before any view or activity is touched.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        if (!isAdded()) return;

                        EventData ev = (EventData) event;

                        if (ev.message == "VISIT_STARTED") {
                            Common.set_visit_notification(getActivity());
                        }

                        if (ev.message == "RECLAMATION_PRODUCT_ADD") {
                            // Deduplicates by product_id, keeping the first entry. With products 5
                            // and 9 held, an event for 9 changes nothing, while an event for 12 is
                            // appended as the third item.
                            boolean contains = false;
                            for (JsonNode product : products) {
                                if (product.get("product_id").asLong() == ev.node.get("product_id").asLong()) {
                                    contains = true;
                                    break;
                                }
                            }

                            if (!contains) products.add(ev.node);
                            bindProducts();

                            // Copies the new state into the form. An empty or non-numeric bag
                            // count makes parseInt throw there, so that call is logged and the
                            // remaining fields are not written.
                            updateForm();
                        }
                    } catch (Exception ignored) {

                    }

                }
            });

            // Order matters: bindTimers puts a visit in place before bindData reads visit fields,
            // and bindData may swap products before bindProducts builds the adapter over it.
            bindTimers();

            bindData();
            bindProducts();
        } catch (Exception e) {
            optimus.AddError("ReclamationEditFragment", e.getMessage(), e);
        }
    }

    /**
     * Calls the section-close check only while unsaved products remain in the list.
     */
    public void onDestroy() {
        super.onDestroy();

        try {
            if (products.size() > 0) {
                Common.check_section_is_for_close(getActivity(), this);
            }
        } catch (Exception e) {
            optimus.AddError("DeliveryPlacePlacementAddFragment onDestroy", e.getMessage(), e);
        }

    }

    /**
     * Makes sure a visit exists. If none is held, it stores an empty Visit, so later reads of
     * getVisit do not return null, and opens the visit editor on top.
     */
    private void bindTimers() {
        try {

            //set visit
            if (optimus.getVisit() == null) {
                // show visits for start
                Notifications.showNotification(getActivity(), "", getString(R.string.key_select_visit), 2);
                optimus.setVisit(new Visit());

                VisitEditFragment visitEditFragment = VisitEditFragment.newInstance();
                // Gives the visit editor a reference back to this fragment.
                visitEditFragment.mFragment = this;
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, visitEditFragment, "visitEditFragment").addToBackStack(null).commit();
            }
        } catch (Exception e) {
            optimus.AddError("ReclamationEditFragment bindTimers", e.getMessage(), e);
        }

    }

    /**
     * Shows container_data only when products is non-null and empty, then builds a fresh adapter,
     * which also starts with an empty hidden-item set.
     */
    private void bindProducts() {
        try {

            if (products == null || products.size() != 0) {
                getView().findViewById(R.id.container_data).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.container_data).setVisibility(View.VISIBLE);
            }

            adapter = new Adapter(getActivity());
            list.setAdapter(adapter);
        } catch (Exception ignore) {
        }
    }

    /**
     * Restores a held form of this screen with document type 4, or otherwise creates and stores a
     * new form.
     */
    private void bindData() {
        try {
            // A form without document_type_id returns null here and throws, so the catch logs it
            // and neither branch completes.
            if (optimus.getForm() != null && optimus.getForm().option_id == OptionID
                    && optimus.getForm().data.get("document_type_id").asInt() == 4) {
                // From here on, products is the very array inside the form data, so later edits go
                // straight into that form.
                products = (ArrayNode) optimus.getForm().data.get("products");
                // Setting the text fires the bag watcher, which rebuilds the rows and prefills
                // their tie numbers. The loop below then fills the same fields again from the
                // stored ties. A missing bags_count throws and is logged.
                txb_bags_count.setText(optimus.getForm().data.get("bags_count").asText());

                ViewGroup ll_tie = getView().findViewById(R.id.ll_container_bag);
                int numberLinearLayouts = ll_tie.getChildCount();
                for (int i = 0; i < numberLinearLayouts; i++) {
                    ViewGroup linearLayout = (ViewGroup) ll_tie.getChildAt(i);

                    for (int j = 0; j < linearLayout.getChildCount(); j++) {
                        View child = linearLayout.getChildAt(j);

                        if (child instanceof EditText) {
                            if (optimus.getForm().data.has("ties")) {
                                JsonNode ties = optimus.getForm().data.get("ties");
                                for (JsonNode tie : ties) {
                                    if (tie.get("tie_id").asInt() == Integer.parseInt(child.getTag().toString()))
                                        ((EditText) child).setText(tie.get("tie_number").asText());
                                }
                            }
                        }
                    }

                }

                bindProducts();
            } else {
                // A new form's data node gets id 0 and document type 4, with object and client
                // fields taken from the visit and falling back to 0 or "".
                JsonNodeFactory jnf = JsonNodeFactory.instance;

                ObjectNode node = jnf.objectNode();
                node.put("id", 0);
                node.put("option_id", 18);
                node.put("document_type_id", 4);
                node.put("object_id", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0);
                node.put("object_name", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : "");
                node.put("client_name", optimus.getVisit().client != null ? optimus.getVisit().client.Name : "");
                node.put("client_id", optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0);
                // The form_* fields hold raw degrees, while start_location holds the same scaled
                // values as the post button's end_location.
                node.put("form_latitude", optimus.get_current_location().getLatitude());
                node.put("form_longitude", optimus.get_current_location().getLongitude());
                node.put("form_accuracy", optimus.get_current_location().getAccuracy());
                // Stores the products node itself, so items added later show up in the form data
                // even before updateForm runs.
                node.put("products", products);

                ObjectNode gslocation = jnf.objectNode();
                gslocation.put("dt", System.currentTimeMillis());
                gslocation.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                gslocation.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                gslocation.put("accuracy", optimus.get_current_location().getAccuracy());
                gslocation.put("provider", optimus.get_current_location().getProvider());

                node.put("start_location", gslocation);

                Form tmp = new Form();

                tmp.account_id = optimus.getUser_2().account_id;
                tmp.user_id = optimus.getUser_2().id;
                tmp.data = node;
                tmp.for_item_id = optimus.getVisit().ItemID;
                tmp.for_option_id = optimus.getVisit().OptionID;
                // This option_id is what later lets bindData, updateForm and the bag watcher
                // recognise the form as one of this screen's forms.
                tmp.option_id = OptionID;
                tmp.doe = System.currentTimeMillis();

                optimus.setForm(tmp);
            }

        } catch (Exception e) {
            optimus.AddError("ReclamationEditFragment", e.getMessage(), e);
        }
    }

    /**
     * Writes the same fields as the post button, except the end location, into the held form
     * without saving it.
     */
    private void updateForm() {
        try {
            if (optimus.getForm() != null && optimus.getForm().option_id == OptionID) {
                ((ObjectNode) optimus.getForm().data).put("bags_count", Integer.parseInt(txb_bags_count.getText().toString()));
                ((ObjectNode) optimus.getForm().data).put("reclamation_number", lit_reclamation_number.getContentDescription().toString());

                ArrayNode array_ties = optimus.mapperTemp.createArrayNode();
                ViewGroup ll_tie = getView().findViewById(R.id.ll_container_bag);
                int numberLinearLayouts = ll_tie.getChildCount();
                for (int i = 0; i < numberLinearLayouts; i++) {
                    ViewGroup linearLayout = (ViewGroup) ll_tie.getChildAt(i);

                    for (int j = 0; j < linearLayout.getChildCount(); j++) {
                        View child = linearLayout.getChildAt(j);

                        if (child instanceof EditText) {
                            ObjectNode tie = optimus.mapperTemp.createObjectNode();
                            tie.put("tie_id", Integer.parseInt(child.getTag().toString()));
                            tie.put("tie_number", ((EditText) child).getText().toString());
                            array_ties.add(tie);
                        }
                    }

                }

                ((ObjectNode) optimus.getForm().data).put("ties", array_ties);

                ((ObjectNode) optimus.getForm().data).put("products", products);

                // Hands the same, already edited Form object back to setForm.
                optimus.setForm(optimus.getForm());
            }
        } catch (Exception e) {
            optimus.AddError("ReclamationEditFragment", e.getMessage(), e);
        }
    }

    /**
     * Uses the ViewPager's own child views, taken from the layout, as pages. Nothing is inflated;
     * instantiateItem returns the existing child at that index, and the page count equals the
     * child count.
     */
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
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * List adapter over products that can skip indices listed in mHiddenItems.
     */
    private class Adapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;
        /**
         * Sorted indices into products that are left out of the list. getCount subtracts them, and
         * getActualIndex maps visible positions past them.
         */
        private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();

        public Adapter(Context context) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        public final int getCount() {
            return products.size() - mHiddenItems.size();
        }

        /**
         * Item and id are both just the position, so callers cannot get the product node through
         * them.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Converts the list position into an index in products before any lookup.
            position = getActualIndex(position);
            View v = convertView;
            if (v == null) {
                v = this.mInflater.inflate(R.layout.template_line_of_credit_product_item, parent, false);
                ViewHolderCheckBoxTextBox ViewHolderCheckBoxTextBox = new ViewHolderCheckBoxTextBox();
                ViewHolderCheckBoxTextBox.lit_avatar = v.findViewById(R.id.lit_avatar);
                ViewHolderCheckBoxTextBox.lit_sup_text = v.findViewById(R.id.lit_sup_text);
                ViewHolderCheckBoxTextBox.lit_text = v.findViewById(R.id.lit_text);
                ViewHolderCheckBoxTextBox.lit_sub_text = v.findViewById(R.id.lit_sub_text);
                ViewHolderCheckBoxTextBox.txb_quantity = v.findViewById(R.id.txb_quantity);

                ((EditText) v.findViewById(R.id.txb_quantity)).addTextChangedListener(new ProductTextWatcher(((EditText) v.findViewById(R.id.txb_quantity)), 1));

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Passes the stored ObjectNode itself to the add screen rather than a
                            // copy made here.
                            ViewHolderCheckBoxTextBox mm = (ViewHolderCheckBoxTextBox) view.getTag();
                            ObjectNode item = (ObjectNode) products.get(mm.position);

                            ReclamationProductAddFragment fragment = ReclamationProductAddFragment.newInstance();
                            fragment.product = item;
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "ReclamationProductAddFragment").addToBackStack(null).commit();
                        } catch (Exception ignored) {
                        }
                    }
                });
                // On long press, asks for confirmation before removing the row's product.
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            dialog.setContentView(R.layout.template_dialog);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            dialog.setCancelable(false);

                            TextView title = dialog.findViewById(R.id.title);
                            TextView text = dialog.findViewById(R.id.text);

                            title.setText(R.string.key_is_delete);
                            text.setText(R.string.key_you_are_sure_to_remove_selected_item);

                            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View _v) {
                                    // Here v is the long-pressed row, since the click parameter is
                                    // named _v. The removal uses the row's current holder
                                    // position, and then the list is rebuilt.
                                    ViewHolderCheckBoxTextBox mm = (ViewHolderCheckBoxTextBox) v.getTag();
                                    products.remove(mm.position);

                                    bindProducts();
                                    dialog.dismiss();
                                }
                            });

                            dialog.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
                                // This parameter hides the row v, but the handler only dismisses
                                // the dialog.
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } catch (Exception ignored) {
                        }
                        // Returning true consumes the long press, so the row's click handler does
                        // not also fire.
                        return true;
                    }
                });
                v.setTag(ViewHolderCheckBoxTextBox);
            }

            ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) v.getTag();

            try {
                // The position and tag must be set before the setText calls below, because setting
                // the quantity fires ProductTextWatcher, which writes the value back into products
                // at holder.position.
                holder.position = position;
                holder.txb_quantity.setTag(holder);

                String coded_name = products.get(position).get("product_name").asText();

                holder.lit_text.setText(coded_name);
                holder.lit_sub_text.setText(products.get(position).get("document_name").asText());
                holder.lit_sup_text.setText(products.get(position).get("record_type_name").asText());
                // The write-back stores the parsed text as a double, so a quantity of "3" comes
                // back as 3.0.
                holder.txb_quantity.setText(products.get(position).get("quantity").asText());

                // The avatar shows the first two characters of the name, "Milk" becomes "Mi", or
                // the whole name when it has fewer than two characters.
                String letter = "";
                if (coded_name.length() > 1) letter = coded_name.substring(0, 2);
                else letter = coded_name;


                holder.lit_avatar.setBackgroundResource(R.drawable.gradient);
                holder.lit_avatar.setText(letter);
            } catch (Exception error) {
                optimus.AddError("RefundEditFragment", error.getMessage(), error);
            }

            return v;
        }

        /**
         * Walks the hidden indices in ascending order and shifts the index by one for each hidden
         * index not above it. With {1, 3} hidden, visible position 2 becomes 3, then 4, so
         * products 0, 2, 4 and 5 are shown.
         */
        private int getActualIndex(int index) {
            for (int i : mHiddenItems) {
                if (i > index) {
                    break;
                }

                index++;
            }
            return index;
        }
    }

    /**
     * Copies each edit of a row's quantity field into that row's product.
     */
    private class ProductTextWatcher implements TextWatcher {
        private EditText mEditText;

        public ProductTextWatcher(EditText editText, int position) {
            mEditText = editText;
        }

        /**
         * Finds the product through the holder tag on the field, not through the constructor
         * arguments.
         */
        public void afterTextChanged(Editable s) {
            try {
                ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) mEditText.getTag();
                // A field whose tag is not set yet has no product to write to.
                if (holder == null) {
                    return;
                }

                // Empty text keeps the previous quantity. Non-numeric text makes parseDouble
                // throw, and the error is logged.
                if (!TextUtils.isEmpty(mEditText.getText().toString()))
                    ((ObjectNode) products.get(holder.position)).put("quantity", Double.parseDouble(mEditText.getText().toString()));
            } catch (Exception e) {
                optimus.AddError("LineOfCreditByProductEditFragment ProductTextWatcher", e.getMessage(), e);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
