/*
 * Runs a dialog screen where a promotion sale is recorded during a visit: products are picked by
 * search or barcode, given a category, quantity, price, note and an action flag, and collected in
 * a list before saving. Picked products live as JSON objects in the shared products array, which
 * is also stored under "products" in a Form with option_id 80 held by optimus, so edits survive
 * until saved. Setup in onViewCreated runs bindTimers, then bind_categories, then bindData;
 * bindData only builds the form once a visit with a non-zero ItemID exists. A bus event
 * "VISIT_STARTED" makes it run again, and "PRODUCT_SCANNED" fills the entry fields. save writes
 * the form through DL_Forms, locks the visit, clears the form and products, and pops the back
 * stack.
 */
package ba.optimus.fragments.promotions;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.activities.orders.approvement.BarcodeActivity;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Products;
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
import ba.optimus.models.Product;
import ba.optimus.models.Visit;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class PromotionSaleEditFragment extends BaseDialogFragment {
    ViewPager viewPager;
    ListView list;
    TextView btn_entry, btn_items;
    /**
     * Rows added to the sale, one JSON object per product. Once bindData has run, this is the same
     * array stored in form.data under "products", so changes here change the form as well.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();
    Adapter mAdapter;
    AutoCompleteTextView txb_product;
    EditText et_quantity, et_price, et_note;
    ImageButton btn_clear_product;
    SimpleCursorAdapter mAdapterProducts;
    ArrayList<SpinnerItem> categories_items = new ArrayList<>();
    CheckBox chk_action;
    SearchableSpinner sp_categories;
    /**
     * Form being edited (option_id 80); null until bindData finds a started visit, and save does
     * nothing while it is null.
     */
    Form form;
    SearchableSpinnerAdapter adapter_categories;

    public PromotionSaleEditFragment() {
    }

    public static PromotionSaleEditFragment newInstance() {
        return new PromotionSaleEditFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the dialog DialogTheme so it takes the app's full-screen dialog look instead of
        // the default dialog frame.
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promotions_edit, container, false);

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        try {
            FragmentManager fragmentManager = getChildFragmentManager();
            // Looks up the nested visit banner by tag first so a re-created view does not add a
            // second copy. executePendingTransactions attaches a new one at once instead of on a
            // later pass.
            VisitInProgressFragment visitInProgressFragment = (VisitInProgressFragment) fragmentManager.findFragmentByTag("visitInProgressFragment");
            if (visitInProgressFragment == null) {
                visitInProgressFragment = new VisitInProgressFragment();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.visitInProgressFragment, visitInProgressFragment, "visitInProgressFragment");
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();
            }
            // Pages are the ViewPager's own child views from the layout, not created ones; see
            // viewPagerAdapter.
            viewPagerAdapter pagerAdapter = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.view_pager);
            // A limit of 12 keeps every page alive, so the entry form and the item list keep their
            // state while the user swipes.
            viewPager.setOffscreenPageLimit(12);
            viewPager.setAdapter(pagerAdapter);
            list = (ListView) getView().findViewById(R.id.list);
            btn_entry = (TextView) getView().findViewById(R.id.btn_entry);
            btn_items = (TextView) getView().findViewById(R.id.btn_items);
            et_quantity = (EditText) getView().findViewById(R.id.et_quantity);
            et_price = (EditText) getView().findViewById(R.id.et_price);
            et_note = (EditText) getView().findViewById(R.id.et_note);
            btn_clear_product = (ImageButton) getView().findViewById(R.id.btn_clear_product);
            txb_product = (AutoCompleteTextView) getView().findViewById(R.id.txb_product);
            txb_product.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_dropdown_background));
            sp_categories = (SearchableSpinner) getView().findViewById(R.id.sp_categories);
            sp_categories.setTitle(getString(R.string.choose_category));
            chk_action = (CheckBox)getView().findViewById(R.id.chk_action);
            getView().findViewById(R.id.btn_add_product).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
            if (getDialog() != null) {
                // Keeps the keyboard closed when the dialog opens, until the user taps a field.
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            btn_clear_product.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        txb_product.setText("");
                        et_quantity.setText("");
                        et_price.setText("");
                        // "0" in the content description is the marker for "no product picked",
                        // which btn_add_product checks before adding.
                        txb_product.setContentDescription("0");
                    } catch (Exception e) {
                        optimus.AddError("PromotionSaleEditFragment btn_clear_product", e.getMessage(), e);
                    }
                }
            });
            getView().findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The scan result does not come back through this intent. It arrives later
                        // as a "PRODUCT_SCANNED" bus event handled below.
                        Intent mIntent = new Intent(getActivity(), BarcodeActivity.class);
                        startActivity(mIntent);
                    } catch (Exception e) {
                        optimus.AddError("PromotionSaleEditFragment btn_camera", e.getMessage(), e);
                    }
                }
            });
            getView().findViewById(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Adds only when a product was picked (content description holds JSON, not
                        // "0") and both quantity and price are filled. Otherwise the tap does
                        // nothing. A non-numeric value makes parseDouble throw, and the error is
                        // logged.
                        if (txb_product.getContentDescription() != null && !txb_product.getContentDescription().toString().equals("0") && !TextUtils.isEmpty(et_quantity.getText().toString()) && !TextUtils.isEmpty(et_price.getText().toString())) {
                            // Starts from the picked product's JSON
                            // ({"product_id":…,"product_name":…}) and adds the entry fields to it.
                            // The category comes from categories_items at the spinner's position,
                            // so "-" at index 0 gives category_id 0.
                            JsonNode product = optimus.mapperTemp.readTree(txb_product.getContentDescription().toString());
                            ((ObjectNode) product).put("category_id", categories_items.get(sp_categories.getSelectedItemPosition()).getId());
                            ((ObjectNode) product).put("category_name", categories_items.get(sp_categories.getSelectedItemPosition()).getName());
                            ((ObjectNode) product).put("quantity", Double.parseDouble(et_quantity.getText().toString()));
                            ((ObjectNode) product).put("price", Double.parseDouble(et_price.getText().toString()));
                            ((ObjectNode) product).put("note", et_note.getText().toString());
                            ((ObjectNode) product).put("action", chk_action.isChecked());

                            // addProduct merges with an existing row of the same product_id.
                            // bindData then rebuilds the list adapter and the empty-list label.
                            addProduct(product);
                            bindData();
                            txb_product.setText("");
                            txb_product.setContentDescription("0");
                            et_price.setText("");
                            et_quantity.setText("");
                            et_note.setText("");
                            chk_action.setChecked(false);
                            // Resetting to index 0 puts the "-" placeholder back. Passing false
                            // skips the selection animation.
                            sp_categories.setSelection(0, false);
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.product_is_added_on_list), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (Exception e) {
                        optimus.AddError("PromotionSaleEditFragment btn_add_product", e.getMessage(), e);
                    }
                }
            });
            String[] columns = new String[]{"name", "code", "barcode"};
            int[] to = new int[]{R.id.txt_name, R.id.txt_code, R.id.txt_barcode};
            mAdapterProducts = new SimpleCursorAdapter(getActivity(), R.layout.list_products, null, columns, to, 0);
            mAdapterProducts.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Queries by the current text of the field, trimmed, not by the constraint
                        // argument, and narrows by the spinner's selected category id (0 for "-").
                        // If the query throws, the error is logged and a null cursor is returned.
                        return DL_Products.GET(txb_product.getText().toString().trim(), false, false, ((SpinnerItem) sp_categories.getSelectedItem()).getId(), 0l, 0l, false, false, 0, 0l, false, false, true);
                    } catch (Exception e) {
                        optimus.AddError("PromotionSaleEditFragment mAdapterClients", e.getMessage(), e);
                        return null;
                    }
                }
            });
            mAdapterProducts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        // The "name" column is the text written into the field when a suggestion
                        // is picked. A missing column yields an empty string instead of an
                        // exception.
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception e) {
                        return "";
                    }
                }
            });
            txb_product.setAdapter(mAdapterProducts);
            txb_product.setThreshold(0);
            txb_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        //Get ProductID
                        Product product = DL_Products.Get(DL_Products.GET_Product_ID_BY_id(l));

                        if (product != null) {
                            ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                            objectNode.put("product_id", product.ProductID);
                            objectNode.put("product_name", product.Name);

                            // The product is kept as JSON in the content description until added.
                            // The price field defaults to the product's Price_WS and the quantity
                            // to 1.
                            txb_product.setContentDescription(objectNode.toString());
                            et_price.setText(String.valueOf(product.PriceList.Price_WS));
                            et_quantity.setText("1");
                            et_quantity.requestFocus();
                        }

                    } catch (Exception e) {
                        optimus.AddError("PromotionSaleEditFragment mAdapterClients", e.getMessage(), e);
                    }

                }
            });
            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    save();
                }
            });
            btn_entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Clearing the other tab's background first leaves only the tapped tab
                        // with a border. onPageSelected repeats the same styling when the page
                        // settles.
                        btn_items.setBackgroundResource(0);
                        viewPager.setCurrentItem(0);
                        set_border(view);
                    } catch (Exception e) {
                        optimus.AddError("PromotionSaleEditFragment btn_entry", e.getMessage(), e);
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
                        optimus.AddError("PromotionSaleEditFragment btn_items", e.getMessage(), e);
                    }
                }
            });
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        // Both action buttons are hidden, then the one for the new page is shown:
                        // add product on page 0 (entry), save on page 1 (items). Any other page
                        // shows neither.
                        getView().findViewById(R.id.btn_save).setVisibility(View.GONE);
                        getView().findViewById(R.id.btn_add_product).setVisibility(View.GONE);

                        switch (position) {
                            case 0:
                                btn_items.setBackgroundResource(0);
                                set_border(btn_entry);
                                getView().findViewById(R.id.btn_add_product).setVisibility(View.VISIBLE);
                                break;

                            case 1:
                                btn_entry.setBackgroundResource(0);
                                set_border(btn_items);
                                getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
                                break;
                        }
                    } catch (Exception e) {
                        optimus.AddError("PromotionSaleEditFragment onPageSelected", e.getMessage(), e);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // The order matters. bindTimers may open visit entry when no visit exists.
            // bind_categories must fill categories_items before the add button or scan handler
            // index into it. bindData builds the form only if a visit is already started.
            bindTimers();
            bind_categories();
            bindData();
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        // The bus can deliver after this fragment was removed, when getView and
                        // getActivity are no longer usable, so those events are dropped.
                        if (!PromotionSaleEditFragment.this.isAdded()) return;
                        EventData eventData = (EventData) event;
                        if (eventData.message == "VISIT_STARTED") {
                            bindData();
                            // A started visit now has its data, so bindData can create the form
                            // that it skipped during setup.
                            Common.set_visit_notification(getActivity());
                        }

                        if (eventData.message == "PRODUCT_SCANNED") {
                            if (eventData.node == null) {
                                Notifications.showNotification(getContext(), "", getString(R.string.not_found_product), 2);
                                return;
                            } else {
                                ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                                objectNode.put("product_id", eventData.node.get("ProductID").asLong());
                                objectNode.put("product_name", eventData.node.get("Name").asText());
                                // The scanned node fills the same fields as a pick from the
                                // suggestion list, using its ProductID, Name and Price_WS, with
                                // quantity 1.
                                txb_product.setContentDescription(objectNode.toString());
                                txb_product.setText(eventData.node.get("Name").asText());
                                et_price.setText(eventData.node.get("Price_WS").asText());
                                et_quantity.setText("1");
                                et_quantity.requestFocus();
                                int index = 0;
                                // Linear search for the scanned CategoryID. With items [-, A(5),
                                // B(9)] and CategoryID 9 the loop stops at index 2. With no match
                                // the index ends equal to size and the spinner keeps its current
                                // choice.
                                for (SpinnerItem item : categories_items) {
                                    if (item.getId().equals(eventData.node.get("CategoryID").asLong())) break;
                                    index++;
                                }

                                if (index < categories_items.size()) {
                                    sp_categories.setSelection(index, false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        optimus.AddError("PromotionSaleEditFragment accept", e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            optimus.AddError("PromotionSaleEditFragment onViewCreated", e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Runs only while unsaved rows remain; a successful save empties products first, so
            // after saving this check is skipped.
            if (products.size() > 0) {
                Common.check_section_is_for_close(getActivity(), PromotionSaleEditFragment.this);
            }
        } catch (Exception e) {
            optimus.AddError("PromotionSaleEditFragment onDestroy", e.getMessage(), e);
        }
    }

    /**
     * When no visit is active, warns the user, sets an empty Visit, and opens VisitEditFragment
     * over container_map with a back reference to this fragment. That fragment is added to the
     * back stack so Back returns here.
     */
    public void bindTimers() {
        try {
            if (optimus.getVisit() == null) {
                Notifications.showNotification(getActivity(), "", getString(R.string.please_start_visit_first), 2);
                optimus.setVisit(new Visit());
                VisitEditFragment fragment = VisitEditFragment.newInstance();
                fragment.mFragment = PromotionSaleEditFragment.this;
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container_map, fragment, "visitEditFragment").addToBackStack(null).commit();
            }
        } catch (Exception e) {
            optimus.AddError("PromotionSaleEditFragment", e.getMessage(), e);
        }
    }

    public void bindData() {
        try {
            // No form can be built without a started visit. An empty Visit from bindTimers has
            // ItemID 0 and stops here until "VISIT_STARTED" arrives.
            if (optimus.getVisit() == null || optimus.getVisit().ItemID == 0) return;
            // Resumes an unsaved promotion form held by optimus, and points products at its stored
            // array so earlier rows reappear.
            if (optimus.getForm() != null && optimus.getForm().option_id == 80) {
                form = optimus.getForm();
                products = ((ArrayNode) form.data.get("products"));
            } else {
                // Inside this initializer block, the bare names and "this" refer to the new Form,
                // not the fragment. That is why the products array is reached through
                // PromotionSaleEditFragment.this.
                form = new Form() {{
                    option_id = 80;
                    account_id = optimus.currentUser.account_id;
                    user_id = optimus.currentUser.id;

                    ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                    objectNode.put("id", 0);
                    objectNode.put("option_id", 18);
                    // Delivery place and client default to 0 and an empty name when the visit has
                    // none.
                    objectNode.put("object_id", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
                    objectNode.put("object_name", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : "");
                    objectNode.put("client_name", optimus.getVisit().client != null ? optimus.getVisit().client.Name : "");
                    objectNode.put("client_id", optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                    objectNode.put("form_latitude", optimus.get_current_location().getLatitude());
                    objectNode.put("form_longitude", optimus.get_current_location().getLongitude());
                    objectNode.put("form_accuracy", optimus.get_current_location().getAccuracy());
                    objectNode.put("products", PromotionSaleEditFragment.this.products);
                    ObjectNode location = JsonNodeFactory.instance.objectNode();

                    location.put("dt", System.currentTimeMillis());
                    // Coordinates are stored as whole numbers scaled by 1E7 and truncated. For
                    // example, latitude 43.8563 becomes 438563000.
                    location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1E7));
                    location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1E7));
                    location.put("accuracy", optimus.get_current_location().getAccuracy());
                    location.put("provider", optimus.get_current_location().getProvider());
                    objectNode.put("start_location", location);
                    data = objectNode;
                    // Registers the new form globally so a later bindData, or re-opening this
                    // screen, resumes it instead of creating another.
                    optimus.setForm(this);
                }};
            }
            // Shows the "no items" label only while the list is empty. INVISIBLE keeps its space
            // in the layout.
            if (products.size() == 0) {
                getView().findViewById(R.id.txt_no_item).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.txt_no_item).setVisibility(View.INVISIBLE);
            }
            // A new adapter is built on every call instead of notifying the old one, so the list
            // always reads the current products array.
            mAdapter = new Adapter(getActivity());
            list.setAdapter(mAdapter);
        } catch (Exception e) {
            optimus.AddError("PromotionSaleEditFragment onReceive", e.getMessage(), e);
        }
    }

    private void set_border(View btn) {
        try {
            // Padding is saved first because a new background drawable can replace the view's
            // padding with its own; restoring it keeps the tab text from shifting.
            int pt = btn.getPaddingTop(), pl = btn.getPaddingLeft(), pr = btn.getPaddingRight(), pb = btn.getPaddingBottom();

            btn.setBackgroundResource(R.drawable.border_blue_transparent);
            btn.setPadding(pl, pt, pr, pb);
        } catch (Exception e) {
            optimus.AddError("ExpenseEditFragment set_border", e.getMessage(), e);
        }
    }

    private void addProduct(JsonNode product) {
        try {
            // Merges by product_id. If the product is already listed, only the quantities are
            // added (2 + 3 gives 5), and the existing row keeps its price, category, note and
            // action.
            boolean is_new = true;

            for (JsonNode item : products) {
                if (product.get("product_id").asLong() == item.get("product_id").asLong()) {
                    ((ObjectNode) item).put("quantity", item.get("quantity").asDouble() + product.get("quantity").asDouble());

                    is_new = false;
                    break;
                }
            }

            // Putting the array back into form.data and re-storing the form keeps optimus's copy
            // in step with the list.
            if (is_new) products.add(product);
            ((ObjectNode) form.data).put("products", products);
            optimus.setForm(form);
        } catch (Exception e) {
            optimus.AddError("PromotionSaleEditFragment", e.getMessage(), e);
        }
    }

    private void bind_categories() {
        try {
            // Index 0 is the "-" placeholder with id 0, so spinner positions are one higher than
            // cursor rows. Each call appends to categories_items, so this is run once per view.
            Cursor items = DL_Products.GET_Categories();
            categories_items.add(new SpinnerItem(0l, "-", ""));

            while (items.moveToNext()) {
                categories_items.add(new SpinnerItem(items.getLong(items.getColumnIndex("category_id")), items.getString(items.getColumnIndex("name")), items.getString(items.getColumnIndex("code"))));
            }
            items.close();
            adapter_categories = new SearchableSpinnerAdapter(getActivity(), categories_items);
            sp_categories.setAdapter(adapter_categories);
        } catch (Exception e) {
            optimus.AddError("PromotionSaleEditFragment bind_categories", e.getMessage(), e);
        }
    }

    private void save() {
        try {
            // Nothing is saved with an empty list or before bindData has built a form.
            if (products.size() == 0 || form == null) return;

            ObjectNode location = JsonNodeFactory.instance.objectNode();
            location.put("dt", System.currentTimeMillis());
            location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1E7));
            location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1E7));
            location.put("accuracy", optimus.get_current_location().getAccuracy());
            location.put("provider", optimus.get_current_location().getProvider());
            ((ObjectNode) form.data).put("end_location", location);

            // A result greater than zero counts as a successful write. Only then is the visit
            // locked, the global form cleared and products emptied, which keeps onDestroy from
            // treating the rows as unsaved.
            if (DL_Forms.AddOrUpdate(form) > 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.activity_is_saved), 0);
                optimus.getVisit().Locked = true;
                optimus.setVisit(optimus.getVisit());
                optimus.setForm(null);
                products.removeAll();
                // Immediate pop closes this screen before returning, rather than on a later pass.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else {
                Notifications.showNotification(getActivity(), "", getString(R.string.activity_is_not_saved), 1);
            }
        } catch (Exception e) {
            optimus.AddError("PromotionSaleEditFragment save", e.getMessage(), e);
        }
    }

    private class viewPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the existing child view at that position instead of creating one.
            // isViewFromObject then matches it by identity.
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            // Page count equals the number of child views the layout put inside the pager.
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Builds list rows straight from products by index, so getCount and getView always reflect the
     * array at the time they run.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;

        public Adapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        public final int getCount() {
            return products.size();
        }

        public Object getItem(int position) {
            // Position is both the item and the id. Rows are found through products by index, not
            // through this value.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Only a new row view gets a holder, a quantity watcher and a long-click handler.
                // Recycled views reuse them, with the holder's position updated on each bind.
                convertView = mInflater.inflate(R.layout.list_two_row_edittext_end, parent, false);
                ViewHolderCheckBoxTextBox holder = new ViewHolderCheckBoxTextBox();
                holder.lit_avatar = (TextView) convertView.findViewById(R.id.lit_avatar);
                holder.lit_sup_text = (TextView) convertView.findViewById(R.id.lit_sup_text);
                holder.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
                holder.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);
                holder.txb_quantity = (EditText) convertView.findViewById(R.id.txb_quantity);
                ((EditText) convertView.findViewById(R.id.txb_quantity)).addTextChangedListener(new CustomTextWatcher((EditText) convertView.findViewById(R.id.txb_quantity), 1));

                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View c) {
                        try {
                            // The long press asks for confirmation in a full-screen, transparent,
                            // non-cancelable dialog; only the yes button removes the row.
                            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            dialog.setContentView(R.layout.dialog_confirmation);

                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            dialog.setCancelable(false);
                            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.are_you_sure);
                            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.click_delete_button);

                            dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Reads the position from the holder at confirm time, so a
                                    // recycled view removes the row it currently shows. bindData
                                    // then rebuilds the list and the empty label.
                                    ViewHolderCheckBoxTextBox holder_temp = (ViewHolderCheckBoxTextBox) c.getTag();
                                    products.remove(holder_temp.position);
                                    bindData();
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } catch (Exception ex) {
                        }

                        return true;
                    }
                });
                convertView.setTag(holder);
            }
            ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) convertView.getTag();
            try {
                // The position is updated on every bind, and the quantity field's tag points to
                // the holder, so the watcher and long press act on the row now shown.
                holder.position = position;
                holder.txb_quantity.setTag(holder);
                String name = products.get(position).get("product_name").asText();
                // The row value is quantity times price. For example, quantity 3 and price 2.5
                // show a value of 7.5 after formatting.
                Double total = products.get(position).get("quantity").asDouble() * products.get(position).get("price").asDouble();
                holder.lit_text.setText(name);
                holder.lit_sub_text.setText(getString(R.string.price) + ":" + Common.GenerateFormat(products.get(position).get("price").asDouble()) + " | " + getString(R.string.value) + ":" + Common.GenerateFormat(total));
                // Setting this text also fires CustomTextWatcher, which writes the same quantity
                // back into the row.
                holder.txb_quantity.setText(products.get(position).get("quantity").asText());
                holder.lit_sup_text.setText(products.get(position).get("category_name").asText());
                // The avatar shows the first two characters of the name. For example, "Milk" gives
                // "Mi", and a one-character or empty name is shown as is.
                name = name.length() > 1 ? name.substring(0, 2) : name;
                holder.lit_avatar.setBackgroundResource(R.drawable.border_blue);
                holder.lit_avatar.setText(name);
            } catch (Exception e) {
                optimus.AddError("PromotionSaleEditFragment", e.getMessage(), e);
            }
            return convertView;
        }
    }

    /**
     * Keeps a row's typed quantity in sync with products and refreshes that row's value line as
     * the user types.
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;

        public CustomTextWatcher(EditText e, int i) {
            mEditText = e;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // The holder comes from the field's tag set in getView. Without a tag, or with an
                // empty field, nothing is written, so clearing the field keeps the last quantity.
                ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) mEditText.getTag();
                if (holder != null && !TextUtils.isEmpty(mEditText.getText().toString())) {
                    ((ObjectNode) products.get(holder.position)).put("quantity", Double.parseDouble(mEditText.getText().toString()));
                    // The value line is recomputed from the stored quantity and price. Input that
                    // does not parse throws before this line, the error is logged, and the old
                    // quantity stays.
                    Double total = products.get(holder.position).get("quantity").asDouble() * products.get(holder.position).get("price").asDouble();
                    holder.lit_sub_text.setText(getString(R.string.price) + ": " + Common.GenerateFormat(products.get(holder.position).get("price").asDouble()) + " | " + getString(R.string.value) + ": " + Common.GenerateFormat(total));
                }
            } catch (Exception e) {
                optimus.AddError("PromotionSaleEditFragment", e.getMessage(), e);
            }
        }
    }
}
