/*
 * A full-screen dialog for entering one price row (product, category, competition, zone, price,
 * value, note and price-type flags) and adding it to the data list of a host
 * DeliveryPlacePriceAddFragment. The spinners cascade: a category change rebuilds the competition
 * list, a competition change clears inputs and rebuilds the product list, and a product choice can
 * preselect category and competition while bind_spinners blocks the rebuilds. Callers must set
 * item (non-null) and fragment before the view is created. A barcode scan started from the camera
 * button comes back as an RxBus PRODUCT_SCANNED event that moves the spinners. The add button
 * validates the form, replaces any row with the same product_id, re-sorts and rebinds the host
 * list, and resets the form.
 */
package ba.optimus.fragments.deliveryplaces;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.activities.orders.approvement.BarcodeActivity;
import ba.optimus.data.DL_Additional;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class DeliveryPlacePriceAddProductFragment extends BaseDialogFragment
{
    /**
     * Row being edited, which must be non-null before onViewCreated. If it has a product_id, its
     * value, note, price, regular_price_value, zone_id, placement_category_id and competition_id
     * keys prefill the form. Otherwise the form starts empty.
     */
    public ObjectNode item;
    /**
     * Each spinner's position i matches index i of its SpinnerItem list below, so code converts
     * between ids and positions by scanning those lists.
     */
    SearchableSpinner sp_products, sp_competitions, sp_zones, sp_category;
    SearchableSpinnerAdapter adapter_competitions, adapter_products;
    /**
     * Category, competition and product lists each begin with a placeholder of id 0 named "-", so
     * id 0 means "nothing chosen". Zones have no placeholder.
     */
    ArrayList<SpinnerItem> competition_items = new ArrayList<>();
    ArrayList<SpinnerItem> product_items = new ArrayList<>();
    ArrayList<SpinnerItem> zone_items = new ArrayList<>();
    ArrayList<SpinnerItem> category_items = new ArrayList<>();
    EditText txb_value, txb_price, txb_regular_price, txb_note;
    CheckBox chk_sale_price_implemented;
    RadioButton rb_regular_price, rb_sales_price, rb_permanent_sales_price;
    RadioGroup radioGroup;

    /**
     * Gates the cascading rebinds in the category and competition listeners. The product listener
     * sets it false while it preselects category and competition, so those selections don't
     * rebuild the lists. It sets it true again when a competition or category is already chosen.
     */
    Boolean bind_spinners = true;
    /**
     * Returns a bare instance, so the caller still has to assign item and fragment before the
     * dialog is shown.
     */
    static DeliveryPlacePriceAddProductFragment newInstance()
    {
        return new DeliveryPlacePriceAddProductFragment();
    }

    /**
     * Host whose data list and bindData() the add button uses. It is cast to
     * DeliveryPlacePriceAddFragment, so it must be of that type when the button is pressed.
     */
    public Fragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL, so only the full-screen theme changes how the
        // dialog looks.
        setStyle(0, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the DialogFragment adds the returned view itself.
        return inflater.inflate(R.layout.fragment_delivery_place_price_add_product, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Any exception here is logged through optimus.AddError, and the remaining setup steps are
        // skipped. For example, a null item stops at the prefill check, so the camera, add and
        // RxBus handlers are never wired.
        try
        {
            sp_products = getView().findViewById(R.id.sp_products);
            sp_products.setTitle(getString(R.string.title_product_choice));

            sp_competitions = getView().findViewById(R.id.sp_competitions);
            sp_competitions.setTitle(getString(R.string.title_competitor));

            sp_zones = getView().findViewById(R.id.sp_zones);
            sp_zones.setTitle(getString(R.string.title_zone));

            sp_category = getView().findViewById(R.id.sp_category);
            sp_category.setTitle(getString(R.string.title_category));

            txb_value = getView().findViewById(R.id.txb_value);
            txb_price = getView().findViewById(R.id.txb_price);
            txb_note = getView().findViewById(R.id.txb_note);
            txb_regular_price = getView().findViewById(R.id.txb_regular_price);
            chk_sale_price_implemented = getView().findViewById(R.id.chk_sale_price_implemented);
            radioGroup = getView().findViewById(R.id.radioGroup);
            rb_regular_price = getView().findViewById(R.id.rb_regular_price);
            rb_sales_price = getView().findViewById(R.id.rb_sales_price);
            rb_permanent_sales_price = getView().findViewById(R.id.rb_permanent_sales_price);


            //region Bind zone_items
            zone_items = new ArrayList<>();
            // Zones are a fixed list with ids 0 to 4. Because there is no placeholder, position 0
            // ("A", id 0) is the default and the value that reset restores.
            zone_items.add(new SpinnerItem(0L, "A", "-"));
            zone_items.add(new SpinnerItem(1L, "B", "-"));
            zone_items.add(new SpinnerItem(2L, "C", "-"));
            zone_items.add(new SpinnerItem(3L, "D", "-"));
            zone_items.add(new SpinnerItem(4L, "E", "-"));

            SearchableSpinnerAdapter adapter_zones = new SearchableSpinnerAdapter(getActivity(), zone_items);
            sp_zones.setAdapter(adapter_zones);
            //endregion

            //region Bind sp_category
            Cursor cursor_category = DL_Additional.GET_Placement_Categories("");
            category_items = new ArrayList<>();
            category_items.add(new SpinnerItem(0L, "-", ""));
            while (cursor_category.moveToNext())
                category_items.add(new SpinnerItem(
                        cursor_category.getLong(cursor_category.getColumnIndex("category_id")),
                        cursor_category.getString(cursor_category.getColumnIndex("name")),
                        cursor_category.getString(cursor_category.getColumnIndex("code"))
                ));
            // The cursor is fully read into category_items, so it is closed before the adapter is
            // built.
            cursor_category.close();

            SearchableSpinnerAdapter adapter_category = new SearchableSpinnerAdapter(getActivity(), category_items);
            sp_category.setAdapter(adapter_category);
            // The listener is registered in a runnable queued on the spinner, which runs after
            // onViewCreated returns. As a result, the synchronous setSelection calls made during
            // setup happen with no category listener attached.
            sp_category.post(new Runnable()
            {
                public void run()
                {
                    sp_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id)
                        {
                            try
                            {
                                // A category change refilters competitions by the new category id,
                                // unless the product listener has set bind_spinners false while
                                // preselecting.
                                if (bind_spinners)
                                    bind_competitions();
                            }
                            catch (Exception err)
                            {
                                optimus.AddError("DeliveryPlacePriceAddProductFragment sp_category.post", err.getMessage(), err);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }
                    });
                }
            });
            //endregion

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    try
                    {
                        // The regular-price input is shown only for the sales-price option,
                        // because regular_price_value matters only for that type. Exceptions here
                        // are swallowed.
                        if (rb_sales_price.isChecked())
                            getView().findViewById(R.id.txb_regular_price_layout).setVisibility(View.VISIBLE);
                        else
                            getView().findViewById(R.id.txb_regular_price_layout).setVisibility(View.GONE);
                    }
                    catch (Exception err)
                    {
                    }
                }
            });

            // Competitions are bound before products because bind_products reads the selected
            // competition and category. Both are at position 0 here, so the first product list is
            // the one for ids 0 and 0.
            bind_competitions();
            bind_products();


            // Edit mode is chosen by the presence of product_id. The value, note, price and
            // regular_price_value keys are then read without a has() check, so a missing key
            // throws and ends the setup through the outer catch.
            if (item.get("product_id") != null)
            {
                txb_value.setText(item.get("value").asText());
                txb_note.setText(item.get("note").asText());
                txb_price.setText(item.get("price").asText());
                txb_regular_price.setText(item.get("regular_price_value").asText());
                sp_products.setTag(item);
                // Missing flags default to regular price on and the others off. Because the
                // buttons share radioGroup, checking one may uncheck the others, so the last true
                // flag set wins.
                rb_regular_price.setChecked((item.has("regular_price")) ? item.get("regular_price").asBoolean() : true);
                rb_sales_price.setChecked((item.has("action")) ? item.get("action").asBoolean() : false);
                rb_permanent_sales_price.setChecked((item.has("permanent_sales_price")) ? item.get("permanent_sales_price").asBoolean() : false);
                chk_sale_price_implemented.setChecked((item.has("sale_price_implemented")) ? item.get("sale_price_implemented").asBoolean() : false);

                // Each id is matched by a linear scan that stops at the first hit. If nothing
                // matches, the spinner stays at position 0 (zone "A" or the "-" placeholder).
                for (int i = 0; i < zone_items.size(); i++)
                    if (zone_items.get(i).getId() == item.get("zone_id").asLong())
                    {
                        sp_zones.setSelection(i);
                        break;
                    }

                for (int i = 0; i < product_items.size(); i++)
                    if (product_items.get(i).getId() == item.get("product_id").asLong())
                    {
                        sp_products.setSelection(i);
                        break;
                    }

                for (int i = 0; i < category_items.size(); i++)
                    if (category_items.get(i).getId() == item.get("placement_category_id").asLong())
                    {
                        sp_category.setSelection(i);
                        break;
                    }

                for (int i = 0; i < competition_items.size(); i++)
                    if (competition_items.get(i).getId() == item.get("competition_id").asLong())
                    {
                        sp_competitions.setSelection(i);
                        break;
                    }
            }


            //region btn_camera
            getView().findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        Intent intent = new Intent(getActivity(), BarcodeActivity.class);
                        intent.putExtra("option_id", 50L);
                        startActivity(intent);
                    }
                    catch (Exception err)
                    {
                        optimus.AddError("DeliveryPlacePriceAddProductFragment btn_camera", err.getMessage(), err);
                    }
                }
            });
            //endregion


            //region btn_add
            getView().findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // A product must be chosen: the placeholder has id 0 and is rejected with
                        // a notification. Notification level 2 is used for both validation
                        // messages.
                        if (((SpinnerItem) sp_products.getSelectedItem()).getId() == 0)
                        {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_no_product), 2);
                            return;
                        }

                        // The price must be numeric and nonzero. For example, "abc" fails
                        // isNumeric, "0" parses to 0 and is rejected, and "12.5" passes. Note that
                        // the reset after a successful add writes "0", so every new entry needs
                        // its own price.
                        if ((!Common.isNumeric(txb_price.getText()) || Double.parseDouble(txb_price.getText().toString()) == 0))
                        {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_enter_price), 2);
                            return;
                        }

                        //region remove old item
                        for (int i = 0; i < ((DeliveryPlacePriceAddFragment) fragment).data.size(); i++)
                            if (((DeliveryPlacePriceAddFragment) fragment).data.get(i).get("product_id").asLong()
                                    == ((SpinnerItem) sp_products.getSelectedItem()).getId())
                                ((DeliveryPlacePriceAddFragment) fragment).data.remove(i);
                        //endregion


                        ObjectNode new_item = JsonNodeFactory.instance.objectNode();
                        new_item.put("product_id", ((SpinnerItem) sp_products.getSelectedItem()).getId());
                        new_item.put("product_name", ((SpinnerItem) sp_products.getSelectedItem()).getName());

                        new_item.put("placement_category_id", ((SpinnerItem) sp_category.getSelectedItem()).getId());
                        new_item.put("placement_category_name", ((SpinnerItem) sp_category.getSelectedItem()).getName());

                        new_item.put("competition_id", ((SpinnerItem) sp_competitions.getSelectedItem()).getId());
                        new_item.put("competition_name", ((SpinnerItem) sp_competitions.getSelectedItem()).getName());

                        // Value is optional: non-numeric input such as an empty field is stored as
                        // 0, while "3" becomes 3.0.
                        new_item.put("value", Common.isNumeric(txb_value.getText().toString()) ? Double.parseDouble(txb_value.getText().toString()) : 0);

                        // Safe to parse directly because the validation above already proved the
                        // price numeric.
                        new_item.put("price", Double.parseDouble(txb_price.getText().toString()));
                        new_item.put("note", txb_note.getText().toString());
                        new_item.put("regular_price", rb_regular_price.isChecked());
                        new_item.put("action", rb_sales_price.isChecked());
                        new_item.put("permanent_sales_price", rb_permanent_sales_price.isChecked());

                        // Zone always has a real selection, since its list has no placeholder.
                        new_item.put("zone_id", ((SpinnerItem) sp_zones.getSelectedItem()).getId());
                        new_item.put("zone_name", ((SpinnerItem) sp_zones.getSelectedItem()).getName());

                        // Regular price value falls back to 0 when not numeric, which covers the
                        // case where its input was hidden and left empty.
                        new_item.put("regular_price_value", Common.isNumeric(txb_regular_price.getText()) ? Double.parseDouble(txb_regular_price.getText().toString()) : 0);
                        new_item.put("sale_price_implemented", chk_sale_price_implemented.isChecked());

                        ((DeliveryPlacePriceAddFragment) fragment).data.add(new_item);
                        ((DeliveryPlacePriceAddFragment) fragment).data = Common.sort_array(((DeliveryPlacePriceAddFragment) fragment).data, "competition_id");
                        ((DeliveryPlacePriceAddFragment) fragment).bindData();


                        // Clearing the tags drops the item attached during prefill. Returning the
                        // spinners to position 0 may fire the attached listeners; for example, a
                        // category change rebuilds competitions when bind_spinners is true.
                        sp_products.setTag(null);
                        sp_products.setSelection(0);
                        sp_category.setTag(null);
                        sp_category.setSelection(0);
                        sp_competitions.setTag(null);
                        sp_competitions.setSelection(0);
                        sp_zones.setSelection(0);
                        // The price is reset to "0", which the price check rejects, so the next
                        // add needs a new price typed in.
                        txb_price.setText("0");
                        txb_regular_price.setText("0");
                        txb_value.setText("");
                        txb_note.setText("");
                        rb_regular_price.setChecked(true);
                        rb_sales_price.setChecked(false);
                        rb_permanent_sales_price.setChecked(false);
                        chk_sale_price_implemented.setChecked(false);

                        // The centred toast confirms the add, since the dialog stays open for
                        // further entries.
                        Toast toast = Toast.makeText(getActivity(), getString(R.string.price_added), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    catch (Exception err)
                    {
                        optimus.AddError("DeliveryPlacePriceAddProductFragment btn_add", err.getMessage(), err);
                    }
                }
            });
            //endregion


            //region RxBus
            RxBus.subscribe(0, this, new Consumer()
            {
                @Override
                public void accept(Object object) throws Exception
                {
                    try
                    {
                        // Events that arrive while the fragment is not added are dropped, because
                        // getString and the views need an attached fragment.
                        if (!isAdded())
                            return;

                        EventData event = (EventData) object;
                        if (event.message == "PRODUCT_SCANNED")
                        {
                            // A PRODUCT_SCANNED event with a null node means no product matched
                            // the scanned code, so the user is told and nothing changes.
                            if (event.node == null)
                            {
                                Notifications.showNotification(getContext(), "", getString(R.string.scanned_product_not_found), 2);
                                return;
                            }


                            // The scanned product is looked up in the current product list, which
                            // reflects the current competition and category. If the product is
                            // absent there, the product selection is left unchanged.
                            for (int i = 0; i < product_items.size(); i++)
                                if (product_items.get(i).getId() == event.node.get("product_id").asLong())
                                {
                                    sp_products.setSelection(i);
                                    break;
                                }

                            // The scanned node provides category_id and competition_id. Once the
                            // listeners are attached, these selections can trigger the same
                            // cascading rebinds as manual choices.
                            for (int i = 0; i < category_items.size(); i++)
                                if (category_items.get(i).getId() == event.node.get("category_id").asLong())
                                {
                                    sp_category.setSelection(i);
                                    break;
                                }

                            for (int i = 0; i < competition_items.size(); i++)
                                if (competition_items.get(i).getId() == event.node.get("competition_id").asLong())
                                {
                                    sp_competitions.setSelection(i);
                                    break;
                                }


                            return;
                        }
                    }
                    catch (Exception err)
                    {
                        optimus.AddError("DeliveryPlacePriceAddProductFragment RxBus accept", err.getMessage(), err);
                    }
                }
            });
            //endregion

        }
        catch (Exception err)
        {
            optimus.AddError("DeliveryPlacePriceAddProductFragment onViewCreated", err.getMessage(), err);
        }
    }


    /**
     * Only the base dismissal runs; no state is saved back to the host here.
     */
    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }


    /**
     * Rebuilds the competition list for the selected category. The old listener is removed first
     * so that replacing the adapter cannot trigger a product rebind through it. A new listener is
     * attached later through post.
     */
    private void bind_competitions()
    {
        try
        {
            sp_competitions.setOnItemSelectedListener(null);
            competition_items = new ArrayList<>();
            competition_items.add(new SpinnerItem(0L, "-", ""));
            // The competitions query is filtered by the selected category's id, and falls back to
            // 0 when the category list is empty.
            Cursor cursor_competitions = DL_Additional.Get_Competitions("", (category_items.size() > 0) ? ((SpinnerItem) sp_category.getSelectedItem()).getId() : 0);
            while (cursor_competitions.moveToNext())
                competition_items.add(new SpinnerItem(
                        cursor_competitions.getLong(cursor_competitions.getColumnIndex("competition_id")),
                        cursor_competitions.getString(cursor_competitions.getColumnIndex("name")),
                        cursor_competitions.getString(cursor_competitions.getColumnIndex("address"))
                ));
            // The cursor is closed after all rows are copied into competition_items.
            cursor_competitions.close();
            adapter_competitions = new SearchableSpinnerAdapter(getActivity(), competition_items);
            sp_competitions.setAdapter(adapter_competitions);

            //region sp_competitions.post
            sp_products.setTag(null);
            sp_competitions.post(new Runnable()
            {
                public void run()
                {
                    sp_competitions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id)
                        {
                            try
                            {
                                // Choosing a competition clears note, price and value and resets
                                // the type to regular price. Then, if bind_spinners allows it, the
                                // product list is rebuilt for the new competition.
                                txb_note.setText("");
                                txb_price.setText("");
                                txb_value.setText("");
                                rb_regular_price.setChecked(true);
                                rb_sales_price.setChecked(false);
                                rb_permanent_sales_price.setChecked(false);
                                sp_products.setTag(null);

                                if (bind_spinners)
                                    bind_products();
                            }
                            catch (Exception err)
                            {
                                optimus.AddError("DeliveryPlacePriceAddProductFragment sp_competitions.post", err.getMessage(), err);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }
                    });
                }
            });
            //endregion
        }
        catch (Exception err)
        {
            optimus.AddError("DeliveryPlacePriceAddProductFragment bind_competitions", err.getMessage(), err);
        }
    }


    /**
     * Rebuilds the product list for the selected competition and category ids, both of which can
     * be the placeholder 0. As with competitions, the listener is detached during the swap and
     * re-attached through post.
     */
    private void bind_products()
    {
        try
        {
            sp_products.setOnItemSelectedListener(null);
            product_items = new ArrayList<>();
            product_items.add(new SpinnerItem(0L, "-", ""));
            // Both spinners are read directly, so this must run after the competition and category
            // adapters are set.
            Cursor cursor_products = DL_Additional.Get_Competition_Items(((SpinnerItem) sp_competitions.getSelectedItem()).getId(), ((SpinnerItem) sp_category.getSelectedItem()).getId(), "");
            while (cursor_products.moveToNext())
                product_items.add(new SpinnerItem(
                        cursor_products.getLong(cursor_products.getColumnIndex("product_id")),
                        cursor_products.getString(cursor_products.getColumnIndex("name")),
                        cursor_products.getString(cursor_products.getColumnIndex("code"))
                ));
            cursor_products.close();

            // A fresh adapter is built over the new list instead of reusing the old one.
            adapter_products = null;
            adapter_products = new SearchableSpinnerAdapter(getActivity(), product_items);
            sp_products.setAdapter(adapter_products);

            //region sp_products.post
            sp_products.post(new Runnable()
            {
                public void run()
                {
                    sp_products.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id)
                        {
                            try
                            {
                                sp_products.setTag(null);

                                // This product query looks up the selected product by its id. A
                                // null cursor or an empty result skips the preselection but still
                                // moves focus to the price.
                                Cursor cursor_product = DL_Additional.Get_Competition_Item(((SpinnerItem) sp_products.getSelectedItem()).getId());
                                if (cursor_product != null)
                                {
                                    if (cursor_product.moveToFirst())
                                    {
                                        // With no competition and category chosen, preselect them from the product without rebinding
                                        if (((SpinnerItem) sp_competitions.getSelectedItem()).getId() == 0 && ((SpinnerItem) sp_category.getSelectedItem()).getId() == 0)
                                        {
                                            // Turning bind_spinners off makes the category and
                                            // competition selections below leave the lists
                                            // untouched, so the chosen product stays selected. For
                                            // example, a product row with category_id 7 selects
                                            // the category whose id is 7. If no id matches, the
                                            // loop ends with item_index equal to the list size and
                                            // no selection is made.
                                            bind_spinners = false;

                                            if (cursor_product.getLong(cursor_product.getColumnIndex("category_id")) > 0)
                                            {
                                                int item_index = 0;
                                                for (SpinnerItem item : category_items)
                                                {
                                                    if (item.getId() == cursor_product.getLong(cursor_product.getColumnIndex("category_id")))
                                                        break;

                                                    item_index++;
                                                }

                                                if (item_index < category_items.size())
                                                    sp_category.setSelection(item_index, false);
                                            }


                                            if (cursor_product.getLong(cursor_product.getColumnIndex("competition_id")) > 0)
                                            {
                                                int item_index = 0;
                                                for (SpinnerItem item : competition_items)
                                                {
                                                    if (item.getId() == cursor_product.getLong(cursor_product.getColumnIndex("competition_id")))
                                                        break;

                                                    item_index++;
                                                }

                                                if (item_index < competition_items.size())
                                                    sp_competitions.setSelection(item_index, false);
                                            }

                                        }
                                        else
                                            bind_spinners = true;

                                    }
                                    // The cursor is closed whether or not it had a first row.
                                    cursor_product.close();
                                }


                                // After a product is chosen, the price field gets focus with its
                                // text selected, and the soft keyboard is forced open so the price
                                // can be typed over at once.
                                txb_price.requestFocus();
                                txb_price.selectAll();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(txb_price, InputMethodManager.SHOW_FORCED);
                            }
                            catch (Exception err)
                            {
                                optimus.AddError("DeliveryPlacePriceAddProductFragment sp_products.post", err.getMessage(), err);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }
                    });
                }
            });
            //endregion
        }
        catch (Exception err)
        {
            optimus.AddError("DeliveryPlacePriceAddProductFragment bind_products", err.getMessage(), err);
        }
    }

}
